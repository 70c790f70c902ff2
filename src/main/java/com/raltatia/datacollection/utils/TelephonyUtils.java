package com.raltatia.datacollection.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The telephony managers of the phone: one per active SIM.
 */
public class TelephonyUtils {

    private static final String TAG = TelephonyUtils.class.getSimpleName();
    /**
     * createForSubscriptionId returns a new manager on every call, while the listeners key their
     * readings by the manager they started with: one subscription keeps one manager.
     */
    private static final Map<Integer, TelephonyManager> managersById = new HashMap<>();

    /**
     * One manager per active subscription; the default manager alone when the subscriptions
     * can't be read (no SIM, or no permission).
     */
    @TargetApi(24)
    public static synchronized List<TelephonyManager> getPhoneManagers() {
        // The default manager is never cached; it serves as the fallback and as the source of the
        // per-subscription managers.
        TelephonyManager defaultManager = (TelephonyManager) App.context.getSystemService(Context.TELEPHONY_SERVICE);
        List<TelephonyManager> managers = new ArrayList<>();
        try {
            SubscriptionManager subscriptionManager = (SubscriptionManager) App.context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            // This is null with no SIM; then the loop is skipped and the default manager is used.
            List<SubscriptionInfo> subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
            if (subscriptions != null) {
                for (SubscriptionInfo subscription : subscriptions) {
                    int id = subscription.getSubscriptionId();
                    // Caching by id means repeated calls return the same manager object for a
                    // subscription. Ids that later disappear stay in the map.
                    if (!managersById.containsKey(id)) {
                        managersById.put(id, defaultManager.createForSubscriptionId(id));
                    }
                    managers.add(managersById.get(id));
                }
            }
        } catch (SecurityException e) {
            Logger.logError(TAG, e, "No permission to read the subscriptions");
        }
        // This also covers an empty list. If the exception comes partway through, the managers
        // added before it are kept and the default is not added.
        if (managers.isEmpty()) {
            managers.add(defaultManager);
        }
        return managers;
    }
}
