/*
 * Runnable that delivers a fixed integer to a ProgressCallback's onProgress when posted to run;
 * the callback is called unchecked, so it must be non-null.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.ProgressCallback;

class CallbackIntNotifier implements Runnable {
    final ContactManager controller;
    final ProgressCallback callback;
    final int code;

    CallbackIntNotifier(ContactManager manager, ProgressCallback cb, int i) {
        controller = manager;
        callback = cb;
        code = i;
    }

    @Override
    public void run() {
        callback.onProgress(code);
    }
}
