/*
 * Runnable that reports a managed runtime exception to a map result callback, using the code and
 * message ErrorUtils derives from it when run.
 */
package com.qihoo.flexcloud.core.module.light;

import com.qihoo.flexcloud.core.util.ManagedRuntimeException;
import com.qihoo.flexcloud.module.ErrorUtils;
import com.qihoo.flexcloud.module.MapResultCallback;

class ManagedErrorNotifier implements Runnable {

    final Light light;

    final MapResultCallback callback;

    final ManagedRuntimeException exception;

    ManagedErrorNotifier(final Light light1, final MapResultCallback callback1,
                    final ManagedRuntimeException exception1) {
        this.light = light1;
        this.callback = callback1;
        this.exception = exception1;
    }

    @Override
    public void run() {
        this.callback.onError(ErrorUtils.getErrorCode(this.exception),
                ErrorUtils.getErrorMessage(this.exception));
    }
}
