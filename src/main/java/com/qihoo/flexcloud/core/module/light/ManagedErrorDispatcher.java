/*
 * Runnable that turns a managed runtime exception into an error code and message through
 * ErrorUtils and passes both to a paged message listener's onError when run.
 */
package com.qihoo.flexcloud.core.module.light;

import com.qihoo.flexcloud.core.util.ManagedRuntimeException;
import com.qihoo.flexcloud.module.ErrorUtils;
import com.qihoo.flexcloud.module.light.MessagePageListener;

class ManagedErrorDispatcher implements Runnable {

        final Light light;

        final MessagePageListener callback;

        final ManagedRuntimeException exception;

        ManagedErrorDispatcher(final Light light1, final MessagePageListener callback1,
                               final ManagedRuntimeException exception1) {
            this.light = light1;
            this.callback = callback1;
            this.exception = exception1;
        }

        @Override
        public void run() {
            // Both values are derived from the same exception when run, not at construction.
            this.callback.onError(ErrorUtils.getErrorCode(this.exception),
                    ErrorUtils.getErrorMessage(this.exception));
        }
    }
