package com.raltatia.datacollection.sending;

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
     * lastDailySendTime: the window opens sendAt ms after it and closes lastSendAt ms after it.
     */
    public static boolean isInSendWindow(long lastDailySendTime, long sendAt, long lastSendAt) {
        long sinceLastSend = System.currentTimeMillis() - lastDailySendTime;
        return sinceLastSend >= sendAt && sinceLastSend <= lastSendAt;
    }
}
