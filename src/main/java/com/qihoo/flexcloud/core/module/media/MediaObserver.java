/*
 * Reacts to a media change event by starting a backup pass through MediaSync.syncOnChange, but
 * only after the login, upload-switch and network checks all pass.
 */
package com.qihoo.flexcloud.core.module.media;

import android.content.Context;

import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.manager.GlobalManager;
import com.qihoo.flexcloud.core.manager.util.NetworkMonitor;
import com.qihoo.flexcloud.core.module.autosync.ActionObserver;

public class MediaObserver extends ActionObserver {

	public MediaObserver(Context context) {
		super(context, "MediaObserver");
		this.context = context;
	}

	@Override
	protected void runSync() {
		if(!GlobalManager.getInstance().isLoggedIn()) {
			AppLog.debug("MediaObserver", "Not active user logged in, giving up auto backup");
			return;
		}
		
		if (!GlobalManager.getInstance().getBlockSync().isUploading()) {
			AppLog.debug("MediaObserver", "Has active user, but user does not turn on auto sync");
			return;
		}

		// Returns when off Wi-Fi and canSync is true; off Wi-Fi with canSync false still goes on,
		// which matches the network rule inside syncOnChange.
		if (!NetworkMonitor.isWifi(context)
				&& GlobalManager.getInstance().getBlockSync().canSync()) {
			AppLog.debug("MediaObserver", "Not wifi network, do not backup");
			return;
		}
		
		AppLog.debug("MediaObserver", "Received media change event, trying to start backup");
		// The toast flag is false, so this path never broadcasts a network error.
		MediaSync.syncOnChange(context, false);
	}
}
