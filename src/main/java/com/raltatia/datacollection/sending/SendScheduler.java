package com.raltatia.datacollection.sending;

import android.app.AlarmManager;

import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;

import java.util.Locale;

/**
 * When and where the uploads go.
 */
public class SendScheduler {

    /** The upload URL of a measurement type: the configured base URL with the type as its path. */
    public static String getUrl(MeasurementType measurementType) {
        return Config.getUploadUrl() + "/" + measurementType.name().toLowerCase(Locale.US);
    }

    /**
     * Whether now lies in the send window, whose bounds sendAt and lastSendAt are offsets from
     * lastDailySendTime: the window opens sendAt ms after it and closes lastSendAt ms after it,
     * and opens again a day later for as long, each day, until a send moves lastDailySendTime.
     */
    public static boolean isInSendWindow(long lastDailySendTime, long sendAt, long lastSendAt) {
        long sinceOpen = System.currentTimeMillis() - lastDailySendTime - sendAt;
        // Example: with sendAt 2 h and lastSendAt 4 h, now 3 h after lastDailySendTime gives
        // sinceOpen 1 h, which is in. At 26 h it gives 24 h, which is 0 after the modulo, so it is
        // in again. Before 2 h it is negative, so out.
        return sinceOpen >= 0 && sinceOpen % AlarmManager.INTERVAL_DAY <= lastSendAt - sendAt;
    }
}
