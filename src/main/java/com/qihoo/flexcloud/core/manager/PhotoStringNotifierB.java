/*
 * Runnable that delivers the stored string to a PathListener's onPathChanged once posted to run;
 * the listener must be non-null.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.photo.PathListener;

class PhotoStringNotifierB implements Runnable {
    final MediaSyncManager owner;
    final PathListener callback;
    final String text;

    PhotoStringNotifierB(MediaSyncManager manager, PathListener cb, String s) {
        owner = manager;
        callback = cb;
        text = s;
    }

    @Override
    public void run() {
        callback.onPathChanged(text);
    }
}
