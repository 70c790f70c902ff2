/*
 * Exercises background collection through DataCollectionManager and checks what it leaves behind:
 * alarms in AlarmManager, BroadcastMonitor receivers registered at run time, the BootReceiver
 * component's enabled state and rows in MeasurementScheduler tables. runRoutines first pumps the
 * main looper. It then lets the looper on the thread named "routines" run ten seconds of queued
 * work and pumps the main looper again. Other tests check Scheduler.isActive for pairs of events,
 * that every ScheduleEvent except EMPTY can be started and cancelled, the grid that
 * PeriodicReceiver aligns alarms to from AlarmStore, and that AlarmStore keeps one row per name.
 */
package com.raltatia.datacollection.schedules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.DataCollectionManager;
import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;
import com.raltatia.datacollection.measurements.MeasurementScheduler;
import com.raltatia.datacollection.schedules.monitors.BootReceiver;
import com.raltatia.datacollection.schedules.monitors.BroadcastMonitor;
import com.raltatia.datacollection.schedules.periodic.AlarmStore;
import com.raltatia.datacollection.schedules.periodic.PeriodicReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * Background collection: schedules and monitors started and stopped through
 * DataCollectionManager, routines dispatched by events and alarms, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionScheduleTest {

    private AlarmManager alarms;

    @Before
    public void setUp() {
        alarms = (AlarmManager) App.context.getSystemService(Context.ALARM_SERVICE);
    }

    /** Runs what the main thread and the routine thread have, the routine's reads included. */
    private static void runRoutines() {
        // The main looper runs first to deliver broadcasts and start routines, the routines looper
        // then gets ten seconds of clock for delayed reads, and the main looper runs again for
        // work posted back.
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("routines".equals(looper.getThread().getName())) {
                shadowOf(looper).idleFor(Duration.ofSeconds(10));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The receivers registered at run time; the manifest's are always there. */
    private static int monitorsRegistered() {
        // Counts only BroadcastMonitor instances, so receivers registered by anything else do not
        // change the result.
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf((Application) App.context).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof BroadcastMonitor) {
                count++;
            }
        }
        return count;
    }

    private static int rows(MeasurementType type) {
        Cursor cursor = MeasurementScheduler.getInstance().getTable(type).getCursor();
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Test
    public void collectionStoresARowForAnEventAndForTheAlarm() throws Exception {
        DataCollectionManager.setNormalFrequency();

        // A single screen-on broadcast leads to one SCREEN_ON_OFF row and one DATA_USAGE row.
        App.context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        runRoutines();
        assertEquals(1, rows(MeasurementType.SCREEN_ON_OFF));
        assertEquals(1, rows(MeasurementType.DATA_USAGE));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        // At normal frequency the alarm repeats every 30 * 60 * 1000 = 1,800,000 ms.
        assertEquals(30 * 60 * 1000L, alarm.getIntervalMs());
        // The alarm's PendingIntent is fired by hand, and the routines it starts add a second
        // screen row and leave two battery rows.
        alarm.operation.send();
        runRoutines();
        assertEquals(2, rows(MeasurementType.SCREEN_ON_OFF));
        assertEquals(2, rows(MeasurementType.BATTERY));
    }

    @Test
    public void stopCollectionLeavesNoAlarmAndNoReceiver() {
        // High frequency schedules alarms, registers more than ten monitors and enables
        // BootReceiver; stopCollection undoes all three.
        DataCollectionManager.setHighFrequency();
        assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertTrue(monitorsRegistered() > 10);
        ComponentName boot = new ComponentName(App.context, BootReceiver.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                App.context.getPackageManager().getComponentEnabledSetting(boot));

        DataCollectionManager.stopCollection();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(0, monitorsRegistered());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                App.context.getPackageManager().getComponentEnabledSetting(boot));
    }

    @Test
    public void isActiveTellsWhichEventOfAPairHolds() {
        // isActive reads current state: the screen is on through the PowerManager shadow, and the
        // sticky battery intent with plugged 0 makes POWER_DISCONNECTED hold.
        shadowOf((PowerManager) App.context.getSystemService(Context.POWER_SERVICE)).turnScreenOn(true);
        assertTrue(Scheduler.isActive(Scheduler.ScheduleEvent.SCREEN_ON));
        assertFalse(Scheduler.isActive(Scheduler.ScheduleEvent.SCREEN_OFF));

        App.context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        // The String overload accepts an event name.
        assertTrue(Scheduler.isActive("POWER_DISCONNECTED"));
        assertFalse(Scheduler.isActive(Scheduler.ScheduleEvent.POWER_CONNECTED));
        assertFalse(Scheduler.isActive(Scheduler.ScheduleEvent.EMPTY));
        // An event with no condition to check counts as active.
        assertTrue(Scheduler.isActive(Scheduler.ScheduleEvent.BATTERY_LOW));
    }

    @Test
    public void startingEveryEventHasAScheduler() {
        // EMPTY is skipped; every other event is started and cancelled at once, and the zero count
        // shows that each cancel unregisters what its start registered.
        for (Scheduler.ScheduleEvent event : Scheduler.ScheduleEvent.values()) {
            if (event != Scheduler.ScheduleEvent.EMPTY) {
                event.start();
                event.cancel();
            }
        }
        assertEquals(0, monitorsRegistered());
    }

    @Test
    public void theAlarmKeepsToItsStoredGrid() {
        long hour = 3600000L;
        // The anchor lies 7,500,000 ms, about 2.08 hours, in the past, so the slots at anchor + 1
        // h and anchor + 2 h have passed and anchor + 3 h comes about 3,300,000 ms from now.
        long anchor = System.currentTimeMillis() - 7500000L;
        AlarmStore.getInstance().saveAlarmTime("grid", anchor);
        // Stopping collection first leaves this schedule's alarm as the only scheduled one.
        DataCollectionManager.stopCollection();
        PeriodicReceiver.getInstance().startMonitoring(new PeriodicSchedule("grid", 60000L, hour));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // 7,500,000 ms after the anchor: the third slot of the hour grid is the first after now.
        assertEquals(anchor + 3 * hour, alarm.getTriggerAtMs());
        assertEquals(hour, alarm.getIntervalMs());
    }

    @Test
    public void theAlarmStoreKeepsOneTimePerName() {
        AlarmStore store = AlarmStore.getInstance();
        // A name never saved reads as 0.
        assertEquals(0, store.getAlarmTime("unknown"));
        // saveAlarmTime returns the store, so calls chain; the later save for "periodic" replaces
        // 1000 with 2000.
        store.saveAlarmTime("periodic", 1000L).saveAlarmTime("periodic", 2000L).saveAlarmTime("other", 5L);
        assertEquals(2000L, store.getAlarmTime("periodic"));
        assertEquals(5L, store.getAlarmTime("other"));
        // Only one row holds "periodic", so a save replaces the earlier row instead of adding
        // another.
        Cursor rows = store.getDatabase().rawQuery("select * from alarms where NAME = ?", new String[]{"periodic"});
        assertEquals(1, rows.getCount());
        rows.close();
    }
}
