/*
 * Runnable that holds a progress value captured at construction and passes it to the callback's
 * onProgress when run.
 */
package com.qihoo.flexcloud.core.module.light;

import com.qihoo.flexcloud.module.ProgressCallback;

class IntDispatcher implements Runnable {

        final Light light;

        final ProgressCallback callback;

        final int progress;

        IntDispatcher(final Light light1, final ProgressCallback callback1, final int progress1) {
            this.light = light1;
            this.callback = callback1;
            this.progress = progress1;
        }

        @Override
        public void run() {
            this.callback.onProgress(this.progress);
        }
    }
