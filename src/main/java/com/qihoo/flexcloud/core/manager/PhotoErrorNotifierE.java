/*
 * Runnable that reports a ManagedRuntimeException to a PathListener as the code and message
 * ErrorUtils derives from it, once posted to run. The listener must be non-null because run calls
 * it directly.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.core.util.ManagedRuntimeException;
import com.qihoo.flexcloud.module.ErrorUtils;
import com.qihoo.flexcloud.module.photo.PathListener;

class PhotoErrorNotifierE implements Runnable {
    final MediaSyncManager owner;
    final PathListener callback;
    final ManagedRuntimeException error;

    PhotoErrorNotifierE(MediaSyncManager manager, PathListener cb, ManagedRuntimeException e) {
        owner = manager;
        callback = cb;
        error = e;
    }

    @Override
    public void run() {
        callback.onError(ErrorUtils.getErrorCode(error), ErrorUtils.getErrorMessage(error));
    }
}
