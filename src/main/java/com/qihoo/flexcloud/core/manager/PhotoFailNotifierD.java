/*
 * Runnable that calls a StringMapListener's onError with code -1 and no message when run; the
 * listener is called unchecked.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.photo.StringMapListener;

class PhotoFailNotifierD implements Runnable {
    final MediaSyncManager owner;
    final StringMapListener callback;

    PhotoFailNotifierD(MediaSyncManager manager, StringMapListener cb) {
        owner = manager;
        callback = cb;
    }

    @Override
    public void run() {
        callback.onError(-1, null);
    }
}
