package com.raltatia.datacollection;

import com.raltatia.datacollection.measurements.MeasurementScheduler;
import com.raltatia.datacollection.measurements.storage.MeasurementDatabase;
import com.raltatia.datacollection.sending.SendStore;
import com.raltatia.datacollection.utils.ReceiverRegistry;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Set;

/**
 * Robolectric keeps the library's static singletons from one test to the next, while each test
 * gets a fresh app: this hands the library the test's app and forgets the singletons that hold
 * the previous one.
 */
public class LibraryTestSupport {

    public static void useTestApp() throws Exception {
        App.context = RuntimeEnvironment.getApplication();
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

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
