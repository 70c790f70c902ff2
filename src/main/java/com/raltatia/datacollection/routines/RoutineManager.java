package com.raltatia.datacollection.routines;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.MeasurementManager.ExtraKeyProvider;
import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;
import com.raltatia.datacollection.measurements.MeasurementRequest;
import com.raltatia.datacollection.measurements.MeasurementScheduler;
import com.raltatia.datacollection.measurements.base.ContentValuesWriter;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.measurements.base.MultiSimMeasurement;
import com.raltatia.datacollection.measurements.base.MultiSimSource;
import com.raltatia.datacollection.measurements.cellular.BatteryMeasurement;
import com.raltatia.datacollection.measurements.cellular.PowerOnOffMeasurement;
import com.raltatia.datacollection.measurements.cellular.CallParametersMeasurement;
import com.raltatia.datacollection.measurements.cellular.CellLocationMeasurement;
import com.raltatia.datacollection.measurements.cellular.CellScanner;
import com.raltatia.datacollection.measurements.cellular.DataUsageMeasurement;
import com.raltatia.datacollection.measurements.cellular.LocationMeasurement;
import com.raltatia.datacollection.measurements.cellular.NetworkConnectivityMeasurement;
import com.raltatia.datacollection.measurements.cellular.OrientationMeasurement;
import com.raltatia.datacollection.measurements.cellular.PermissionMeasurement;
import com.raltatia.datacollection.measurements.cellular.PhoneCallMeasurement;
import com.raltatia.datacollection.measurements.cellular.PressureMeasurement;
import com.raltatia.datacollection.measurements.cellular.PublicIpMeasurement;
import com.raltatia.datacollection.measurements.cellular.ScreenOnOffMeasurement;
import com.raltatia.datacollection.measurements.cellular.ServiceStateMeasurement;
import com.raltatia.datacollection.measurements.cellular.SignalStrengthMeasurement;
import com.raltatia.datacollection.measurements.cellular.SignificantMotionMeasurement;
import com.raltatia.datacollection.measurements.cellular.TimeRecord;
import com.raltatia.datacollection.measurements.cellular.WifiScanMeasurement;
import com.raltatia.datacollection.measurements.cellular.WifiScanner;
import com.raltatia.datacollection.measurements.cellular.WifiStateMeasurement;
import com.raltatia.datacollection.measurements.listeners.Requirement;
import com.raltatia.datacollection.measurements.storage.UploadSession;
import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;
import com.raltatia.datacollection.sending.DailySendScheduler;
import com.raltatia.datacollection.sending.SendSingleDb;
import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.utils.TelephonyUtils;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs the library's routine whenever a schedule dispatches an event: every measurement is
 * started at once on the routine thread, each result is read getInterval() ms after its start,
 * and each measurement type's results of the run are stored as one row, stamped with the time of
 * the run, in that type's MeasurementTable. A per-SIM measurement adds its SIMs' columns with a
 * "_SIM1", "_SIM2"... suffix. The periodic routine also scans cells and access points (the scans
 * store their own results) and, once a day, uploads the tables.
 */
public class RoutineManager {

    private static final String TAG = RoutineManager.class.getSimpleName();

    /**
     * One HandlerThread runs every routine and every delayed read in posting order, so their
     * shared state needs no lock.
     */
    private static Handler handler;
    /**
     * A requirement equal to one already held is not started again, so a requirement shared by
     * measurements starts once.
     */
    private static final Set<Requirement> requirements = new HashSet<>();

    private static synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("routines");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    /** The measurements that each run takes. */
    static List<Measurement> createMeasurements() {
        // Returns new instances on each call, so each run starts fresh measurements.
        return Arrays.asList(new BatteryMeasurement(), new PowerOnOffMeasurement(), new ScreenOnOffMeasurement(),
                new WifiStateMeasurement(), new NetworkConnectivityMeasurement(), new PermissionMeasurement(),
                new PressureMeasurement(), new OrientationMeasurement(), new SignificantMotionMeasurement(),
                new PublicIpMeasurement(), new LocationMeasurement(), new WifiScanner(), new CellLocationMeasurement(),
                new SignalStrengthMeasurement(), new ServiceStateMeasurement(), new PhoneCallMeasurement(),
                new CallParametersMeasurement(), new DataUsageMeasurement());
    }

    /** Starts the phone-state listeners that the measurements read from, until stopped. */
    public static synchronized void startRequirements() {
        for (Measurement measurement : createMeasurements()) {
            // Only MultiSimSource measurements bring requirements.
            if (measurement instanceof MultiSimSource) {
                for (Requirement requirement : ((MultiSimSource) measurement).getRequirements()) {
                    if (requirements.add(requirement)) {
                        requirement.start();
                    }
                }
            }
        }
    }

    public static synchronized void stopRequirements() {
        // Stops each held requirement and empties the set, so a later startRequirements() starts
        // them again.
        for (Requirement requirement : requirements) {
            requirement.stop();
        }
        requirements.clear();
    }

    public static void dispatch(ScheduleEvent event, Intent intent) {
        // With no intent or no name extra, the request is named after the event. For example, a
        // boot with no extra is named "DEVICE_BOOT".
        String name = intent == null ? null : intent.getStringExtra(RoutineExtras.NAME);
        final MeasurementRequest request = new MeasurementRequest(name == null ? event.name() : name,
                null, event, event == ScheduleEvent.PERIODIC);
        Logger.debug(TAG, "dispatch ", request.getName());
        // Posted so the caller, often a receiver on the main thread, returns at once. Runs queue
        // one after another on the routine thread.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                runRoutine(request);
            }
        });
    }

    private static void runRoutine(final MeasurementRequest request) {
        final List<Measurement> measurements = createMeasurements();
        final Map<MeasurementType, ContentValues> rows = new EnumMap<>(MeasurementType.class);
        final List<TelephonyManager> managers = TelephonyUtils.getPhoneManagers();
        // Counts the reads still pending. It is an array so the posted runnables can decrement it,
        // and all of them run on the routine thread.
        final int[] left = {measurements.size()};
        for (final Measurement measurement : measurements) {
            measurement.start(request);
            // The managers are fetched once per run, so the SIM numbers in addToRow follow the
            // same list that each measurement was given.
            if (measurement instanceof MultiSimMeasurement) {
                ((MultiSimMeasurement) measurement).setTelephonyManagers(request, managers);
            }
            // Each result is read getInterval() ms after its start. A measurement with no result
            // by then adds nothing.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    addToRow(rows, request, measurement, managers);
                    // Rows are stored only after the last read, so a type fed by several
                    // measurements is stored as one row. With 18 measurements, the 18th read
                    // stores them all.
                    if (--left[0] == 0) {
                        for (Map.Entry<MeasurementType, ContentValues> row : rows.entrySet()) {
                            MeasurementScheduler.getInstance().store(row.getKey(), row.getValue());
                        }
                    }
                }
            }, measurement.getInterval());
        }
        // The scans and the upload start right after the measurements, without waiting for their
        // reads, and only on periodic runs.
        if (request.isPeriodic()) {
            new CellScanner().start(request);
            new WifiScanMeasurement().start(request);
            if (DailySendScheduler.shouldSendDaily()) {
                upload();
            }
        }
    }

    private static void addToRow(Map<MeasurementType, ContentValues> rows, MeasurementRequest request,
                                 Measurement measurement, List<TelephonyManager> managers) {
        MeasurementResult result = measurement.getResult();
        if (result == null) {
            return;
        }
        // The first result of a type opens its row with the run's time, so every row of the run
        // carries the same timestamp.
        ContentValues row = rows.get(measurement.getMeasurementType());
        if (row == null) {
            TimeRecord time = new TimeRecord();
            time.setTime(request.getTimestamp());
            row = time.fillValues(new ContentValues());
            rows.put(measurement.getMeasurementType(), row);
        }
        // Results of one type share the row, so a key written twice keeps the later value.
        result.fillValues(row);
        if (measurement instanceof MultiSimMeasurement) {
            Map<TelephonyManager, MeasurementResult> perSim = ((MultiSimMeasurement) measurement).getManagerMeasurements();
            // SIMs are numbered from 1 in the managers' order, so the second manager's columns end
            // in "_SIM2". A SIM with no result, or a result that is not a ContentValuesWriter,
            // adds no columns.
            for (int i = 0; i < managers.size(); i++) {
                MeasurementResult simResult = perSim.get(managers.get(i));
                if (simResult instanceof ContentValuesWriter) {
                    ((ContentValuesWriter) simResult).fillValuesWithSuffix(row, simSuffix(i + 1));
                }
            }
        }
    }

    private static ExtraKeyProvider simSuffix(final int sim) {
        return new ExtraKeyProvider() {
            @Override
            public String getSuffix() {
                return "_SIM" + sim;
            }
        };
    }

    /** Uploads every measurement table; the upload stops where it loads its native library. */
    private static void upload() {
        // A LinkageError ends the whole loop, so the tables after the failing one are not uploaded
        // in this run.
        try {
            for (MeasurementType type : MeasurementType.values()) {
                // Each table gets its own UploadSession.
                SendSingleDb.uploadDatabase(type, MeasurementScheduler.getInstance().getTable(type),
                        new UploadSession(), SendSingleDb.SendPolicy.DAILY);
            }
        } catch (LinkageError e) {
            Logger.logError(TAG, e, "The upload library is missing");
        }
    }
}
