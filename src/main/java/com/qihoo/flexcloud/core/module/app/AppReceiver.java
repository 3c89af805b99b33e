/*
 * Acts on a broadcast only while the user is logged in: passes the scheme-specific part of the
 * intent's data URI to the cleaner's restore-status tracking, then starts a backup when the server
 * is ready and either the device is on Wi-Fi or no uploads are pending.
 */
package com.qihoo.flexcloud.core.module.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.qihoo.flexcloud.core.manager.GlobalManager;
import com.qihoo.flexcloud.core.manager.util.NetworkMonitor;

public class AppReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(GlobalManager.getInstance().isLoggedIn()){
            String action = intent.getData().getSchemeSpecificPart();
            if (!TextUtils.isEmpty(action)){
                GlobalManager.getInstance().getCleaner().notifyRestoreStatus(action);
            }
            if ((NetworkMonitor.isWifi(context) || !GlobalManager.getInstance().getCleaner().hasPendingUploads())
                    && GlobalManager.getInstance().getCleaner().isServerReady()) {
                GlobalManager.getInstance().getCleaner().startBackup();
            }
        }
    }
}
