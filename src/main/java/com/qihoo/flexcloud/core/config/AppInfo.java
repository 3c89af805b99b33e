package com.qihoo.flexcloud.core.config;

import android.os.Build;

/**
 * Device and app values filled by CoreEnv.init and read by requests and logs.
 */
public class AppInfo {
	/**
	 * Unset until filled; read earlier, these are null, 0 or false.
	 */
	public static String packageName;
	public static String deviceId;
	public static String deviceId2;
	public static String defaultId;
	/**
	 * Build.MODEL is read when the class loads; deviceName may be replaced later, model keeps it.
	 */
	public static String deviceName = Build.MODEL;
	public static String model = Build.MODEL;
	public static String imei;
	public static String m2;
	public static int uid;
	public static String compatFlag;
	/** "1" turns on block encryption. */
	public static String encryptType = "0";
	public static String logFileName = "flexcloud.log";
	public static boolean roaming;
	public static boolean dataAllowed;
}
