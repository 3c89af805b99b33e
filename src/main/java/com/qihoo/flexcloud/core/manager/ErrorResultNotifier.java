/*
 * Runnable that turns a ManagedRuntimeException into an error code and message through ErrorUtils
 * and passes both to an AlbumListListener's onError. Nothing happens when the listener is null, so
 * callers may pass none.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.core.util.ManagedRuntimeException;
import com.qihoo.flexcloud.module.ErrorUtils;
import com.qihoo.flexcloud.module.photo.AlbumListListener;

class ErrorResultNotifier implements Runnable {
    final MediaSyncManager owner;
    final AlbumListListener callback;
    final ManagedRuntimeException error;

    ErrorResultNotifier(MediaSyncManager manager, AlbumListListener cb, ManagedRuntimeException e) {
        owner = manager;
        callback = cb;
        error = e;
    }

    @Override
    public void run() {
        if (callback != null) {
            callback.onError(ErrorUtils.getErrorCode(error), ErrorUtils.getErrorMessage(error));
        }
    }
}
