/*
 * Runnable that hands a Map result to a StringMapListener's onMapLoaded once posted to run; run
 * assumes the listener is non-null.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.photo.StringMapListener;

import java.util.Map;

class PhotoMapNotifierC implements Runnable {
    final MediaSyncManager owner;
    final StringMapListener callback;
    final Map values;

    PhotoMapNotifierC(MediaSyncManager manager, StringMapListener cb, Map map) {
        owner = manager;
        callback = cb;
        values = map;
    }

    @Override
    public void run() {
        callback.onMapLoaded(values);
    }

}
