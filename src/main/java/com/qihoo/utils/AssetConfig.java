/*
 * Answers whether a feature flag is on by reading key "l" from a properties asset named "conf".
 * The asset is loaded once on first use and then cached for the process. The static override flag
 * returns true before any asset is touched.
 */
package com.qihoo.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AssetConfig {

    private static boolean overrideFlag = false;
    private static String sentinel = "-1";

    private static volatile Properties properties;

    public static boolean isEnabled(Context context) {
        if (overrideFlag) {
            return true;
        }
        // The flag counts as on only when the value equals "t", ignoring case; a missing key
        // yields "" and so false.
        String result = getConfigValue(context, "l");
        return "t".equalsIgnoreCase(result);
    }

    private static String getConfigValue(Context context, String key) {
        // This is a double-checked load on the volatile field. A failed load still caches an empty
        // Properties, so the asset is not read again and every key reads as "".
        if (properties == null) {
            synchronized (AssetConfig.class) {
                if (properties == null) {
                    properties = loadProperties(context, "conf");
                }
            }
        }
        return properties.getProperty(key, "");
    }

    private static Properties loadProperties(Context context, String file) {
        InputStream inputStream = null;
        Properties p = new Properties();
        try {
            inputStream = context.getResources().getAssets().open(file);
            p.load(inputStream);
        } catch (Exception | Error e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignore) {
                }
            }
        }
        return p;
    }
}
