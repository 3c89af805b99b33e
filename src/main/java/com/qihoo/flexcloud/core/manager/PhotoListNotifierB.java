/*
 * Runnable that passes a stored list to a PhotoListListener's onPhotosLoaded, always with an empty
 * string and false as the other two arguments; the listener is called unchecked.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.photo.PhotoListListener;

import java.util.ArrayList;

class PhotoListNotifierB implements Runnable {
    final MediaSyncManager owner;
    final PhotoListListener callback;
    final ArrayList items;

    PhotoListNotifierB(MediaSyncManager manager, PhotoListListener cb, ArrayList list) {
        owner = manager;
        callback = cb;
        items = list;
    }

    @Override
    public void run() {
        callback.onPhotosLoaded(items, "", false);
    }
}
