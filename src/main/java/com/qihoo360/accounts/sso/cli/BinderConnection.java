/*
 * Forwards service connection events to the client's main-looper handler, as message 11 carrying
 * the binder and message 12 without it, so SsoClient handles binding changes on that handler's
 * thread.
 */
package com.qihoo360.accounts.sso.cli;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class BinderConnection implements ServiceConnection {

    final SsoClient client;

    BinderConnection(SsoClient client) {
        this.client = client;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        client.clientHandler.obtainMessage(11, binder).sendToTarget();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        client.clientHandler.obtainMessage(12).sendToTarget();
    }
}
