/*
 * Runnable that reports a generic failure to a ProgressCallback as error code -1 with a null
 * message; the callback must be non-null.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.ProgressCallback;

class FailNotifier implements Runnable {
    final MediaSyncManager owner;
    final ProgressCallback callback;

    FailNotifier(MediaSyncManager manager, ProgressCallback cb) {
        owner = manager;
        callback = cb;
    }

    @Override
    public void run() {
        callback.onError(-1, null);
    }
}
