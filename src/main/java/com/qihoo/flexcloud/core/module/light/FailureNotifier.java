/*
 * Runnable that reports code -1 with no message to a list result callback when run.
 */
package com.qihoo.flexcloud.core.module.light;

import com.qihoo.flexcloud.module.ListResultCallback;

class FailureNotifier implements Runnable {

    final Light light;

    final ListResultCallback callback;

    FailureNotifier(final Light light1, final ListResultCallback callback1) {
        this.light = light1;
        this.callback = callback1;
    }

    @Override
    public void run() {
        this.callback.onError(-1, null);
    }
}
