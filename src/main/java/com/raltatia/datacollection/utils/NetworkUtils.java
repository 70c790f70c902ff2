/*
 * Maps a TelephonyManager network-type constant to a short name, such as LTE or NR.
 */
package com.raltatia.datacollection.utils;

import android.telephony.TelephonyManager;

/**
 * Names the cellular network types.
 */
public class NetworkUtils {

    /**
     * Each known constant returns its own name, which is mostly the constant's suffix. Any other
     * value, including NETWORK_TYPE_UNKNOWN and types this switch doesn't list, gives UNKNOWN.
     */
    public static String getNetworkTypeName(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "EVDO_A";
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "IDEN";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "EVDO_B";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "EHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "HSPAP";
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "GSM";
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "TD_SCDMA";
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "IWLAN";
            // Switch cases on static final ints are inlined when compiled, so a device reporting
            // this value gets NR even if its platform lacks the constant.
            case TelephonyManager.NETWORK_TYPE_NR:
                return "NR";
            // Unlisted codes never throw, so callers always get a non-null name.
            default:
                return "UNKNOWN";
        }
    }
}
