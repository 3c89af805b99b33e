/*
 * Runnable that calls CompleteCallback.onComplete once per run; the AppManager owner is kept
 * alongside the callback.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.CompleteCallback;

class VoidNotifyTask implements Runnable {
    final AppManager owner;
    final CompleteCallback callback;

    VoidNotifyTask(AppManager owner, CompleteCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onComplete();
    }
}
