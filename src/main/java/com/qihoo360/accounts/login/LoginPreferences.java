/*
 * Reads and writes string and boolean values in one shared preference file obtained through
 * StorageHelper. The key "qt" is handled differently: savePreference encrypts its value with
 * CryptUtils and Base64-encodes the bytes, and getPreference reverses both steps, so that key must
 * be written and read only through these two methods. Other keys are stored as given. Writes go
 * through PreferenceUtils.applyEditor, except the cleanup after a failed decrypt, which commits
 * directly.
 */
package com.qihoo360.accounts.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.qihoo.storager.StorageHelper;
import com.qihoo.utils.CryptUtils;
import com.qihoo.utils.Logger;
import com.qihoo.utils.PreferenceUtils;

public class LoginPreferences {
    private static final String ACCOUNT_SHARE_PREFERENCE = "account_share_preference";

    public static void savePreference(Context context, String key, String value) {
        SharedPreferences preferences = StorageHelper.getSharedPreferences(context, ACCOUNT_SHARE_PREFERENCE, 0);
        if ("qt".equals(key)) {
            if (Logger.isDebug()) {
                Logger.debug("LoginPreferenceUtil", "set cookie to preference");
            }
            try {
                value = encrypt(value);
            } catch (Exception e) {
                if (Logger.isDebug()) {
                    e.printStackTrace();
                }
                // If encryption throws, null is stored for the key in place of the plain value,
                // and the debug log below still masks it.
                value = null;
            }
        }
        PreferenceUtils.applyEditor(preferences.edit().putString(key, value));
        if (Logger.isDebug()) {
            Logger.debug("LoginPreferenceUtil", key + "=" + ("qt".equals(key) ? "***" : value));
        }
    }

    public static void removePreference(Context context, String key) {
        SharedPreferences preferences;
        try {
            preferences = StorageHelper.getSharedPreferences(context, ACCOUNT_SHARE_PREFERENCE, 0);
            PreferenceUtils.applyEditor(preferences.edit().remove(key));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        SharedPreferences preferences;
        try {
            preferences = StorageHelper.getSharedPreferences(context, ACCOUNT_SHARE_PREFERENCE, 0);
            PreferenceUtils.applyEditor(preferences.edit().putBoolean(key, value));
            if (Logger.isDebug()) {
                Logger.debug("LoginPreferenceUtil", key + "=" + value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getPreference(Context context, String key) {
        // An absent key yields the empty string.
        return getPreference(context, key, "");
    }

    public static String getPreference(Context context, String key,
                                        String defaultValue) {
        SharedPreferences preferences = StorageHelper.getSharedPreferences(context,
                ACCOUNT_SHARE_PREFERENCE, 0);
        String value = preferences.getString(key, defaultValue);
        // Decryption runs only for a non-empty "qt" value, so an absent entry returns the default
        // unchanged.
        if (key.equals("qt") && !TextUtils.isEmpty(value)) {
            try {
                value = decrypt(value);
            } catch (Exception e) {
                if (Logger.isDebug()) {
                    e.printStackTrace();
                }
                //顺便删除cookie
                preferences.edit().remove(key).commit();
                return defaultValue;
            }
        }
        return value;
    }

    public static void saveLogoutState(Context context, boolean hasLogout) {
        LoginPreferences.saveBoolean(context, "has_logout",
                hasLogout);
    }
    private static String encrypt(String value) throws Exception {
        byte[] data = CryptUtils.encrypt(value.getBytes());
        // Base64 turns the encrypted bytes into text that a string preference can hold. getBytes
        // and new String use the platform default charset on both sides.
        return new String(Base64.encode(data, Base64.DEFAULT));
    }

    private static String decrypt(String value) throws Exception {
        byte[] temp = Base64.decode(value, Base64.DEFAULT);
        return new String(CryptUtils.decrypt(temp));
    }

    public static boolean hasPreference(Context mContext, String key) {
        SharedPreferences preferences = StorageHelper.getSharedPreferences(mContext, ACCOUNT_SHARE_PREFERENCE, 0);
        return preferences.contains(key);
    }
}
