/*
 * Drives the cellular, Wi-Fi, location, call, signal-strength and data-usage measurements against
 * phone state set on Robolectric shadows, then reads each result back through fillValues into
 * ContentValues keyed by column name. setUp fetches the default TelephonyManager and grants
 * location, Wi-Fi state and phone state permissions before every test, and the tests set shadow
 * state on that manager before starting a measurement. Some tests build a measurement, call start
 * with a request, and inspect getResult or the per-manager map from getManagerMeasurements. Others
 * write rows straight into MeasurementTable instances to check row counts, uploaded marking and
 * SQLite storage types. The last test checks that TelephonyUtils hands back the same manager for a
 * subscription on later calls.
 */
package com.raltatia.datacollection.measurements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.measurements.cellular.CallEventMeasurement;
import com.raltatia.datacollection.measurements.cellular.CellLocationMeasurement;
import com.raltatia.datacollection.measurements.cellular.CellScanner;
import com.raltatia.datacollection.measurements.cellular.DataUsageMeasurement;
import com.raltatia.datacollection.measurements.cellular.LocationMeasurement;
import com.raltatia.datacollection.measurements.cellular.PhoneCallMeasurement;
import com.raltatia.datacollection.measurements.cellular.SignalStrengthMeasurement;
import com.raltatia.datacollection.measurements.cellular.WifiScanMeasurement;
import com.raltatia.datacollection.measurements.cellular.WifiScanner;
import com.raltatia.datacollection.measurements.listeners.SignalStrengthRequirement;
import com.raltatia.datacollection.measurements.listeners.CallStateRequirement;
import com.raltatia.datacollection.measurements.storage.MeasurementDatabase;
import com.raltatia.datacollection.measurements.storage.MeasurementTable;
import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;
import com.raltatia.datacollection.utils.TelephonyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The radio, Wi-Fi, location and data-usage measurements with the phone's state set through
 * Robolectric's shadows, and the storage of their results.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioMeasurementsTest {

    /**
     * Fetched again in setUp for each test; tests set cells, operator, signal and call state on
     * its shadow before starting a measurement.
     */
    private TelephonyManager telephony;

    @Before
    public void setUp() {
        telephony = (TelephonyManager) App.context.getSystemService(Context.TELEPHONY_SERVICE);
        // Granted on the application shadow, so permission checks made against App.context pass
        // for location, Wi-Fi state and phone state.
        shadowOf((Application) App.context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Tracking area, country code, network code and physical cell id are fixed, so two cells built
     * here differ only in ci and in the registered flag.
     */
    private static CellInfo lteCell(int ci, boolean registered) {
        return CellInfoLteBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(ci).setTac(7).setMcc("262").setMnc("01").setPci(12).build())
                .build();
    }

    /**
     * Closes the cursor in finally, even when getCount throws, so a caller can pass getCursor()
     * inline without leaving a cursor open.
     */
    private static int count(Cursor cursor) {
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Test
    public void aPeriodicCellScanIsStoredAsRows() {
        shadowOf(telephony).setNetworkOperator("26201");
        // One registered and one unregistered cell; both come back as rows, so the scan stores
        // every listed cell and not only the serving one.
        shadowOf(telephony).setAllCellInfo(Arrays.asList(lteCell(1001, true), lteCell(1002, false)));
        // The result is read from the CELL_SCAN table of MeasurementScheduler rather than from the
        // scanner, so start itself has to write the rows.
        new CellScanner().start(new MeasurementRequest("periodic", null, ScheduleEvent.PERIODIC, true));
        Cursor rows = MeasurementScheduler.getInstance().getTable(MeasurementType.CELL_SCAN).getCursor();
        try {
            assertEquals(2, rows.getCount());
            // The first row is cell 1001, listed first above; the MCC string "262" set in lteCell
            // comes back from the column as the integer 262.
            rows.moveToFirst();
            assertEquals(1001, rows.getInt(rows.getColumnIndexOrThrow("SCAN_CID")));
            assertEquals("LTE", rows.getString(rows.getColumnIndexOrThrow("SCAN_CELL_TYPE")));
            assertEquals(262, rows.getInt(rows.getColumnIndexOrThrow("SCAN_MCC")));
        } finally {
            rows.close();
        }
    }

    @Test
    public void theServingCellAndTelephonyState() {
        shadowOf(telephony).setNetworkOperatorName("Net");
        // The order is reversed from the scan test, so the serving cell is the second entry and
        // picking the first entry would give 1002.
        shadowOf(telephony).setAllCellInfo(Arrays.asList(lteCell(1002, false), lteCell(1001, true)));
        CellLocationMeasurement measurement = new CellLocationMeasurement();
        measurement.start(MeasurementRequest.create());
        ContentValues values = measurement.getResult().fillValues(new ContentValues());
        // Only the registered cell is the serving one.
        assertEquals(1001, (int) values.getAsInteger("LTE_CI"));
        assertEquals("Net", values.getAsString("NETWORK_NAME"));

        // Given a list of managers, the measurement keeps one result per manager; with only the
        // default manager, that result carries the same serving cell as the combined result.
        measurement.setTelephonyManagers(MeasurementRequest.create(), Collections.singletonList(telephony));
        ContentValues perSim = measurement.getManagerMeasurements().get(telephony).fillValues(new ContentValues());
        assertEquals(1001, (int) perSim.getAsInteger("LTE_CI"));
    }

    @Test
    public void aWifiScanGivesTheAccessPoints() {
        WifiManager wifi = (WifiManager) App.context.getSystemService(Context.WIFI_SERVICE);
        // Results keep the order given to the shadow, so index 0 is the "home" access point at
        // level -50.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("home", "00:11:22:33:44:55", "[WPA2]", -50, 2412),
                ShadowScanResult.newInstance("cafe", "66:77:88:99:aa:bb", "", -80, 5180)));
        WifiScanMeasurement scan = new WifiScanMeasurement();
        scan.start(MeasurementRequest.create());
        List<MeasurementResult> results = scan.getResults();
        assertEquals(2, results.size());
        ContentValues first = results.get(0).fillValues(new ContentValues());
        assertEquals("00:11:22:33:44:55", first.getAsString("WS_BSSID"));
        assertEquals(-50, (int) first.getAsInteger("WS_LEVEL"));
    }

    @Test
    public void theCurrentWifiGivesItsNameAndIp() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setNetworkId(3);
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 1, 23}));
        shadowOf((WifiManager) App.context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        WifiScanner current = new WifiScanner();
        current.start(MeasurementRequest.create());
        ContentValues values = current.getResult().fillValues(new ContentValues());
        // contains instead of equals, so the check holds whether or not the stored SSID is wrapped
        // in quotes.
        assertTrue(values.getAsString("WF_SSID").contains("home"));
        // As WifiInfo gives it: lowest byte first.
        assertEquals(23 << 24 | 1 << 16 | 168 << 8 | 192, (int) values.getAsInteger("WF_IP"));
    }

    @Test
    public void signalStrengthComesFromTheListenerCallback() {
        // The singleton requirement is started before the strength is set and stopped at the end,
        // so it stops listening before later tests run.
        SignalStrengthRequirement.getInstance().start();
        // A default-built SignalStrength; the expected value is read from the same object instead
        // of being fixed in the test.
        SignalStrength strength = SignalStrengthBuilder.newBuilder().build();
        shadowOf(telephony).setSignalStrength(strength);
        SignalStrengthMeasurement measurement = new SignalStrengthMeasurement();
        measurement.start(MeasurementRequest.create());
        ContentValues values = measurement.getResult().fillValues(new ContentValues());
        assertEquals(strength.getGsmSignalStrength(), (int) values.getAsInteger("GSM_SIGNAL_STRENGTH"));
        // The per-manager map is filled by start alone, with no call to setTelephonyManagers.
        assertFalse(measurement.getManagerMeasurements().isEmpty());
        SignalStrengthRequirement.getInstance().stop();
    }

    @Test
    public void aCallGoingOffHookThenIdle() {
        // Its own instance, started before the call state changes, so the change to off-hook
        // happens while it is listening.
        CallStateRequirement listener = new CallStateRequirement();
        listener.start();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        PhoneCallMeasurement inCall = new PhoneCallMeasurement();
        inCall.start(MeasurementRequest.create());
        // The result carries the ScheduleEvent for the current call state: off-hook maps to
        // CALL_STARTED.
        assertEquals(ScheduleEvent.CALL_STARTED, inCall.getResult().getSchedule());
        // Off-hook without ringing: an outgoing call.
        assertEquals("OUT", CallEventMeasurement.getInstance().fillValues(new ContentValues()).getAsString("CALL_DIRECTION"));

        // Back to idle; a fresh measurement given the manager list reports CALL_ENDED in its
        // per-manager entry and in its combined result.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        PhoneCallMeasurement idle = new PhoneCallMeasurement();
        idle.setTelephonyManagers(MeasurementRequest.create(), Collections.singletonList(telephony));
        assertEquals(ScheduleEvent.CALL_ENDED, idle.getManagerMeasurements().get(telephony).getSchedule());
        assertEquals(ScheduleEvent.CALL_ENDED, idle.getResult().getSchedule());
        listener.stop();
    }

    @Test
    public void theLocationColumnsComeFromTheLastKnownLocation() {
        LocationManager locations = (LocationManager) App.context.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.52);
        location.setLongitude(13.405);
        location.setTime(System.currentTimeMillis());
        // GPS is enabled and given a last known location stamped with the current time, so the fix
        // counts as recent.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        LocationMeasurement measurement = new LocationMeasurement();
        measurement.start(MeasurementRequest.create());
        ContentValues values = measurement.getResult().fillValues(new ContentValues());
        // Compared with a tolerance of 1e-9 because the columns hold doubles.
        assertEquals(52.52, values.getAsDouble("LATITUDE"), 1e-9);
        assertEquals(13.405, values.getAsDouble("LONGITUDE"), 1e-9);
        assertEquals(ScheduleEvent.HAS_RECENT_LOCATION, measurement.getResult().getSchedule());
    }

    @Test
    public void noLocationLacksARecentOne() {
        // No provider is enabled and no location is set, so LATITUDE is absent, getAsDouble
        // returns null and the schedule is LACKS_RECENT_LOCATION.
        LocationMeasurement measurement = new LocationMeasurement();
        measurement.start(MeasurementRequest.create());
        assertNull(measurement.getResult().fillValues(new ContentValues()).getAsDouble("LATITUDE"));
        assertEquals(ScheduleEvent.LACKS_RECENT_LOCATION, measurement.getResult().getSchedule());
    }

    @Test
    public void dataUsageOverTheWindow() {
        // The received-bytes counter reads 1000 at start, 1500 next, then 3500 a second later.
        ShadowTrafficStats.setTotalRxBytes(1000);
        DataUsageMeasurement measurement = new DataUsageMeasurement();
        measurement.start(MeasurementRequest.create());
        ShadowTrafficStats.setTotalRxBytes(1500);
        // idleFor advances the main looper's clock, so delayed work the measurement posted there
        // runs; the second advance covers the full getInterval window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowTrafficStats.setTotalRxBytes(3500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(measurement.getInterval()));
        ContentValues values = measurement.getResult().fillValues(new ContentValues());
        // TOTAL is 3500 - 1000 = 2500 and MAX is the 1500 to 3500 step of 2000; MIN is expected to
        // be 0.
        assertEquals(2500L, (long) values.getAsLong("TOTAL"));
        assertEquals(0L, (long) values.getAsLong("MIN"));
        assertEquals(2000L, (long) values.getAsLong("MAX"));
        assertEquals("RX", values.getAsString("DIRECTION"));
    }

    @Test
    public void rowsMarkedUploadedLeaveTheCursor() {
        MeasurementTable table = MeasurementScheduler.getInstance().getTable(MeasurementType.BATTERY);
        ContentValues row = new ContentValues();
        row.put("BT_LEVEL", 50);
        // The same ContentValues is reused, so the third row holds BT_LEVEL 50 and BT_TECH
        // "Li-ion".
        long first = table.insert(row);
        table.insert(row);
        row.put("BT_TECH", "Li-ion");
        long last = table.insert(row);
        assertEquals(3, count(table.getCursor()));
        // Ids are narrowed to int for this call; the count falls from 3 to 1, so both ends of the
        // range are marked and drop out of getCursor.
        table.markRowsUploaded((int) first, (int) first + 1);
        Cursor left = table.getCursor();
        try {
            assertEquals(1, left.getCount());
            left.moveToFirst();
            assertEquals(last, left.getLong(left.getColumnIndexOrThrow("_id")));
            assertEquals("Li-ion", left.getString(left.getColumnIndexOrThrow("BT_TECH")));
        } finally {
            left.close();
        }
    }

    @Test
    public void aColumnFirstStoredAsNullKeepsLaterNumbersAsNumbers() {
        MeasurementTable table = MeasurementScheduler.getInstance().getTable(MeasurementType.LOCATION);
        ContentValues row = new ContentValues();
        // The first row stores LATITUDE as NULL; the second stores 52.5 in the same column.
        row.putNull("LATITUDE");
        table.insert(row);
        row.put("LATITUDE", 52.5);
        long id = table.insert(row);
        // The raw database is queried with typeof because Cursor getters convert values and would
        // hide how SQLite stored them.
        Cursor stored = MeasurementDatabase.getInstance().getDatabase().rawQuery(
                "SELECT typeof(LATITUDE) FROM " + table.getName() + " WHERE _id = ?", new String[]{String.valueOf(id)});
        try {
            stored.moveToFirst();
            assertEquals("real", stored.getString(0));
        } finally {
            stored.close();
        }
    }

    @Test
    public void oneSubscriptionKeepsOneManager() {
        SubscriptionManager subscriptions = (SubscriptionManager) App.context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        // One active subscription with id 1, whose shadow is mapped to a new TelephonyManager.
        shadowOf(subscriptions).setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo());
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(1, new TelephonyManager(App.context));
        TelephonyManager first = TelephonyUtils.getPhoneManagers().get(0);
        // On Android each createForSubscriptionId gives a new manager.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(1, new TelephonyManager(App.context));
        // The same instance comes back after the shadow maps id 1 to a second manager, so the list
        // built on the first call is reused.
        assertSame(first, TelephonyUtils.getPhoneManagers().get(0));
    }
}
