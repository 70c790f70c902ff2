package com.raltatia.datacollection.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.App;

/**
 * The SIM subscription behind a telephony manager.
 */
public class SubscriptionUtils {

    private static final String TAG = SubscriptionUtils.class.getSimpleName();

    /**
     * The subscription whose id the manager is bound to (the default data subscription for the
     * default manager), or null when it can't be read.
     */
    @TargetApi(24)
    public static SubscriptionInfo getSubscriptionInfo(TelephonyManager telephonyManager) {
        try {
            SubscriptionManager subscriptionManager = (SubscriptionManager) App.context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            int id = telephonyManager.getSubscriptionId();
            // Neither id names one subscription, so the default data subscription is used instead.
            // getActiveSubscriptionInfo can still return null when that subscription is not
            // active.
            if (id == SubscriptionManager.INVALID_SUBSCRIPTION_ID || id == SubscriptionManager.DEFAULT_SUBSCRIPTION_ID) {
                id = SubscriptionManager.getDefaultDataSubscriptionId();
            }
            return subscriptionManager.getActiveSubscriptionInfo(id);
        } catch (SecurityException e) {
            Logger.logError(TAG, e, "No permission to read the subscription");
            return null;
        }
    }
}
