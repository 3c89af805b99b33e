/*
 * Runnable that calls a PathListener's onError with code -1 and no message when run; the listener
 * is called unchecked.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.photo.PathListener;

class PhotoFailNotifierC implements Runnable {
    final MediaSyncManager owner;
    final PathListener callback;

    PhotoFailNotifierC(MediaSyncManager manager, PathListener cb) {
        owner = manager;
        callback = cb;
    }

    @Override
    public void run() {
        callback.onError(-1, null);
    }
}
