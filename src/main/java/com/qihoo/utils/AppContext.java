/*
 * Holds one process-wide Context that callers may set directly; if none was set, the first read
 * fills it from ReflectUtils, and the class lock guards both writes.
 */
package com.qihoo.utils;

import android.content.Context;

import com.qihoo.utils.reflect.ReflectUtils;

public class AppContext {

    private static Context appContext;

    public static void setAppContext(Context context) {
        synchronized (AppContext.class) {
            appContext = context;
        }
    }

    public static Context getAppContext() {
        // The fast path reads without locking; the null check is repeated under the lock so that
        // concurrent first callers fetch the Context only once.
        if (appContext != null) {
            return appContext;
        }

        synchronized (AppContext.class) {
            if (appContext == null) {
                appContext = ReflectUtils.getApplicationContext();
            }
        }
        return appContext;
    }
}
