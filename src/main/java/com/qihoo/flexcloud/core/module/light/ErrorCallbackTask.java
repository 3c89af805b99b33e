/*
 * Runnable that, when run, reports a failure to a MapResultCallback by calling onError with code
 * -1 and no message.
 */
package com.qihoo.flexcloud.core.module.light;

import com.qihoo.flexcloud.module.MapResultCallback;

class ErrorCallbackTask implements Runnable {

    final Light light;
    final MapResultCallback callback;

    ErrorCallbackTask(Light light,MapResultCallback callback) {
        this.light = light;
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.onError(-1, null);
    }
};
