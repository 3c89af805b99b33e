/*
 * Turns any broadcast it receives into a non-forced AutoSyncService start, throttled to at most
 * one start per minute.
 */
package com.qihoo.flexcloud.module.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartupReceiver extends BroadcastReceiver {

    /**
     * Static so the throttle spans receiver instances within the process; it starts again from 0
     * when the process restarts.
     */
    private static long lastStartTime;

    static {
        lastStartTime = 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        triggerSync(context);
    }

    private void triggerSync(Context context) {
        if(context == null) {
            return;
        }
        final long now = System.currentTimeMillis();
        // E.g. after a start at t=0 ms, a broadcast at 30,000 ms is ignored, and one at 61,000 ms
        // starts the sync and becomes the new reference time.
        if(now - lastStartTime > 60 * 1000) {
            lastStartTime = now;
            AutoSyncService.startSync(context, false);
        }

    }

}
