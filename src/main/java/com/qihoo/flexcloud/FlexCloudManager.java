/*
 * Process-wide singleton that creates each cloud module lazily on first request and returns that
 * same object afterwards. Instance methods synchronize on the manager, and getInstance on the
 * class, so concurrent callers never create duplicates. initCore hands the context and path to
 * CoreEnv.init. getSyncModule builds its queue once from CoreEnv.appContext, so initCore is
 * expected to run before the first getSyncModule call.
 */
package com.qihoo.flexcloud;

import android.content.Context;

import com.qihoo.flexcloud.core.init.CoreEnv;
import com.qihoo.flexcloud.module.app.AppModule;
import com.qihoo.flexcloud.module.backup.BackupModule;
import com.qihoo.flexcloud.module.cloud.CloudModule;
import com.qihoo.flexcloud.module.contacts.ContactsModule;
import com.qihoo.flexcloud.module.sms.SmsLightModule;
import com.qihoo.flexcloud.module.photo.PhotoBackupModule;
import com.qihoo.flexcloud.module.sync.AutoSyncQueue;

public class FlexCloudManager {
	private static FlexCloudManager instance = null;
	private CloudModule	cloudModule;
	/**
	 * getPluginModule hands out this ContactsModule, and getFileModule hands out the
	 * SmsLightModule below.
	 */
	private ContactsModule		pluginModule;
	private PhotoBackupModule	photoModule;
	private SmsLightModule	fileModule;
	private BackupModule		backupModule;
	private AppModule		appModule;
	private AutoSyncQueue		syncModule;
	
	public static final synchronized FlexCloudManager getInstance() {
		if (instance == null) {
			instance	=	new FlexCloudManager();
		}
		return instance;
	}
	
	public final synchronized void initCore(Context context, String cloudPath) {
    	CoreEnv.init(context, cloudPath);
	}
	
	public final synchronized CloudModule getCloudModule() {
		if (cloudModule == null) {
			cloudModule	=	new CloudModule();
		}
		return cloudModule;
	}
	
	public final synchronized AutoSyncQueue getSyncModule() {
		if (syncModule == null) {
			// Built once; a later change to CoreEnv.appContext does not reach the existing queue.
			syncModule	=	new AutoSyncQueue(CoreEnv.appContext);
		}
		return syncModule;
	}
	
	public final synchronized ContactsModule getPluginModule() {
		if (pluginModule == null) {
			pluginModule	=	new ContactsModule();
		}
		return pluginModule;
	}
	
	public final synchronized PhotoBackupModule getPhotoModule() {
		if (photoModule == null) {
			photoModule	=	new PhotoBackupModule();
		}
		return photoModule;
	}
	
	public final synchronized SmsLightModule getFileModule() {
		if (fileModule == null) {
			fileModule	=	new SmsLightModule();
		}
		return fileModule;
	}
	
	public final synchronized BackupModule getBackupModule() {
		if (backupModule == null) {
			backupModule = new BackupModule();
		}
		return backupModule;
	}
	
	public final synchronized AppModule getAppModule() {
		if (appModule == null) {
			appModule = new AppModule();
		}
		return appModule;
	}

}
