/*
 * Runnable that signals failure to a PathListener as error -1 with a null message; run assumes the
 * listener is non-null.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.photo.PathListener;

class PhotoFailNotifierE implements Runnable {
    final MediaSyncManager owner;
    final PathListener callback;

    PhotoFailNotifierE(MediaSyncManager manager, PathListener cb) {
        owner = manager;
        callback = cb;
    }

    @Override
    public void run() {
        callback.onError(-1, null);
    }
}
