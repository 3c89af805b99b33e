/*
 * Static helper. When the class loads, it reads the selected skin id from the "dynamic_skin_file"
 * preferences. Unless that id is the default one, it reads the JSON record stored under the id and
 * keeps its "path". It also reads single theme attributes from a context's theme, converting each
 * by the default value's type and a selector, and reads a day/night preference. All state is
 * static and shared across callers.
 */
package com.norretro.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.qihoo.utils.AppContext;
import com.qihoo.utils.PreferenceUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主题属性读取与动态换肤的辅助类
 */
public class ThemeSkinHelper {

	/**
	 * Stays null for the default skin or when no record exists.
	 */
	protected static String skinPath;
	protected static String skinId;
	protected static Context appContext;
	public static String[] themeNames = { "AppThemeGreen", "AppThemeBlue",
			"AppThemePink", "AppThemeOrange", "AppThemePurple",
			"AppThemeRed", "AppThemeBlack" };
	protected static final Map<String, WeakReference<Drawable>> drawableCache = new HashMap<String, WeakReference<Drawable>>();

	static {
		// Runs on the class's first use, so AppContext must be usable by then.
		init(AppContext.getAppContext());
	}

	private static void init(Context context) {
		appContext = context;
		skinId = getSkinId(context);
		// load the path of the current skin
		applySkin(context, skinId);
	}

	public static String getSkinId(Context context) {
		// A cached skinId wins. During init it is still null, so the preference is read, falling
		// back to the default id.
		return !TextUtils.isEmpty(skinId) ? skinId
				: (String) PreferenceUtils.getValue("dynamic_skin_file",
						context, "selected_skin_id",
						"skin_select_data_default_ver_0");
	}

	private static void applySkin(Context context, String skinId) {
		// The comparison with the default id ignores case.
		if (!TextUtils.isEmpty(skinId)
				&& !skinId.equalsIgnoreCase("skin_select_data_default_ver_0")) {
			skinPath = getSkinPath(context, skinId);
		}
	}

	public static String getSkinPath(Context context, String skinId) {
		String path = null;
		// The record is a JSON string stored under the skin id as key; an empty result leaves path
		// null.
		String jsonData = readSkinData(context, skinId);
		if (!TextUtils.isEmpty(jsonData)) {
			try {
				JSONObject jsonObj = new JSONObject(jsonData);
				if (jsonObj == null) {
					return null;
				}
				// optString gives "" when "path" is missing, so the result can be empty rather
				// than null.
				path = jsonObj.optString("path");
			} catch (JSONException e) {
				path = null;
			}
		}
		return path;
	}

	public static String readSkinData(Context appContext, String skinId) {
		return (String) PreferenceUtils.getValue("dynamic_skin_file",
				appContext, skinId, "");
	}

	public static boolean isDayNightMode() {
		// Defaults to true and reads through the context captured at init.
		return (Boolean) PreferenceUtils.getValue(appContext, "appThemeDayNightMode", true);
	}

	public static int getColor(Context context, int id, String def) {
		// Selector 1 means a colour. def is a colour string such as "#ff8800"; an unparsable one
		// makes Color.parseColor throw.
		return (Integer) getThemeValue(context, id, 1, Color.parseColor(def));
	}

	protected static Object getThemeValue(Context context, int resid,
			int selType, Object defaultValue) {
		// A null context returns the default unchanged. The TypedArray is recycled after its one
		// read.
		if (context != null) {
			TypedArray types = context.getTheme().obtainStyledAttributes(
					new int[] { resid });
			defaultValue = readTypedValue(types, selType, defaultValue);
			types.recycle();
		}
		return defaultValue;
	}

	private static Object readTypedValue(TypedArray types, int selType,
			Object defaultValue) {
		// 根据默认值的类型及selType读取对应的属性值：1-颜色 2-尺寸 3-资源ID 其它-整数
		Object res = null;
		// A String default is never used, since getString returns null for an undefined attribute.
		// Selector 2 yields a Float from getDimension despite the Integer default. Other default
		// types return null.
		if (defaultValue instanceof String) {
			res = types.getString(0);
		} else if (defaultValue instanceof Integer) {
			if (selType == 1) {
				res = types.getColor(0, (Integer) defaultValue);
			} else if (selType == 2) {
				res = types.getDimension(0, (Integer) defaultValue);
			} else if (selType == 3) {
				res = types.getResourceId(0, (Integer) defaultValue);
			} else {
				res = types.getInt(0, (Integer) defaultValue);
			}
		} else if (defaultValue instanceof Boolean) {
			res = types.getBoolean(0, (Boolean) defaultValue);
		} else if (defaultValue instanceof Float) {
			res = types.getFloat(0, (Float) defaultValue);
		}
		return res;
	}
}
