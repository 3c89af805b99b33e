/*
 * Static helpers that read and write boolean and string values in the "Gallery_pref" preference
 * file through PreferenceUtils, always with the application context.
 */
package com.qihoo.gallery.prefs;

import android.content.Context;

import com.qihoo.utils.AppContext;
import com.qihoo.utils.PreferenceUtils;

public class GalleryPrefs
{

	private static void putPref(String prefName, Context context, String key, Object value)
	{
		PreferenceUtils.putValue(prefName, context, key, value);
	}

	private static Object getPref(String prefName, Context context, String key, Object defValue)
	{
		return PreferenceUtils.getValue(prefName, context, key, defValue);
	}

	public static void putBoolean(String key, boolean value)
	{
		putPref(prefName, AppContext.getAppContext(), key, value);
	}

	public static boolean getBoolean(String key, boolean defaultValue)
	{
		// The cast unboxes what getValue returns; a non-Boolean stored under the key throws
		// ClassCastException, and null throws NullPointerException.
		return (boolean) getPref(prefName, AppContext.getAppContext(), key, defaultValue);
	}

	public static void putString(String key, String value)
	{
		putPref(prefName, AppContext.getAppContext(), key, value);
	}

	public static String getString(String key, String defaultValue)
	{
		return (String) getPref(prefName, AppContext.getAppContext(), key, defaultValue);
	}

	private static final String prefName = "Gallery_pref";
}
