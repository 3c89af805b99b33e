/*
 * Runnable that delivers the stored Map to a StringMapListener's onMapLoaded when run. The
 * listener is called without a null check.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.photo.StringMapListener;

import java.util.Map;

class PhotoMapNotifierB implements Runnable {
    final MediaSyncManager owner;
    final StringMapListener callback;
    final Map values;

    PhotoMapNotifierB(MediaSyncManager manager, StringMapListener cb, Map map) {
        owner = manager;
        callback = cb;
        values = map;
    }

    @Override
    public void run() {
        callback.onMapLoaded(values);
    }
}
