/*
 * Runnable that signals failure to a StringMapListener as error -1 with a null message; run
 * assumes the listener is non-null.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.photo.StringMapListener;

class PhotoFailNotifierF implements Runnable {
    final MediaSyncManager owner;
    final StringMapListener callback;

    PhotoFailNotifierF(MediaSyncManager manager, StringMapListener cb) {
        owner = manager;
        callback = cb;
    }

    @Override
    public void run() {
        callback.onError(-1, null);
    }
}
