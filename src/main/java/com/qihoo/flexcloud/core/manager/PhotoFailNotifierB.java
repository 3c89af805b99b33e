/*
 * Runnable that reports a generic failure to a StringMapListener as code -1 with a null message;
 * the listener must be non-null.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.photo.StringMapListener;

class PhotoFailNotifierB implements Runnable {
    final MediaSyncManager owner;
    final StringMapListener callback;

    PhotoFailNotifierB(MediaSyncManager manager, StringMapListener cb) {
        owner = manager;
        callback = cb;
    }

    @Override
    public void run() {
        callback.onError(-1, null);
    }
}
