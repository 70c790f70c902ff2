package com.raltatia.datacollection.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.App;

import java.util.ArrayList;
import java.util.List;

/**
 * The telephony managers of the phone: one per active SIM.
 */
public class TelephonyUtils {

    private static final String TAG = TelephonyUtils.class.getSimpleName();

    /**
     * One manager per active subscription; the default manager alone when the subscriptions
     * can't be read (no SIM, or no permission).
     */
    @TargetApi(24)
    public static List<TelephonyManager> getPhoneManagers() {
        TelephonyManager defaultManager = (TelephonyManager) App.context.getSystemService(Context.TELEPHONY_SERVICE);
        List<TelephonyManager> managers = new ArrayList<>();
        try {
            SubscriptionManager subscriptionManager = (SubscriptionManager) App.context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
            if (subscriptions != null) {
                for (SubscriptionInfo subscription : subscriptions) {
                    managers.add(defaultManager.createForSubscriptionId(subscription.getSubscriptionId()));
                }
            }
        } catch (SecurityException e) {
            Logger.logError(TAG, e, "No permission to read the subscriptions");
        }
        if (managers.isEmpty()) {
            managers.add(defaultManager);
        }
        return managers;
    }
}
