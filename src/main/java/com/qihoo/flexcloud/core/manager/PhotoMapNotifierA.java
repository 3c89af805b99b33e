/*
 * Runnable that passes a stored Map to a StringMapListener's onMapLoaded, so a map result can be
 * posted to another thread; the listener must be non-null.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.photo.StringMapListener;

import java.util.Map;

class PhotoMapNotifierA implements Runnable {
    final MediaSyncManager owner;
    final StringMapListener callback;
    final Map values;

    PhotoMapNotifierA(MediaSyncManager manager, StringMapListener cb, Map map) {
        owner = manager;
        callback = cb;
        values = map;
    }

    @Override
    public void run() {
        callback.onMapLoaded(values);
    }
}
