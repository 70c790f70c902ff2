package com.raltatia.datacollection.sending;

import android.app.AlarmManager;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.utils.Logger;

import java.util.Random;
import java.util.TimeZone;

public class DailySendScheduler extends SendScheduler {
    static final String LOG_TAG = DailySendScheduler.class.getSimpleName();

    // This is the last time we performed the SendPolicy.DAILY send operation.
    private static long lastDailySendTime = 0;
    /**
     * The gate between daily-send checks: one hour.
     */
    private static long INTERVAL_MS = AlarmManager.INTERVAL_HOUR;

    /**
     * The last send time is read from the store on each call, so a send made since moves the gate.
     */
    public static boolean shouldSendDaily() {
        boolean should = false;

        // Read from DB.
        long lastSendTime = SendStore.getInstance().getLastSendTime(SendSingleDb.SendPolicy.DAILY);

        // When the INTERVAL_MS has passed since the last broadcasted send...
        if (System.currentTimeMillis() >= lastSendTime + INTERVAL_MS) {
            // Now is a time we may consider sending.

            // Initialize everything from the database.
            if (lastDailySendTime == 0) {
                lastDailySendTime = SendStore.getInstance().getLastDailySendTime(SendSingleDb.SendPolicy.DAILY);
                Logger.debug(LOG_TAG, "lastDailySendTime from DB: ", lastDailySendTime);
            } else {
                Logger.debug(LOG_TAG, "lastDailySendTime already known: ", lastDailySendTime);
            }

            // Code for the edge cases below: when there are NO SENDS IN DB.
            if (lastDailySendTime == 0){
                // Never uploaded before: may be this is the first run.
                try {
                    lastDailySendTime = App.context.getPackageManager()
                            .getPackageInfo(App.context.getPackageName(), 0).firstInstallTime;
                    Logger.debug(LOG_TAG, "reset lastDailySendTime to ", lastDailySendTime);
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.debug(LOG_TAG,  e);
                }
                catch (Exception e) {
                    Logger.debug(LOG_TAG,  e);
                }
            } else {
                // Both the stored and the in-memory value are cleared, so this call counts from 0
                // and the next one from the install time.
                if (lastDailySendTime > System.currentTimeMillis()) {
                    // The stored time lies in the future: clear it.
                    Logger.debug(LOG_TAG, "lastDailySendTime > System.currentTimeMillis()");
                    SendStore.getInstance().clearDailySendTime(SendSingleDb.SendPolicy.DAILY);
                    lastDailySendTime = 0;
                }
            }

            long timezoneOffsetMs = getTimezoneOffset();
            // The window opens at the next local midnight after lastDailySendTime and lasts 16
            // hours, a day minus 8 hours. Both bounds are offsets from lastDailySendTime.
            long sendAt =  nextSendTime(lastDailySendTime, timezoneOffsetMs) - lastDailySendTime;
            long lastSendAt = nextSendTime(lastDailySendTime, timezoneOffsetMs)
                    + AlarmManager.INTERVAL_DAY
                    - (8 * AlarmManager.INTERVAL_HOUR)
                    - lastDailySendTime;


            should = isInSendWindow(lastDailySendTime, sendAt, lastSendAt);
            if (should)  markSendTimeNow();
        }

        return should;
    }

    public static long nextSendTime(long fromTime, long timezoneOffsetMs) {
        // Rounds the local time up to a day boundary, then shifts back to UTC: the next local
        // midnight. With offset 3,600,000 and fromTime 129,600,000, this gives 172,800,000 -
        // 3,600,000 = 169,200,000. A result earlier than fromTime moves one day later.
        long nextSend = (long) Math.ceil((fromTime + timezoneOffsetMs) / (double)AlarmManager.INTERVAL_DAY) * AlarmManager.INTERVAL_DAY - timezoneOffsetMs;
        if (nextSend < fromTime) nextSend += AlarmManager.INTERVAL_DAY;
        return nextSend;
    }

    protected static long getTimezoneOffset() {
        // The offset at the current instant, so daylight saving time is included.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    public static long computeRandomSendTime(long fromTimeMillis) {
        // A random time within half an hour around one hour before the next send time.
        long nextSend = nextSendTime(fromTimeMillis, getTimezoneOffset());
        long nextNextSend = nextSend - AlarmManager.INTERVAL_HOUR;
        // Gives a send between 90 and 30 minutes before nextSend. The returned delay is folded
        // into the range 0 to one day.
        long random = new Random().nextInt((int) AlarmManager.INTERVAL_HOUR) - AlarmManager.INTERVAL_HALF_HOUR;
        long singleSend = nextNextSend + random;
        long result = singleSend - fromTimeMillis;
        if (result < 0) result += AlarmManager.INTERVAL_DAY;
        if (result > AlarmManager.INTERVAL_DAY) result -= AlarmManager.INTERVAL_DAY;
        return result;
    }

    // Marks a daily send now and forgets it again after ten seconds.
    private static void markSendTimeNow() {
        Logger.debug(LOG_TAG, "temporarilySetSendTime()");
        lastDailySendTime = System.currentTimeMillis();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                lastDailySendTime = 0;
            }
        }, 10000);
    }
}
