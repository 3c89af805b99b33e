/*
 * Runnable that reports the Light's no-permission code, with the description ErrorUtils gives for
 * it, to a message listener. The code is read when run, not at construction.
 */
package com.qihoo.flexcloud.core.module.light;

import com.qihoo.flexcloud.module.ErrorUtils;
import com.qihoo.flexcloud.module.light.MessageListener;

class ResultDispatcher implements Runnable {

    final Light light;

    final MessageListener callback;

    ResultDispatcher(final Light light1, final MessageListener callback1) {
        this.light = light1;
        this.callback = callback1;
    }

    @Override
    public void run() {
        int code = this.light.getNoPermissionCode();
        this.callback.onError(code, ErrorUtils.describeCode(code));
    }
}
