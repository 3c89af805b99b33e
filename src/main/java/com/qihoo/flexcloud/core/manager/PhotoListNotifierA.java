/*
 * Runnable that hands a stored photo list to a PhotoListListener's onPhotosLoaded, with a fixed
 * empty string and false as the other two arguments. The listener must be non-null.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.photo.PhotoListListener;

import java.util.ArrayList;

class PhotoListNotifierA implements Runnable {
    final MediaSyncManager owner;
    final PhotoListListener callback;
    final ArrayList items;

    PhotoListNotifierA(MediaSyncManager manager, PhotoListListener cb, ArrayList list) {
        owner = manager;
        callback = cb;
        items = list;
    }

    @Override
    public void run() {
        callback.onPhotosLoaded(items, "", false);
    }
}
