/*
 * Derives device identifiers from Android system services and hashes them with DigestUtils.digest
 * before returning them. getDeviceId2 caches its result in the shared static AppInfo.deviceId2.
 * getImei2 caches its result in preferences reached through GlobalManager, so a non-empty value is
 * computed once and then reused. getImei2 combines the telephony id, the Android id and the system
 * serial number. Each helper falls back to a fixed or empty value when its source fails, so a hash
 * is still produced.
 */
package com.qihoo.flexcloud.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.config.AppInfo;
import com.qihoo.flexcloud.core.crypto.DigestUtils;
import com.qihoo.flexcloud.core.manager.GlobalManager;

import java.lang.reflect.Method;

public class DeviceInfo {

	/**
	 * Returns 0 when the package lookup throws NameNotFoundException.
	 */
	public static int getUid(Context context) {
		int uid = 0;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			uid = info.uid;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return uid;
	}
	
	public static String getDeviceId2(Context context) {
		// An empty cached value counts as missing, so a device with no id is queried again on
		// every call.
		if (AppInfo.deviceId2 == null || "".equals(AppInfo.deviceId2)) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String device_id = "";
			
			try {
				// A SecurityException is swallowed and device_id stays empty, so the Wi-Fi MAC
				// address is tried next.
				device_id = tm.getDeviceId();
			} catch (SecurityException se) {
				
			}
			
			if (TextUtils.isEmpty(device_id)) {
				WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
		        if (wifiInfo != null) device_id = wifiInfo.getMacAddress();
			}
			
			// With neither source available, the cache is set to the empty string rather than to a
			// hash.
			if (TextUtils.isEmpty(device_id)) {
				AppInfo.deviceId2 = "";
			} else {
				AppInfo.deviceId2 = DigestUtils.digest(device_id);
			}
		}
	
		return AppInfo.deviceId2;
	}

	public static String getImei2(Context context) {
		final String PREF_IMEI2_KEY = "imei2";
		// A stored non-empty value is returned as is, so the sources below are read only until one
		// value has been saved.
		String imei2 = getPref(context, PREF_IMEI2_KEY, "");
		
		if (TextUtils.isEmpty(imei2)) {
			String imei = getImei(context);
			String androidId = getAndroidId(context);
			String serialNum = getSerialNumber();
			
			// In Java string concatenation a null part becomes the text "null", so a missing
			// Android id still yields a hash.
			imei2 = DigestUtils.digest(imei + androidId + serialNum);
			AppLog.debug("getIMEI2", "imei = " + imei + ", androidId = " + androidId + ", serialNo = " + serialNum + ", sImei2 = " + imei2);
			putPref(context, PREF_IMEI2_KEY, imei2);
		}
		
		return imei2;
	}
	
	private static String getImei(Context context) {
		final String PREF_IMEI_KEY = "imei";
		
		try {
			String imei = getPref(context, PREF_IMEI_KEY, "");
			// The telephony id is stored Base64-encoded and decoded here; flag 0 is
			// Base64.DEFAULT.
			if (!TextUtils.isEmpty(imei)) return new String(Base64.decode(imei, 0));
			
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
			
			if (!TextUtils.isEmpty(imei)) {
				putPref(context, PREF_IMEI_KEY, Base64.encodeToString(imei.getBytes(), 0));
				return imei;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reached when the id is empty or any step throws, so callers always get a non-empty
		// string.
		return "ACME_DEFAULT_IMEI";
	}
	
	private static String getAndroidId(Context context) {
		String androidId = "";
		try {
			androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	
		return androidId;
	}
	
	private static String getSerialNumber() {
		String serialNum = "";
	    try {
	        // SystemProperties is not public API, so it is looked up by reflection; on any failure
	        // the serial stays empty.
	        Class<?> c = Class.forName("android.os.SystemProperties");
	        Method get = c.getMethod("get", String.class);
	        serialNum = (String) get.invoke(c, "ro.serialno");
	    } catch (Exception ignored) {
	    }
	    
	    return serialNum;
	}
	
	private static String getPref(Context context, String key, String defValue) {
		return GlobalManager.getInstance().appState.preferences.getString(key, defValue);
	}
	
	private static void putPref(Context context, String key, String value) {
		// commit writes the change before returning.
		GlobalManager.getInstance().appState.preferences.edit().putString(key, value).commit();
	}
	
}
