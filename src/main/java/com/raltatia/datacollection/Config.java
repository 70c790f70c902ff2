package com.raltatia.datacollection;

import com.raltatia.datacollection.utils.PreferenceHelper;

/**
 * The library's configuration. The servers that the library talks to are settings, kept in the
 * library's preferences.
 */
public class Config {

    /**
     * Preference keys; each getter below reads its key and falls back to a default when it is
     * unset.
     */
    public static final String UPLOAD_URL = "upload_url";
    public static final String SPEED_TEST_URL = "speed_test_url";
    public static final String PUBLIC_IP_URL = "public_ip_url";

    /** The upload server's base URL; the measurement type's path is added to it. */
    public static String getUploadUrl() {
        // Unset, uploads go to port 8080 on the phone itself.
        return PreferenceHelper.getPreferences(App.context).getString(UPLOAD_URL, "http://localhost:8080/upload");
    }

    /** The speed test server's base URL; no server is named, so "" until one is set. */
    public static String getSpeedTestUrl() {
        return PreferenceHelper.getPreferences(App.context).getString(SPEED_TEST_URL, "");
    }

    /** The public IP lookup's URL, answered with the address alone as plain text. */
    public static String getPublicIpUrl() {
        // The body is read as the address alone, so the default asks for plain text.
        return PreferenceHelper.getPreferences(App.context).getString(PUBLIC_IP_URL, "https://api.ipify.org?format=txt");
    }

    /** The data usage window in ms. */
    public static int getDataUsageDuration() {
        // Fixed, not read from preferences: 5000 ms is five seconds.
        return 5000;
    }

    /**
     * Fixed, not read from preferences.
     */
    public static int getConfigId() {
        return 1;
    }

    /** Sent as X-CLIENT-ID with every upload: the client code that DeviceInfo reports. */
    public static String getClientId() {
        return "MET";
    }
}
