/*
 * Observer for a content URI. After ActionObserver's debounce, runSync starts a Light backup only
 * when a user is logged in, backup is switched on, the device is on Wi-Fi and no run is in
 * progress. The URI picks both the log tag and the Light: call-log URIs use the sync module, and
 * any other URI uses the stats provider.
 */
package com.qihoo.flexcloud.core.module.light;

import android.content.Context;
import android.net.Uri;
import android.provider.CallLog;

import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.manager.GlobalManager;
import com.qihoo.flexcloud.core.manager.util.NetworkMonitor;
import com.qihoo.flexcloud.core.module.autosync.ActionObserver;

public class LightObserver extends ActionObserver implements SmsConstants {

    private String tag = "LightObserver";
    private Uri uri;

    public LightObserver(Context context, Uri uri) {
        super(context, tagForUri(uri));
        this.uri = uri;
        this.tag = tagForUri(uri);
    }

    @Override
    protected void runSync() {
        // Login is checked again because it can change during the sixty-second delay after
        // onChange.
        if (!GlobalManager.getInstance().isLoggedIn()) {
            AppLog.debug(tag, "Not active user logged in, giving up light sync");
            return;
        }

        Light light = lightForUri(uri);
        if (!light.isBackupOn()) {
            AppLog.debug(tag, "Has active user, but user does not turn on auto sync");
            return;
        }

        if (light.isBackupOn() && !NetworkMonitor.isWifi(context)) {
            AppLog.debug(tag, "Not wifi network, do not backup");
            return;
        }

        if (light.isRunning()) {
            AppLog.debug(tag, "Light recover is running...");
            return;
        }

        AppLog.debug(tag, "Received light change event, trying to start backup");
        light.startBackup();
    }

    private Light lightForUri(Uri uri) {
        if (uri == null) {
            AppLog.debug(tag, "LightObserver-onChange:Uri=null");
            return null;
        }

        // 获取短信、通话记录实例
        if (uri.toString().contains(CallLog.Calls.CONTENT_URI.toString())) {
            return (GlobalManager.getInstance().getSyncModule());
        }
        return (GlobalManager.getInstance().getStatsProvider());

    }

    private static String tagForUri(Uri uri) {
        if (uri == null)
            return "LightObserver";
        if (uri.toString().contains(CallLog.Calls.CONTENT_URI.toString()))
            return "CallLogObserver";
        return "SmsObserver";
    }
}
