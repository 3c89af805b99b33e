/*
 * Runnable that hands a StringMapListener's onError the error code and message ErrorUtils extracts
 * from a ManagedRuntimeException. Since run does not check the listener for null, a listener must
 * be supplied.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.core.util.ManagedRuntimeException;
import com.qihoo.flexcloud.module.ErrorUtils;
import com.qihoo.flexcloud.module.photo.StringMapListener;

class PhotoErrorNotifierD implements Runnable {
    final MediaSyncManager owner;
    final StringMapListener callback;
    final ManagedRuntimeException error;

    PhotoErrorNotifierD(MediaSyncManager manager, StringMapListener cb, ManagedRuntimeException e) {
        owner = manager;
        callback = cb;
        error = e;
    }

    @Override
    public void run() {
        callback.onError(ErrorUtils.getErrorCode(error), ErrorUtils.getErrorMessage(error));
    }
}
