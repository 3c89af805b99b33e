package com.qihoo360.accounts.base.utils;

import android.util.Base64;

import com.qihoo.utils.CryptUtils;

/** DES with an 8-character key, text in and Base64 out; null when it can't be done. */
public final class CipherUtils {
    private CipherUtils() {
    }

    public static String encrypt(String text, String key) {
        try {
            // Any failure, a null text or key included, comes back as null instead of an
            // exception.
            return Base64.encodeToString(CryptUtils.encryptWithKey(text.getBytes("UTF-8"), key), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public static String decrypt(String text, String key) {
        try {
            // Expects the NO_WRAP Base64 that encrypt produces; bad input gives null.
            return new String(CryptUtils.decryptWithKey(Base64.decode(text, Base64.NO_WRAP), key), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
