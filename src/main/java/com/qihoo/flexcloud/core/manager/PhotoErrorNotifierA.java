/*
 * Runnable that converts a ManagedRuntimeException into a code and message through ErrorUtils and
 * passes them to a PathListener's onError. The listener is called without a null check, so it must
 * be set.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.core.util.ManagedRuntimeException;
import com.qihoo.flexcloud.module.ErrorUtils;
import com.qihoo.flexcloud.module.photo.PathListener;

class PhotoErrorNotifierA implements Runnable {
    final MediaSyncManager owner;
    final PathListener callback;
    final ManagedRuntimeException error;

    PhotoErrorNotifierA(MediaSyncManager manager, PathListener cb, ManagedRuntimeException e) {
        owner = manager;
        callback = cb;
        error = e;
    }

    @Override
    public void run() {
        callback.onError(ErrorUtils.getErrorCode(error), ErrorUtils.getErrorMessage(error));
    }
}
