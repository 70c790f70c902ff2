package com.raltatia.datacollection;

import com.raltatia.datacollection.measurements.MeasurementScheduler;
import com.raltatia.datacollection.measurements.cellular.CellLocationMeasurement;
import com.raltatia.datacollection.measurements.cellular.SensorMeasurement;
import com.raltatia.datacollection.measurements.cellular.TriggerSensorMeasurement;
import com.raltatia.datacollection.measurements.storage.MeasurementDatabase;
import com.raltatia.datacollection.schedules.periodic.AlarmStore;
import com.raltatia.datacollection.sending.SendStore;
import com.raltatia.datacollection.utils.PreferenceHelper;
import com.raltatia.datacollection.utils.ReceiverRegistry;
import com.raltatia.datacollection.utils.TelephonyUtils;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

/**
 * Robolectric keeps the library's static singletons from one test to the next, while each test
 * gets a fresh app: TestApplication has them forgotten before the app starts.
 */
public class LibraryTestSupport {

    /**
     * Each cleared field is rebuilt on next use, against the new test's app. The registry and the
     * manager map are emptied in place rather than set to null.
     */
    public static void forgetSingletons() {
        clear(MeasurementDatabase.class, "instance");
        clear(MeasurementScheduler.class, "instance");
        clear(SendStore.class, "instance");
        clear(AlarmStore.class, "instance", "database");
        // Measurements that keep the first system service they get.
        clear(CellLocationMeasurement.class, "telephonyManager");
        clear(SensorMeasurement.class, "sensorManager");
        clear(TriggerSensorMeasurement.class, "sensorManager");
        ((Set<?>) get(ReceiverRegistry.class, "registered")).clear();
        ((Map<?, ?>) get(TelephonyUtils.class, "managersById")).clear();
    }

    /** Points the speed test and the public IP lookup at the stand-in server of the URL. */
    public static void useServer(String url) {
        // commit writes at once, so the URLs are stored before the measurement reads them.
        PreferenceHelper.getPreferences(App.context).edit().putString(Config.SPEED_TEST_URL, url)
                .putString(Config.PUBLIC_IP_URL, url + "/ip").commit();
    }

    /** Sets the named static fields of the type to null. */
    public static void clear(Class<?> type, String... names) {
        // With no names given, nothing is cleared.
        for (String name : names) {
            set(type, name, null);
        }
    }

    /** Sets a static field of the type, private or not. */
    public static void set(Class<?> type, String name, Object value) {
        try {
            // null is the target because the field is static; an instance field would throw here.
            field(type, name).set(null, value);
        } catch (ReflectiveOperationException e) {
            // A misnamed field fails the test rather than leaving state behind.
            throw new IllegalStateException(e);
        }
    }

    private static Object get(Class<?> type, String name) {
        try {
            return field(type, name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        // Lets private fields be read and written, but a static final field still can't be set.
        field.setAccessible(true);
        return field;
    }
}
