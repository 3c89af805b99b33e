/*
 * Owns the single background thread that runs AutoSyncLoop. start does nothing while a thread
 * exists, and stop interrupts it and clears the shared field the loop checks.
 */
package com.qihoo.flexcloud.core.module.autosync;

import com.qihoo.flexcloud.core.common.AppLog;

public class AutoSyncHelper {

    static Thread worker = null;

    public static void start(long interval) {
        if (worker == null) {
            worker = new Thread(new AutoSyncLoop(interval));
            worker.start();
        }
    }

    public static void stop() {
        if (worker != null) {
            AppLog.debug("AutoSyncHelper", "stop media scan");
            worker.interrupt();
            worker = null;
        }
    }

}
