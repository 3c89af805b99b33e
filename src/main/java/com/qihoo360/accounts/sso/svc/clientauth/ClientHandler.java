package com.qihoo360.accounts.sso.svc.clientauth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Asks the server, on the main thread, whether a newly registered client app may use the service. */
class ClientHandler extends Handler {
    private final SsoServiceImpl impl;

    ClientHandler(SsoServiceImpl impl) {
        // Tied to the main looper, so authorizeClient always runs on the main thread, whichever
        // thread posts.
        super(Looper.getMainLooper());
        this.impl = impl;
    }

    @Override
    public void handleMessage(Message msg) {
        // Only what == 1 is handled; obj must be a String.
        if (msg.what == 1) {
            impl.authorizeClient((String) msg.obj);
        }
    }
}
