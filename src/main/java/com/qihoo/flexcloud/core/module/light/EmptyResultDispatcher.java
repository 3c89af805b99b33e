/*
 * Runnable that reports an error with code -1 and no message to a paged message listener when run.
 */
package com.qihoo.flexcloud.core.module.light;

import com.qihoo.flexcloud.module.light.MessagePageListener;

class EmptyResultDispatcher implements Runnable {

        final Light light;

        final MessagePageListener callback;

        EmptyResultDispatcher(final Light light1, final MessagePageListener callback1) {
            this.light = light1;
            this.callback = callback1;
        }

        @Override
        public void run() {
            this.callback.onError(-1, null);
        }
    }
