/*
 * Sync service built on AutoSyncService that logs its creation and destruction. On every start
 * command, after the base class has handled it, it starts a local photo query whose progress
 * LocalCountListener logs. The base class's return value is passed back unchanged.
 */
package com.qihoo.gallery.yunpan;

import android.content.Intent;

import com.qihoo.flexcloud.module.sync.AutoSyncService;
import com.qihoo.utils.Logger;

public class PhotoBackUpService extends AutoSyncService {
	@Override
	public void onCreate() {
		Logger.debug("PhotoBackUpService", "onCreate");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Logger.debug("PhotoBackUpService", "onDestroy");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int i = super.onStartCommand(intent, flags, startId);
		CloudPhotoManager.getInstance().queryPhotos(new LocalCountListener(this), false, false);
		return i;
	}
}
