/*
 * Each test sets device state through Robolectric shadows, sticky broadcasts or system services.
 * It then starts a measurement with a fresh MeasurementRequest and reads its result through
 * fillValues into ContentValues, checking column names, values and the schedule event. The sensor
 * tests also check that reading the result stops the listening. The last tests call static helpers
 * directly: IP validation, install referrer parsing, device and app info, upgrade SQL and
 * DataUtils.putValue. Each new measurement object is made per case, so no result carries over from
 * an earlier start.
 */
package com.raltatia.datacollection.measurements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.LibraryTestSupport;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.cellular.BatteryMeasurement;
import com.raltatia.datacollection.measurements.cellular.PowerOnOffMeasurement;
import com.raltatia.datacollection.measurements.cellular.NetworkConnectivityMeasurement;
import com.raltatia.datacollection.measurements.cellular.OrientationMeasurement;
import com.raltatia.datacollection.measurements.cellular.PermissionMeasurement;
import com.raltatia.datacollection.measurements.cellular.PressureMeasurement;
import com.raltatia.datacollection.measurements.cellular.ProblemReportData;
import com.raltatia.datacollection.measurements.cellular.PublicIpMeasurement;
import com.raltatia.datacollection.measurements.cellular.ScreenOnOffMeasurement;
import com.raltatia.datacollection.measurements.cellular.SignificantMotionData;
import com.raltatia.datacollection.measurements.cellular.WifiStateMeasurement;
import com.raltatia.datacollection.measurements.info.AppInfoValues;
import com.raltatia.datacollection.measurements.info.DeviceInfo;
import com.raltatia.datacollection.measurements.info.InstallReferrer;
import com.raltatia.datacollection.measurements.schema.DataUsageTable;
import com.raltatia.datacollection.measurements.schema.NetworkTable;
import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;
import com.raltatia.datacollection.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import speedtest.SpeedTestServer;

/**
 * The device-state measurements, each started and read as the routines do, with the device
 * state set through Robolectric's shadows; and the column rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceMeasurementsTest {

    /**
     * Starts the measurement and reads it in one go. That gives a full result only when the
     * measurement reads its state during start. The public IP test re-reads afterwards because its
     * value arrives later.
     */
    private static ContentValues measure(Measurement measurement) {
        measurement.start(MeasurementRequest.create());
        return measurement.getResult().fillValues(new ContentValues());
    }

    /**
     * The scale is fixed at 100, so the level passes straight through: level 45 must come back as
     * BT_LEVEL 45. The temperature extra must come back unchanged as BT_TEMP.
     */
    private static void sendBattery(int level, int plugged) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312);
        // Sent sticky, so the intent stays available after the broadcast for a measurement started
        // afterwards.
        App.context.sendStickyBroadcast(battery);
    }

    @Test
    public void batteryReadsTheStickyBroadcast() {
        sendBattery(45, BatteryManager.BATTERY_PLUGGED_USB);
        ContentValues values = measure(new BatteryMeasurement());
        assertEquals(45, (int) values.getAsInteger("BT_LEVEL"));
        assertEquals(312, (int) values.getAsInteger("BT_TEMP"));
        // No present extra counts as present.
        assertTrue(values.getAsBoolean("BT_PRESENT"));
    }

    @Test
    public void powerPluggedOrNotGivesItsEvent() {
        // A nonzero plugged value, AC here, must give POWER_CONNECTED.
        sendBattery(80, BatteryManager.BATTERY_PLUGGED_AC);
        PowerOnOffMeasurement plugged = new PowerOnOffMeasurement();
        plugged.start(MeasurementRequest.create());
        assertEquals(ScheduleEvent.POWER_CONNECTED, plugged.getResult().getSchedule());

        // This sticky broadcast replaces the one before it, so the second measurement sees plugged
        // 0 and must report POWER_DISCONNECTED.
        sendBattery(80, 0);
        PowerOnOffMeasurement unplugged = new PowerOnOffMeasurement();
        unplugged.start(MeasurementRequest.create());
        assertEquals(ScheduleEvent.POWER_DISCONNECTED, unplugged.getResult().getSchedule());
    }

    @Test
    public void screenOffAndLocked() {
        // The screen state and the keyguard state are set separately. Each must reach its own
        // column, and the screen state alone picks the SCREEN_OFF event.
        shadowOf((PowerManager) App.context.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
        shadowOf((KeyguardManager) App.context.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        ScreenOnOffMeasurement measurement = new ScreenOnOffMeasurement();
        ContentValues values = measure(measurement);
        assertEquals(ScheduleEvent.SCREEN_OFF, measurement.getResult().getSchedule());
        assertFalse(values.getAsBoolean("SCREEN_ON"));
        assertTrue(values.getAsBoolean("SCREEN_LOCKED"));
    }

    @Test
    public void wifiRadioOnAndOff() {
        WifiManager wifi = (WifiManager) App.context.getSystemService(Context.WIFI_SERVICE);
        // The shadow keeps the enabled flag, so the measurement started next sees the radio on
        // without any broadcast.
        wifi.setWifiEnabled(true);
        WifiStateMeasurement on = new WifiStateMeasurement();
        on.start(MeasurementRequest.create());
        assertEquals(ScheduleEvent.WIFI_ON, on.getResult().getSchedule());

        wifi.setWifiEnabled(false);
        WifiStateMeasurement off = new WifiStateMeasurement();
        off.start(MeasurementRequest.create());
        assertEquals(ScheduleEvent.WIFI_OFF, off.getResult().getSchedule());
    }

    @Test
    public void activeNetworkTypeAndWifiConnection() {
        // A normal permission, granted at install to an app that declares it.
        shadowOf((Application) App.context).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager connectivity = (ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are detailed state, type, subtype, availability and state. Subtype 0 with
        // available true is a plain connected Wi-Fi link.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkConnectivityMeasurement wifi = new NetworkConnectivityMeasurement();
        assertEquals(ConnectivityManager.TYPE_WIFI, (int) measure(wifi).getAsInteger("NETWORK_CONNECTION_TYPE"));
        assertEquals(ScheduleEvent.WIFI_CONNECTED, wifi.getResult().getSchedule());

        // With no active network the type column holds -1 and the event is WIFI_DISCONNECTED. Code
        // that reads the column must treat -1 as no connection, not as a type.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        NetworkConnectivityMeasurement none = new NetworkConnectivityMeasurement();
        assertEquals(-1, (int) measure(none).getAsInteger("NETWORK_CONNECTION_TYPE"));
        assertEquals(ScheduleEvent.WIFI_DISCONNECTED, none.getResult().getSchedule());
    }

    @Test
    public void permissionsAsGrantedOrDenied() {
        // Only fine location is granted. The columns hold the PackageManager constants as
        // integers, and a permission not granted, such as READ_PHONE_STATE, must read
        // PERMISSION_DENIED.
        shadowOf((Application) App.context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ContentValues values = measure(new PermissionMeasurement());
        assertEquals(PackageManager.PERMISSION_GRANTED, (int) values.getAsInteger("PM_ACCESS_FINE_LOCATION"));
        assertEquals(PackageManager.PERMISSION_DENIED, (int) values.getAsInteger("PM_READ_PHONE_STATE"));
    }

    @Test
    public void pressureTakesTheSensorsValueAndAccuracy() {
        SensorManager sensors = (SensorManager) App.context.getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added to the shadow before start, so it exists when the measurement
        // registers for it.
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensors).addSensor(pressure);
        PressureMeasurement measurement = new PressureMeasurement();
        measurement.start(MeasurementRequest.create());
        // One event with value 1013.25 and high accuracy. PRESSURE must hold values[0] and
        // PRESSURE_ACC the accuracy constant, both compared as floats within 0.001.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(pressure).setValues(new float[]{1013.25f}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        ContentValues values = measurement.getResult().fillValues(new ContentValues());
        assertEquals(1013.25f, values.getAsFloat("PRESSURE"), 0.001f);
        assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, values.getAsFloat("PRESSURE_ACC"), 0.001f);
        // Reading the result stops the listening.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void orientationFromGravityAndMagneticField() {
        SensorManager sensors = (SensorManager) App.context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        OrientationMeasurement measurement = new OrientationMeasurement();
        assertEquals(MeasurementManager.MeasurementType.ORIENTATION, measurement.getMeasurementType());
        measurement.start(MeasurementRequest.create());
        // Lying flat, pointing north: gravity straight down the z axis, the field north and down.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0f, 0f, 9.81f}).build());
        // Without a field reading there is no orientation; reading the result stops the listening.
        assertNull(measurement.getResult().fillValues(new ContentValues()).getAsFloat("PITCH"));
        // Starting again after the result was read registers anew, so one measurement object can
        // be reused. This time both an accelerometer and a field reading arrive.
        measurement.start(MeasurementRequest.create());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0f, 0f, 9.81f}).build());
        // The field's z part lies along gravity and does not change the heading. Its y part alone,
        // with x at 0, points the device's top at north, so both AZIMUTH and PITCH must be 0
        // within 0.01.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetometer).setValues(new float[]{0f, 22f, -40f}).build());
        ContentValues values = measurement.getResult().fillValues(new ContentValues());
        assertEquals(0f, values.getAsFloat("AZIMUTH"), 0.01f);
        assertEquals(0f, values.getAsFloat("PITCH"), 0.01f);
        // hasListener is given the measurement itself, so the measurement object is the
        // SensorEventListener that registers and unregisters.
        assertFalse(shadowOf(sensors).hasListener(measurement));
    }

    @Test
    public void significantMotionKeepsWhetherItFired() {
        // A single shared instance, so the flag written by setTriggered is what the next
        // fillValues reports. Setting it back to false leaves it cleared afterwards.
        SignificantMotionData data = SignificantMotionData.getInstance();
        data.setTriggered(true);
        assertTrue(data.fillValues(new ContentValues()).getAsBoolean("SIG_MOTION_OCC"));
        data.setTriggered(false);
        assertFalse(data.fillValues(new ContentValues()).getAsBoolean("SIG_MOTION_OCC"));
    }

    @Test
    public void publicIpLooksUpTheAddressAndAcceptsOnlyAddresses() throws Exception {
        SpeedTestServer server = new SpeedTestServer(0, false).start();
        try {
            // Both the speed test URL and the public IP URL now point at the local server, so the
            // lookup stays on this machine and the test expects 127.0.0.1.
            LibraryTestSupport.useServer(server.getUrl());
            PublicIpMeasurement measurement = new PublicIpMeasurement();
            ContentValues values = measure(measurement);
            // The lookup runs on a thread of its own.
            for (int i = 0; i < 100 && values.getAsString("PUBLIC_IP") == null; i++) {
                // Up to 100 waits of 50 ms, about 5 seconds in all. After that the assertion below
                // fails on a null.
                Thread.sleep(50);
                values = measurement.getResult().fillValues(new ContentValues());
            }
            assertEquals("127.0.0.1", values.getAsString("PUBLIC_IP"));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running into the
            // next test.
            server.stop();
        }
        // isIpAddress needs no server. Dotted IPv4 and compressed IPv6 pass. An HTML page, an
        // octet above 255 and null must all be rejected.
        assertTrue(PublicIpMeasurement.isIpAddress("93.184.216.34"));
        assertTrue(PublicIpMeasurement.isIpAddress("2001:db8::1"));
        assertFalse(PublicIpMeasurement.isIpAddress("<html>error</html>"));
        assertFalse(PublicIpMeasurement.isIpAddress("300.1.1.1"));
        assertFalse(PublicIpMeasurement.isIpAddress(null));
    }

    @Test
    public void theInstallReferrerKeepsItsUtmValues() {
        // A pair that isn't a UTM parameter is skipped; a value keeps everything after its first '='.
        InstallReferrer.save("utm_source=abc&foo=1&utm_term=a=b");
        assertEquals("abc", InstallReferrer.getValue(InstallReferrer.UtmParameter.UTM_SOURCE));
        assertEquals("a=b", InstallReferrer.getValue(InstallReferrer.UtmParameter.UTM_TERM));
        // A UTM parameter absent from the saved referrer reads as an empty string, not null.
        assertEquals("", InstallReferrer.getValue(InstallReferrer.UtmParameter.UTM_CAMPAIGN));
        // The keys are read alike under a Turkish locale, whose capital of 'i' is dotted.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            // Only save runs under the Turkish default, and the read comes after the locale is
            // restored. So the key must be stored in a form that does not depend on the locale for
            // this read to match.
            InstallReferrer.save("utm_medium=cpc");
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("cpc", InstallReferrer.getValue(InstallReferrer.UtmParameter.UTM_MEDIUM));
    }

    @Test
    public void aProblemReportWithoutAPlaceIsStillWritten() {
        // Nothing is set on the report, yet RP_MAN_LOC_CONTEXT must be present with a null value,
        // not left out.
        ContentValues values = new ProblemReportData().fillValues(new ContentValues());
        assertTrue(values.containsKey("RP_MAN_LOC_CONTEXT"));
        assertNull(values.get("RP_MAN_LOC_CONTEXT"));
    }

    @Test
    public void deviceAndAppColumns() {
        String id = DeviceInfo.getProperty(DeviceInfo.DeviceProperty.DEVICE_ID_TIME);
        // The id must be digits, an underscore, then eight letters or digits. The id itself is the
        // failure message, so a mismatch shows what was produced.
        assertTrue(id, id.matches("\\d+_[0-9A-Za-z]{8}"));
        assertEquals("MET", DeviceInfo.getProperty(DeviceInfo.DeviceProperty.CLIENT_CODE));
        // The speed is set as an int but read back as its decimal string.
        DeviceInfo.setCollectionSpeed(3);
        assertEquals("3", DeviceInfo.getProperty(DeviceInfo.DeviceProperty.COLLECTION_SPEED));
        ContentValues app = AppInfoValues.fillContentValues(new ContentValues());
        assertEquals("5.10", app.getAsString("APP_VRS_CODE"));
        assertEquals(35, (int) app.getAsInteger("ANDROID_SDK"));
    }

    @Test
    public void upgradeSqlAddsOnlyTheColumnsOfTheVersionRange() {
        // Going from 4016 to 4036 must give exactly three ALTER TABLE statements, for the columns
        // added in that range. Columns older than 4016 are not added again.
        assertEquals(Arrays.asList(
                        "ALTER TABLE net ADD COLUMN NETWORK_TYPE_INT TEXT",
                        "ALTER TABLE net ADD COLUMN SS_STATE INTEGER",
                        "ALTER TABLE net ADD COLUMN SS_ROAMING INTEGER"),
                NetworkTable.createTableSql(4016, 4036, "net", DataUtils.ColumnSpec.NO_SESSION_SUFFIXES));
        // Equal old and new versions give an empty list, so an upgrade within one version changes
        // nothing.
        assertEquals(Collections.emptyList(),
                NetworkTable.createTableSql(4036, 4036, "net", DataUtils.ColumnSpec.NO_SESSION_SUFFIXES));
        // Below the data usage columns' version the table is created whole.
        List<String> created = DataUsageTable.createTableSql(0, 3011000, "usage", DataUtils.ColumnSpec.NO_SESSION_SUFFIXES);
        // From version 0 the result is one CREATE TABLE: an autoincrement _id followed by every
        // column, with no session suffixes.
        assertEquals(Collections.singletonList("CREATE TABLE usage (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "TIME INTEGER,NETWORK_CONNECTION_TYPE TEXT,DIRECTION TEXT,MIN INTEGER,MAX INTEGER,TOTAL INTEGER )"), created);
    }

    @Test
    public void putValueKeepsEachValuesType() {
        ContentValues values = new ContentValues();
        DataUtils.putValue(values, "i", 7);
        DataUtils.putValue(values, "l", 7L);
        DataUtils.putValue(values, "f", 1.5f);
        DataUtils.putValue(values, "b", true);
        // A null is stored as a present key with a null value, not skipped. An enum is stored as
        // its name.
        DataUtils.putValue(values, "n", null);
        DataUtils.putValue(values, "e", ScheduleEvent.WIFI_ON);
        // Each boxed type must come back unchanged, e.g. 7 as Integer and 7L as Long, so no value
        // is widened or turned into text.
        assertEquals(Integer.class, values.get("i").getClass());
        assertEquals(Long.class, values.get("l").getClass());
        assertEquals(Float.class, values.get("f").getClass());
        assertEquals(Boolean.class, values.get("b").getClass());
        assertTrue(values.containsKey("n"));
        assertNull(values.get("n"));
        assertEquals("WIFI_ON", values.get("e"));
    }
}
