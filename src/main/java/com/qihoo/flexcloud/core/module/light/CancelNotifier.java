/*
 * Runnable that reports a failure to a progress callback with code -1 and no message when run.
 */
package com.qihoo.flexcloud.core.module.light;

import com.qihoo.flexcloud.module.ProgressCallback;

class CancelNotifier implements Runnable {

        final Light light;

        final ProgressCallback callback;

        CancelNotifier(final Light light1, final ProgressCallback callback1) {
            this.light = light1;
            this.callback = callback1;
        }

        @Override
        public void run() {
            this.callback.onError(-1, null);
        }
    }
