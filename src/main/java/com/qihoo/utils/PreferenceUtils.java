/*
 * Stores and reads single SharedPreferences values, choosing the typed setter or getter from the
 * runtime type of the value or of the default. Each call opens the named file through
 * StorageHelper in private mode. The shorter overloads fall back to the file "share_data" and,
 * when no context is given, to AppContext.getAppContext(). Reads use the type of the default, so
 * the caller must pass a default of the same type the value was stored with.
 */
package com.qihoo.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.qihoo.storager.StorageHelper;

public class PreferenceUtils {

    /**
     * apply updates the in-memory preferences at once and writes them to disk in the background,
     * without reporting whether the write failed.
     */
    public static void applyEditor(SharedPreferences.Editor editor) {
        editor.apply();
    }

    /**
     * 存入数据，默认文件名为share_data
     * 支持String、integer、boolean、float、long类型
     */
    public static void putValue(String key, Object value) {
        putValue(AppContext.getAppContext(), key, value);
    }

    public static void putValue(Context context, String key, Object value) {
        putValue("share_data", context, key, value);
    }

    /**
     * 存入数据
     * 支持String、integer、boolean、float、long类型
     */
    public static void putValue(String filename, Context context, String key, Object value) {
        SharedPreferences preferences = StorageHelper.getSharedPreferences(context, filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Each supported boxed type goes to its matching typed setter. Anything else, such as a
        // Double, is stored as its toString text and can later be read back only as a String.
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    /**
     * 取出数据，默认文件名为share_data
     * 支持String、integer、boolean、float、long类型
     */
    public static Object getValue(String key, Object defaultObject) {
        return getValue(AppContext.getAppContext(), key, defaultObject);
    }

    public static Object getValue(Context context, String key, Object defaultObject) {
        return getValue("share_data", context, key, defaultObject);
    }

    /**
     * 取出数据
     * 支持String、integer、boolean、float、long类型
     */
    public static Object getValue(String filename, Context context, String key, Object defaultObject) {
        Object object = null;
        SharedPreferences preferences = StorageHelper.getSharedPreferences(context, filename, Context.MODE_PRIVATE);

        // The type of the default chooses the getter. A Double or other unsupported default
        // matches no branch, and the method returns null. Asking with a type that differs from the
        // stored one makes SharedPreferences throw ClassCastException.
        if (defaultObject instanceof String) {
            object = preferences.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            object = preferences.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            object = preferences.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            object = preferences.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            object = preferences.getLong(key, (Long) defaultObject);
        } else if (defaultObject == null) {
            object = preferences.getString(key, null);
        }
        return object;
    }
}
