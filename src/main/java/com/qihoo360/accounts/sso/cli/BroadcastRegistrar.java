/*
 * Registers a receiver for two broadcast actions as soon as it is constructed and turns each
 * broadcast into a call on the given progress listener. An accounts-updated broadcast becomes
 * onProgress with its reason and account extras. An operation-canceled broadcast becomes onTimeout
 * with its request number. A null listener makes both broadcasts no-ops.
 */
package com.qihoo360.accounts.sso.cli;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
     * 监听多帐号信息变化的广播
     */
public class BroadcastRegistrar {

    /**
     * 关注事件变化的广播接收器
     */
    private class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.qihoo360.accounts.action.ACCOUNTS_UPDATED".equals(action)) {
                // Reason and account hash fall back to 0 when the extras are absent;
                // ConnectionListener acts only on reasons 1, 2 and 3.
                int reason = intent.getIntExtra("reason", 0);
                int account = intent.getIntExtra("key_accounts_changed_account", 0);

                if (listener != null) {
                    listener.onProgress(reason, account);
                }
            } else if ("com.qihoo360.accounts.action.OPERATION_CANCELED".equals(action)) {
                // A missing request number is passed on as 0L.
                long request = intent.getLongExtra("request_sn", 0L);

                if (listener != null) {
                    listener.onTimeout(request);
                }
            }
        }
    }

    private final Context context;

    private final SsoProgressCallback listener;

    private final UpdateReceiver receiver;

    public BroadcastRegistrar(Context context, SsoProgressCallback listener) {
        this.context = context;
        this.listener = listener;
        this.receiver = new UpdateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.qihoo360.accounts.action.ACCOUNTS_UPDATED");
        filter.addAction("com.qihoo360.accounts.action.OPERATION_CANCELED");
        this.context.registerReceiver(receiver, filter);
    }
}
