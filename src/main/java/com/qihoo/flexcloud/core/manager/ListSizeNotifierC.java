/*
 * Runnable that sends the size of the stored list to a ProgressCallback, or 0 if the list is null.
 * The callback has no null check, so it must be non-null.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.ProgressCallback;

import java.util.ArrayList;

class ListSizeNotifierC implements Runnable {
    final MediaSyncManager owner;
    final ProgressCallback callback;
    final ArrayList items;

    ListSizeNotifierC(MediaSyncManager manager, ProgressCallback cb, ArrayList list) {
        owner = manager;
        callback = cb;
        items = list;
    }

    @Override
    public void run() {
        callback.onProgress(items != null ? items.size() : 0);
    }
}
