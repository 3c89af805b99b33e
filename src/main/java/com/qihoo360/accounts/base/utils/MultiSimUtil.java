/*
 * Reports multi-SIM support by whether the system hands back a SubscriptionManager for the
 * subscription service.
 */
package com.qihoo360.accounts.base.utils;

import android.content.Context;
import android.telephony.SubscriptionManager;

public final class MultiSimUtil {
    private MultiSimUtil() {
    }

    /** Multi-SIM support is the platform's SubscriptionManager service. */
    public static boolean isSupportLibInstalled(Context context) {
        // instanceof is false for null, so a missing service reads as unsupported.
        return context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) instanceof SubscriptionManager;
    }
}
