/*
 * Decides whether an automatic contact sync should start by checking four conditions in order: a
 * user is logged in, auto sync is on, Wi-Fi is present when a local snapshot already exists, and
 * the change is not older than the last sync. Only when all four pass is a sync submitted.
 */
package com.qihoo.flexcloud.core.module.contact;

import android.content.Context;

import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.manager.GlobalManager;
import com.qihoo.flexcloud.core.manager.util.NetworkMonitor;
import com.qihoo.flexcloud.core.module.autosync.ActionObserver;

public class ContactObserver extends ActionObserver {

	public ContactObserver(Context ctx) {
		super(ctx, "ContactObserver");
	}

	@Override
	protected void runSync() {
        if (!GlobalManager.getInstance().isLoggedIn()) {
            AppLog.debug("ContactObserver", "Not active user logged in, giving up contact sync");
        } else if(!GlobalManager.getInstance().getIndexManager().isSyncEnabled()) {
            AppLog.debug("ContactObserver", "Has active user, but user does not turn on auto sync");
        } else if (GlobalManager.getInstance().getIndexManager().hasLocalSnapshot() && !NetworkMonitor.isWifi(context)) {
            AppLog.debug("ContactObserver", "Has active user, but not on wifi");
        } else if (lastChangeTime < GlobalManager.getInstance().getIndexManager().getLastSyncTime()) {
            AppLog.debug("ContactObserver", "lastChangeTime,<lastSuccessTime");
        } else {
            AppLog.debug("ContactObserver", "start do contact sync");
            GlobalManager.getInstance().getIndexManager().submitSyncContact();
        }
	}

}
