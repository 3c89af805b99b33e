/*
 * Stores process-wide settings in static fields and fills them once through init: the application
 * context, device and package details copied into AppInfo, and a storage directory that is
 * normalized and created on disk. isInitialized reports whether init has run to its end.
 */
package com.qihoo.flexcloud.core.init;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.config.AppConfig;
import com.qihoo.flexcloud.core.config.AppInfo;
import com.qihoo.flexcloud.core.util.DeviceInfo;

import java.io.File;

public class CoreEnv {
	/**
	 * app's context
	 */
	public static Context appContext;
	public static String appKey;
	public static String appVersion;
	public static Class<?> serviceClass;
	public static String storageDir;
	private static boolean initialized = false;

	public static void init(Context context, String home) {
		AppLog.check(context instanceof Application,
				"context must instanceof Application");
		// init app's context
		appContext = context;
		// init package info;
		initPackageInfo();
		storageDir = home;
		// Strips one trailing separator, so "/data/app/" becomes "/data/app"; a null home fails
		// here with NullPointerException.
		if (storageDir.endsWith(File.separator)) {
			storageDir = storageDir.substring(0, storageDir.length() - 1);
		}
		File dir = new File(storageDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		initialized = true;
	}

	private static void initPackageInfo() {
		AppInfo.packageName = appContext.getPackageName();
		AppInfo.deviceId = AppConfig.getDeviceId(appContext);
		AppInfo.defaultId = AppConfig.getDefaultId();
		AppInfo.uid = DeviceInfo.getUid(appContext);
		AppInfo.deviceId = DeviceInfo.getDeviceId2(appContext);
		AppInfo.imei = DeviceInfo.getImei2(appContext);

		if (Build.VERSION.SDK_INT < 14) {
			AppInfo.compatFlag = "0";
		}
	}

	public static boolean isInitialized() {
		return initialized;
	}
}
