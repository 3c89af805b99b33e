/*
 * Runs on the main thread after each loop sleep. Unless the battery is low, it enqueues sync types
 * 1, 3, 4 and 5 on the shared sync queue and then starts a media sync with false.
 */
package com.qihoo.flexcloud.core.module.autosync;

import com.qihoo.flexcloud.FlexCloudManager;
import com.qihoo.flexcloud.core.device.battery.BatteryMonitor;
import com.qihoo.flexcloud.core.init.CoreEnv;
import com.qihoo.flexcloud.core.module.media.MediaSync;
import com.qihoo.flexcloud.module.sync.AutoSyncQueue;

class SyncTask implements Runnable {

    final AutoSyncLoop loop;

    SyncTask(AutoSyncLoop loop) {
        this.loop = loop;
    }

    @Override
    public void run() {
        if (!BatteryMonitor.getInstance().isLowBattery()) {
            AutoSyncQueue mQueue = FlexCloudManager.getInstance().getSyncModule();
            mQueue.enqueue(1);
            mQueue.enqueue(3);
            mQueue.enqueue(4);
            mQueue.enqueue(5);
            MediaSync.syncOnChange(CoreEnv.appContext, false);
        }
    }
}
