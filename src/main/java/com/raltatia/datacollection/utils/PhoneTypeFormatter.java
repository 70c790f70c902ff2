/*
 * Maps TelephonyManager's phone-type constants to the names GSM, CDMA, SIP and NONE, and any other
 * value to UNKNOWN.
 */
package com.raltatia.datacollection.utils;

import android.telephony.TelephonyManager;

/**
 * Names TelephonyManager's phone types.
 */
public class PhoneTypeFormatter {

    public static String format(int phoneType) {
        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_GSM:
                return "GSM";
            case TelephonyManager.PHONE_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.PHONE_TYPE_SIP:
                return "SIP";
            case TelephonyManager.PHONE_TYPE_NONE:
                return "NONE";
            default:
                return "UNKNOWN";
        }
    }
}
