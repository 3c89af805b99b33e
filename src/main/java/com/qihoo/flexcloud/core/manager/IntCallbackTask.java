/*
 * Runnable that delivers one stored int to a ProgressCallback through onProgress when run, so the
 * call can be posted to run elsewhere.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.ProgressCallback;

class IntCallbackTask implements Runnable {
    final AppManager owner;
    final ProgressCallback callback;
    final int code;

    IntCallbackTask(AppManager owner, ProgressCallback callback, int code) {
        this.owner = owner;
        this.callback = callback;
        this.code = code;
    }

    @Override
    public void run() {
        callback.onProgress(code);
    }
}
