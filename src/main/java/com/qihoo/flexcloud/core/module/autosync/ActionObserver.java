/*
 * Debounces content-change events into one delayed sync. onChange drops the event when no user is
 * logged in or the battery is low. Otherwise it cancels any pending run and schedules a new one on
 * the main looper. Subclasses supply runSync, which ActionRunner calls when the delay expires.
 */
package com.qihoo.flexcloud.core.module.autosync;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.device.battery.BatteryMonitor;
import com.qihoo.flexcloud.core.manager.GlobalManager;

/**
 * 内容变化 同步 监控类
 */
public abstract class ActionObserver extends ContentObserver {
	protected long lastChangeTime = 0;
    protected Context context;
    private Handler handler;
    private String tag = "";

    private Runnable delayedSync = new ActionRunner(this);
	public ActionObserver(Context context, String tag) {
		// No handler is given, so onChange is called directly on the binder thread that delivers
		// the notification.
		super(null);
		this.context = context;
		handler = new Handler( Looper.getMainLooper() );
		this.tag = (TextUtils.isEmpty(tag) ? "ActionObserver" : tag);
	}
	
	@Override
	public void onChange(boolean selfChange) {
			AppLog.debug(tag, "Received content change event, internal=" 
				+ (System.currentTimeMillis() - lastChangeTime));
        if (!GlobalManager.getInstance().isLoggedIn()) {
			AppLog.debug(tag, "Not active user logged in, giving up sync");
            return;
        }
        
        if (BatteryMonitor.getInstance().isLowBattery()) {
			AppLog.debug(tag, "In low battery protect, giving up sync");
            return;
        }

        // Pending a sync action, delay engage some interval
        // to collect several inforamtion changes so that
        // we can combine the upcoming syncs into one
        handler.removeCallbacks(delayedSync);
        // The run is set for sixty seconds after the latest accepted change, so a burst of
        // changes, each under a minute apart, keeps pushing the single run back.
        handler.postDelayed(delayedSync, 1000 * 60);
        lastChangeTime = System.currentTimeMillis();	
		
	}
	
	protected abstract void runSync();
	
}
