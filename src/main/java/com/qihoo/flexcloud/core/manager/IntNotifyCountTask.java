/*
 * Runnable that passes the stored code to ProgressCallback.onProgress and then adds the same code
 * to the owner's counters.notifier, in that order, each time it runs.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.ProgressCallback;

class IntNotifyCountTask implements Runnable {
    final AppManager owner;
    final ProgressCallback callback;
    final int code;

    IntNotifyCountTask(AppManager owner, ProgressCallback callback, int code) {
        this.owner = owner;
        this.callback = callback;
        this.code = code;
    }

    @Override
    public void run() {
        callback.onProgress(code);
        owner.counters.notifier.addCount(code);
    }
}
