/*
 * Runnable that reports any Exception to a ProgressCallback's onError, using the code and message
 * ErrorUtils derives from it. The callback is called without a null check.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.ErrorUtils;
import com.qihoo.flexcloud.module.ProgressCallback;

class ExceptionNotifier implements Runnable {
    final MediaSyncManager owner;
    final ProgressCallback callback;
    final Exception error;

    ExceptionNotifier(MediaSyncManager manager, ProgressCallback cb, Exception e) {
        owner = manager;
        callback = cb;
        error = e;
    }

    @Override
    public void run() {
        callback.onError(ErrorUtils.getErrorCode(error), ErrorUtils.getErrorMessage(error));
    }
}
