/*
 * Runnable that forwards one string to a PathListener's onPathChanged when run. run performs no
 * null check on the listener.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.photo.PathListener;

class PhotoStringNotifierC implements Runnable {
    final MediaSyncManager owner;
    final PathListener callback;
    final String text;

    PhotoStringNotifierC(MediaSyncManager manager, PathListener cb, String s) {
        owner = manager;
        callback = cb;
        text = s;
    }

    @Override
    public void run() {
        callback.onPathChanged(text);
    }
}
