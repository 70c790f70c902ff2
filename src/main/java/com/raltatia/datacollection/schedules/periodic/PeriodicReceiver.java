/*
 * Runs periodic schedules, sending each firing to RoutineManager as a PERIODIC event with an
 * intent whose extra is the schedule name. Periods under one minute use an in-process
 * java.util.Timer stored by name in a static map. Longer periods use an inexact repeating
 * AlarmManager alarm whose PendingIntent is keyed on the name's hash code, and whose start time is
 * aligned to the anchor time saved in AlarmStore. stopMonitoring picks its branch with the same
 * 60,000 ms test, so a schedule needs the same interval at stop as at start for the right timer or
 * alarm to be cancelled.
 */
package com.raltatia.datacollection.schedules.periodic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.routines.RoutineExtras;
import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.schedules.PeriodicSchedule;
import com.raltatia.datacollection.schedules.Schedulable;
import com.raltatia.datacollection.schedules.Scheduler;
import com.raltatia.datacollection.utils.Logger;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class PeriodicReceiver extends BroadcastReceiver implements Schedulable {
  private static final String LOG_TAG = PeriodicReceiver.class.getSimpleName();
  /**
   * Maps schedule name to its running Timer. Every read and write locks on the map itself.
   */
  private static final HashMap<String, Timer> timers = new HashMap<>();
  private static PeriodicReceiver instance = null;

  @Override public void onReceive(Context context, Intent intent) {
    Logger.debug(LOG_TAG, "onReceive");
    RoutineManager.dispatch(Scheduler.ScheduleEvent.PERIODIC, intent);
  }

  public static PeriodicReceiver getInstance() {
    if (instance == null) {
      instance = new PeriodicReceiver();
    }

    return instance;
  }

  /**
   * Cancelling an unknown name only logs, so calling this before any timer exists is harmless.
   */
  private static void cancelTimer(String name) {
    synchronized (timers) {
      Timer t = timers.get(name);
      if (t != null) {
        t.cancel();
        timers.remove(name);
        Logger.debug(LOG_TAG, "Stopped timer called ", name);
      } else {
        Logger.debug(LOG_TAG, "No timer called ", name);
      }
    }
  }

  private static Intent createIntent(PeriodicSchedule schedule) {
    return new Intent(App.context, PeriodicReceiver.class)
        .putExtra(RoutineExtras.NAME, schedule.getName());
  }

  /**
   * The request code is the name's hash code, so start and stop for the same name build matching
   * PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
   */
  private static PendingIntent createPendingIntent(PeriodicSchedule schedule, Intent intent) {
    return PendingIntent.
        getBroadcast(App.context, schedule.getName().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  public void startMonitoring(final PeriodicSchedule schedule) {
    Logger.debug(LOG_TAG, "startMonitoring called");
    final long period = schedule.getIntervalMillis();
    final String name = schedule.getName();
    final Intent intent = createIntent(schedule);

    Logger.debug(LOG_TAG, "period is ", period);
    Logger.debug(LOG_TAG, "name is ", name);
    if (period < 60000) {
      // Cancels any timer already running under this name first, so restarting a schedule does not
      // leave two timers firing.
      cancelTimer(name);
      Timer timer = new Timer();
      timer.schedule(new TimerTask() {
        @Override public void run() {
          // Runs on the Timer's thread and calls onReceive directly, without going through a
          // broadcast.
          onReceive(App.context, intent);
        }
      }, schedule.getDelayMillis(), period);
      synchronized (timers) {
        timers.put(schedule.getName(), timer);
      }
    } else {
      long startAt;
      AlarmStore alarmStore = AlarmStore.getInstance();
      long lastTime = alarmStore.getAlarmTime(schedule.getName());
      // A saved time that lies in the past anchors the schedule so that restarts keep the same
      // phase.
      if (lastTime > 0 && lastTime < System.currentTimeMillis()) {
        // This picks the first interval boundary after now. For example, with an interval of
        // 3,600,000, lastTime 10,000,000 and now 17,500,000, 7,500,000 / 3,600,000 = 2, and 3 ×
        // 3,600,000 + 10,000,000 = 20,800,000.
        startAt = schedule.getIntervalMillis()
            * (1 + (System.currentTimeMillis() - lastTime) / schedule.getIntervalMillis())
            + lastTime;
      } else {
        // If there is no saved time, or it lies in the future, the first fire comes after the
        // schedule's delay, and that time is saved as the new anchor.
        startAt = schedule.getDelayMillis() + System.currentTimeMillis();
        alarmStore.saveAlarmTime(schedule.getName(), startAt);
      }

      PendingIntent pendIntent = createPendingIntent(schedule, intent);

      AlarmManager alarmManager =
          (AlarmManager) App.context.getSystemService(Context.ALARM_SERVICE);
      // RTC alarms do not wake the device, and inexact repeating lets the system shift each
      // delivery.
      alarmManager.setInexactRepeating(AlarmManager.RTC, startAt, schedule.getIntervalMillis(), pendIntent);
    }
    Logger.debug(LOG_TAG, "startMonitoring");
  }

  public void stopMonitoring(PeriodicSchedule schedule) {
    String name = schedule.getName();
    long period = schedule.getIntervalMillis();

    if (period < 60000) {
      Logger.debug(LOG_TAG, "remove timer ", name);
      cancelTimer(name);
    } else {
      Logger.debug(LOG_TAG, "cancel alarm intent ", name);
      Intent intent = createIntent(schedule);
      AlarmManager alarmManager =
          (AlarmManager) App.context.getSystemService(Context.ALARM_SERVICE);
      // AlarmManager matches the alarm by request code and intent filter equality, so a freshly
      // built PendingIntent cancels the one registered at start.
      alarmManager.cancel(createPendingIntent(schedule, intent));
    }
    Logger.debug(LOG_TAG, "stopMonitoring");
  }

  @Override public void start() {

  }

  @Override public void cancel() {
    Logger.debug(LOG_TAG, "stopMonitoring");
  }
}
