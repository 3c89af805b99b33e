/*
 * Runnable that forwards a stored code and message unchanged to ErrorCallback.onError when run, so
 * an AppManager error report can be queued and delivered later.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.ErrorCallback;

class StatusNotifyTask implements Runnable {
    final AppManager owner;
    final ErrorCallback callback;
    final int code;
    final String message;

    StatusNotifyTask(AppManager owner, ErrorCallback callback, int code, String message) {
        this.owner = owner;
        this.callback = callback;
        this.code = code;
        this.message = message;
    }

    @Override
    public void run() {
        callback.onError(code, message);
    }
}
