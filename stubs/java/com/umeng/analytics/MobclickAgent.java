/*
 * Stand-in for Umeng's analytics SDK class com.umeng.analytics.MobclickAgent (not served by any registry
 * here; the analytics service is not rebuilt). It records the events locally, in the shared
 * preferences file "umeng_analytics": per event id its count ("<id>.count") and the sum of the values
 * given with it ("<id>.value"); per page the times shown and the milliseconds shown; per session
 * the resumes. Nothing is sent anywhere.
 */
package com.umeng.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public class MobclickAgent {
    private static final String PREFS = "umeng_analytics";
    private static final Map<String, Long> sPageStarts = new HashMap<String, Long>();
    private static Context sContext;

    public static void onEvent(Context context, String eventId) {
        record(context, eventId, 0);
    }

    /** Records the event with its value; the attributes are not kept. */
    public static void onEventValue(Context context, String eventId, Map<String, String> attributes, int value) {
        record(context, eventId, value);
    }

    public static synchronized void onPageStart(String pageName) {
        sPageStarts.put(pageName, SystemClock.elapsedRealtime());
    }

    public static synchronized void onPageEnd(String pageName) {
        Long start = sPageStarts.remove(pageName);
        if (start != null && sContext != null) {
            SharedPreferences prefs = prefs(sContext);
            prefs.edit().putLong("page." + pageName + ".count", prefs.getLong("page." + pageName + ".count", 0) + 1)
                    .putLong("page." + pageName + ".ms",
                            prefs.getLong("page." + pageName + ".ms", 0) + SystemClock.elapsedRealtime() - start)
                    .apply();
        }
    }

    public static void onResume(Context context) {
        record(context, "session.resume", 0);
    }

    public static synchronized void onPause(Context context) {
        sContext = context.getApplicationContext();
    }

    private static synchronized void record(Context context, String eventId, long value) {
        if (context == null || eventId == null) {
            return;
        }
        sContext = context.getApplicationContext();
        SharedPreferences prefs = prefs(context);
        prefs.edit().putLong(eventId + ".count", prefs.getLong(eventId + ".count", 0) + 1)
                .putLong(eventId + ".value", prefs.getLong(eventId + ".value", 0) + value)
                .apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
