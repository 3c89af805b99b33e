/*
 * Runnable that reports a count through a ProgressCallback: the list's size when success is true,
 * otherwise 0. A null callback is skipped, but a successful run needs a non-null list.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.ProgressCallback;

import java.util.ArrayList;

class CountNotifier implements Runnable {
    final MediaSyncManager owner;
    final ProgressCallback callback;
    final boolean success;
    final ArrayList items;

    CountNotifier(MediaSyncManager manager, ProgressCallback cb, boolean ok, ArrayList list) {
        owner = manager;
        callback = cb;
        success = ok;
        items = list;
    }

    @Override
    public void run() {
        if (callback != null)
            callback.onProgress(success ? items.size() : 0);
    }
}
