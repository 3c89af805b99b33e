/*
 * Repeatedly sleeps for the given interval and then posts a SyncTask to the main thread. It keeps
 * going while the helper's worker field is set and not interrupted and a user is logged in.
 */
package com.qihoo.flexcloud.core.module.autosync;

import android.os.Handler;
import android.os.Looper;

import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.manager.GlobalManager;

final class AutoSyncLoop implements Runnable {

    final long intervalSeconds;

    AutoSyncLoop(long intervalSeconds) {
        this.intervalSeconds = intervalSeconds;
    }

    @Override
    public void run() {
        while (AutoSyncHelper.worker != null && !AutoSyncHelper.worker.isInterrupted() && GlobalManager.getInstance().isLoggedIn()) {
			AppLog.debug("AutoSyncHelper", "Begin to check auto sync in " + intervalSeconds
                    + "s");
            try {
                long start = System.currentTimeMillis();
                // Thread.sleep takes milliseconds, so the interval is used as milliseconds.
                Thread.sleep(intervalSeconds);
				AppLog.debug("AutoSyncHelper", "Sleep time " + (System.currentTimeMillis() - start));
            } catch (InterruptedException e) {
                e.printStackTrace();
                AppLog.error("AutoSyncHelper", "kill media scan");
                break;
            }
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new SyncTask(this));
        }
        // The field is cleared only on logout, which lets a later start call create a new thread.
        if (!GlobalManager.getInstance().isLoggedIn())
            AutoSyncHelper.worker = null;
        AppLog.debug("AutoSyncHelper", "leave media scan");
    }

}
