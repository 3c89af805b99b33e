/*
 * Runnable that reports a managed runtime exception to a progress callback as the code and message
 * ErrorUtils derives from it.
 */
package com.qihoo.flexcloud.core.module.light;

import com.qihoo.flexcloud.core.util.ManagedRuntimeException;
import com.qihoo.flexcloud.module.ErrorUtils;
import com.qihoo.flexcloud.module.ProgressCallback;

class SyncErrorNotifier implements Runnable {

        final Light light;

        final ProgressCallback callback;

        final ManagedRuntimeException exception;

        SyncErrorNotifier(final Light light1, final ProgressCallback callback1,
                          final ManagedRuntimeException exception1) {
            this.light = light1;
            this.callback = callback1;
            this.exception = exception1;
        }

        @Override
        public void run() {
            // Both values are derived when run, on whatever thread executes this runnable.
            this.callback.onError(ErrorUtils.getErrorCode(this.exception),
                    ErrorUtils.getErrorMessage(this.exception));
        }
    }
