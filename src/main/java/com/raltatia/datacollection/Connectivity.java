package com.raltatia.datacollection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The phone's data connection, as the uploads see it.
 */
public class Connectivity {

    /** The kinds of connection, each with the code that DeviceInfo.getNetworkType() gives. */
    public enum NetworkType {
        /**
         * -1 is not a ConnectivityManager network type, so it can't match a real network.
         */
        NONE(-1),
        MOBILE(ConnectivityManager.TYPE_MOBILE),
        WIFI(ConnectivityManager.TYPE_WIFI);

        public final int code;

        NetworkType(int code) {
            this.code = code;
        }
    }

    static ConnectivityManager getManager() {
        return (ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** The ConnectivityManager type of the connected network, or NONE's code. */
    public static int getNetworkType() {
        NetworkInfo network = getManager().getActiveNetworkInfo();
        // A network that exists but isn't connected counts as NONE.
        return network != null && network.isConnected() ? network.getType() : NetworkType.NONE.code;
    }

    /** Exports that go with an upload are made only on an unmetered connection. */
    public static boolean isUploadAllowed() {
        // NONE is checked first, since being unmetered alone doesn't show there is a connection.
        return getNetworkType() != NetworkType.NONE.code && !getManager().isActiveNetworkMetered();
    }
}
