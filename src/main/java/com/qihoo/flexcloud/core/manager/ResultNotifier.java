/*
 * Runnable that unpacks an AlbumPage into its nodes, nextKey and hasNext fields and passes them to
 * an AlbumListListener's onAlbumsLoaded. A null listener is skipped, but the page must be
 * non-null.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.core.net.CloudApi.AlbumApi.AlbumPage;
import com.qihoo.flexcloud.module.photo.AlbumListListener;

class ResultNotifier implements Runnable {
    final MediaSyncManager owner;
    final AlbumListListener callback;
    final AlbumPage triple;

    ResultNotifier(MediaSyncManager manager, AlbumListListener cb, AlbumPage page) {
        owner = manager;
        callback = cb;
        triple = page;
    }

    @Override
    public void run() {
        if (callback != null) {
            callback.onAlbumsLoaded(triple.nodes, triple.nextKey, triple.hasNext);
        }
    }
}
