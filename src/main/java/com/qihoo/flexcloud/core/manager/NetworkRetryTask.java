/*
 * Delayed Runnable posted by NetworkChangeHandler that carries a change's context and network
 * policy; when run it starts a ConfigRefreshThread so re-detection and notification happen off the
 * main thread.
 */
package com.qihoo.flexcloud.core.manager;

import android.content.Context;

import com.qihoo.flexcloud.core.net.NetworkPolicy;

class NetworkRetryTask implements Runnable {
    final NetworkChangeHandler owner;
    final Context context;
    final NetworkPolicy result;

    NetworkRetryTask(NetworkChangeHandler owner, Context context, NetworkPolicy result) {
        this.owner = owner;
        this.context = context;
        this.result = result;
    }

    @Override
    public void run() {
        ConfigRefreshThread updateConfig = new ConfigRefreshThread(this);
        updateConfig.start();
    }
}
