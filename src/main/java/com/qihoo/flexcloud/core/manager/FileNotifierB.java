/*
 * Runnable that forwards one FileInfo to a TransferStatusListener's onStatus when posted to run.
 * When the listener is null, run returns without doing anything.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.transfer.FileInfo;
import com.qihoo.flexcloud.module.transfer.TransferStatusListener;

class FileNotifierB implements Runnable {
    final MediaSyncManager owner;
    final TransferStatusListener callback;
    final FileInfo file;

    FileNotifierB(MediaSyncManager manager, TransferStatusListener cb, FileInfo f) {
        owner = manager;
        callback = cb;
        file = f;
    }

    @Override
    public void run() {
        if (callback != null) {
            callback.onStatus(file);
        }
    }
}
