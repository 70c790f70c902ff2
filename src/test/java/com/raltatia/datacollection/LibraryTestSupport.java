package com.raltatia.datacollection;

import com.raltatia.datacollection.measurements.MeasurementScheduler;
import com.raltatia.datacollection.measurements.storage.MeasurementDatabase;
import com.raltatia.datacollection.sending.SendStore;
import com.raltatia.datacollection.utils.ReceiverRegistry;

import java.lang.reflect.Field;
import java.util.Set;

/**
 * Robolectric keeps the library's static singletons from one test to the next, while each test
 * gets a fresh app: TestApplication has them forgotten before the app starts.
 */
public class LibraryTestSupport {

    public static void forgetSingletons() {
        try {
            forget();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void forget() throws ReflectiveOperationException {
        clear(MeasurementDatabase.class, "instance");
        clear(MeasurementScheduler.class, "instance");
        clear(SendStore.class, "instance");
        clear(com.raltatia.datacollection.schedules.periodic.AlarmStore.class, "instance");
        clear(com.raltatia.datacollection.schedules.periodic.AlarmStore.class, "database");
        // Measurements that keep the first system service they get.
        clear(com.raltatia.datacollection.measurements.cellular.CellLocationMeasurement.class, "telephonyManager");
        clear(com.raltatia.datacollection.measurements.cellular.SensorMeasurement.class, "sensorManager");
        clear(com.raltatia.datacollection.measurements.cellular.TriggerSensorMeasurement.class, "sensorManager");
        Field registered = ReceiverRegistry.class.getDeclaredField("registered");
        registered.setAccessible(true);
        ((Set<?>) registered.get(null)).clear();
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Sets the named static fields of the type to null. */
    public static void clear(Class<?> type, String... names) {
        try {
            for (String name : names) {
                clear(type, name);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
