/*
 * Runnable that hands a PathListener's onError the error code and message ErrorUtils extracts from
 * a ManagedRuntimeException. Since run does not check the listener for null, it must be supplied.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.core.util.ManagedRuntimeException;
import com.qihoo.flexcloud.module.ErrorUtils;
import com.qihoo.flexcloud.module.photo.PathListener;

class PhotoErrorNotifierC implements Runnable {
    final MediaSyncManager owner;
    final PathListener callback;
    final ManagedRuntimeException error;

    PhotoErrorNotifierC(MediaSyncManager manager, PathListener cb, ManagedRuntimeException e) {
        owner = manager;
        callback = cb;
        error = e;
    }

    @Override
    public void run() {
        callback.onError(ErrorUtils.getErrorCode(error), ErrorUtils.getErrorMessage(error));
    }
}
