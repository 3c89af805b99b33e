/*
 * Runnable that converts a ManagedRuntimeException into a code and message through ErrorUtils and
 * passes them to a StringMapListener's onError. The listener is called without a null check, so it
 * must be non-null.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.core.util.ManagedRuntimeException;
import com.qihoo.flexcloud.module.ErrorUtils;
import com.qihoo.flexcloud.module.photo.StringMapListener;

class PhotoErrorNotifierB implements Runnable {
    final MediaSyncManager owner;
    final StringMapListener callback;
    final ManagedRuntimeException error;

    PhotoErrorNotifierB(MediaSyncManager manager, StringMapListener cb, ManagedRuntimeException e) {
        owner = manager;
        callback = cb;
        error = e;
    }

    @Override
    public void run() {
        callback.onError(ErrorUtils.getErrorCode(error), ErrorUtils.getErrorMessage(error));
    }
}
