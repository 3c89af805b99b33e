/*
 * Runnable that forwards one FileInfo to a TransferStatusListener's onStatus, so a status update
 * can be posted to another thread. A null listener makes run do nothing.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.transfer.FileInfo;
import com.qihoo.flexcloud.module.transfer.TransferStatusListener;

class FileNotifierA implements Runnable {
    final MediaSyncManager owner;
    final TransferStatusListener callback;
    final FileInfo file;

    FileNotifierA(MediaSyncManager manager, TransferStatusListener cb, FileInfo f) {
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
