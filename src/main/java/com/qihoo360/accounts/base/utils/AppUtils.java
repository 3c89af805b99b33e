package com.qihoo360.accounts.base.utils;

import android.content.Context;

public final class AppUtils {
    private AppUtils() {
    }

    /** This app's identity for local keys: its package name. */
    public static String getIdentity(Context context) {
        // Each app embedding this code gets its own identity.
        return context.getPackageName();
    }
}
