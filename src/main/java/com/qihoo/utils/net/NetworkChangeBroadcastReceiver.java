/*
 * Keeps one static receiver for the connectivity broadcast; register and unregister add and remove
 * it under the class lock, and each matching broadcast hands the active network info to
 * NetworkMonitor2.
 */
package com.qihoo.utils.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Hands connectivity changes on to {@link NetworkMonitor2}.
 */
public class NetworkChangeBroadcastReceiver extends BroadcastReceiver {

    private static NetworkChangeBroadcastReceiver receiver;

    public static synchronized void register(Context context) {
        receiver = new NetworkChangeBroadcastReceiver();
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static synchronized void unregister(Context context) {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            // Clearing the field makes a second unregister do nothing.
            receiver = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // getActiveNetworkInfo returns null without a connection, and that null is passed on as
        // is.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkMonitor2.getInstance().handleNetworkChange(cm.getActiveNetworkInfo());
        }
    }
}
