/*
 * Runnable that passes a ManagedRuntimeException to a ListResultCallback as the error code and
 * message that ErrorUtils extracts from it.
 */
package com.qihoo.flexcloud.core.module.light;

import com.qihoo.flexcloud.core.util.ManagedRuntimeException;
import com.qihoo.flexcloud.module.ErrorUtils;
import com.qihoo.flexcloud.module.ListResultCallback;

class ErrorNotifyTask implements Runnable {

    final Light light;
    final ListResultCallback callback;
    final ManagedRuntimeException error;

    ErrorNotifyTask(Light light,ListResultCallback callback, ManagedRuntimeException exception) {
        this.light = light;
        this.callback = callback;
        this.error = exception;
    }

    @Override
    public void run() {
        // Code and message are read from the stored exception when the task runs, not when it is
        // built.
        this.callback.onError(ErrorUtils.getErrorCode(this.error), ErrorUtils.getErrorMessage(this.error));
    }

}
