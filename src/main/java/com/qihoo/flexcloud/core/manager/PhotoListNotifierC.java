/*
 * Runnable that delivers a photo list to a PhotoListListener when run, always pairing it with an
 * empty string and false. The listener must be non-null.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.photo.PhotoListListener;

import java.util.ArrayList;

class PhotoListNotifierC implements Runnable {
    final MediaSyncManager owner;
    final PhotoListListener callback;
    final ArrayList items;

    PhotoListNotifierC(MediaSyncManager manager, PhotoListListener cb, ArrayList list) {
        owner = manager;
        callback = cb;
        items = list;
    }

    @Override
    public void run() {
        callback.onPhotosLoaded(items, "", false);
    }
}
