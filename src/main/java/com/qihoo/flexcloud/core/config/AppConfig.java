package com.qihoo.flexcloud.core.config;

import android.content.Context;

import com.qihoo.flexcloud.core.util.DeviceInfo;

/**
 * Fixed client settings sent with every request. signKey is the app key of "psign"; its value is
 * not part of this code base, so it is empty unless the app sets it.
 */
public class AppConfig {
	public static String devType = "android";
	public static String signKey = "";

	public static String getDeviceId(Context context) {
		return DeviceInfo.getDeviceId2(context);
	}

	public static String getDefaultId() {
		// The same constant on every device, so it cannot tell devices apart.
		return "ACME_DEFAULT_IMEI";
	}
}
