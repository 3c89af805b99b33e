/*
 * Runnable that forwards an exception to a progress callback as error code 40 with the exception's
 * message. The exception must be non-null, or run throws NullPointerException.
 */
package com.qihoo.flexcloud.core.module.light;

import com.qihoo.flexcloud.module.ProgressCallback;

class ErrorDispatcher implements Runnable {

        final Light light;

        final ProgressCallback callback;

        final Exception exception;

        ErrorDispatcher(final Light light1, final ProgressCallback callback1,
                            final Exception exception1) {
            this.light = light1;
            this.callback = callback1;
            this.exception = exception1;
        }

        @Override
        public void run() {
            this.callback.onError(40, this.exception.getMessage());
        }
    }
