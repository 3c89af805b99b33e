/*
 * Runnable that passes a fixed int code to ProgressCallback.onProgress when run; the
 * ContactManager owner is only stored alongside the callback.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.ProgressCallback;

class IntDispatchTask implements Runnable {
    final ContactManager owner;
    final ProgressCallback callback;
    final int code;

    IntDispatchTask(ContactManager owner, ProgressCallback callback, int code) {
        this.owner = owner;
        this.callback = callback;
        this.code = code;
    }

    @Override
    public void run() {
        callback.onProgress(code);
    }
}
