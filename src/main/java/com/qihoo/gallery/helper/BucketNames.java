/*
 * Maps known storage bucket folder names to localized display names taken from string resources,
 * matching case-insensitively and passing other names through unchanged.
 */
package com.qihoo.gallery.helper;

import android.text.TextUtils;

import com.qihoo.gallery.R;
import com.qihoo.utils.AppContext;

public class BucketNames {

    /**
     * All display names are read once when the class is first loaded, so AppContext must already
     * return a context by then; later locale changes don't update them.
     */
    public static final
    String weixinBucket = AppContext.getAppContext().getString(R.string.bucket_name_translate_weixin);
    public static final String screenshotsBucket = AppContext.getAppContext().getString(R.string.bucket_name_translate_Screenshots);
    public static final String downloadBucket = AppContext.getAppContext().getString(R.string.bucket_name_translate_download);
    public static final String qqImagesBucket = AppContext.getAppContext().getString(R.string.bucket_name_translate_qq_Images);
    public static final String videoBucket = AppContext.getAppContext().getString(R.string.bucket_name_translate_Video);
    public static final String dcimBucket = AppContext.getAppContext().getString(R.string.bucket_name_translate_DCIM);

    /**
     * Lowercases the name before comparing, so "DCIM" and "dcim" both give dcimBucket; null or
     * empty input returns an empty string rather than null.
     */
    public static String translate(String name) {
        String result = "";
        if (TextUtils.isEmpty(name)) {
            return result;
        }

        // unknown bucket names are returned unchanged
        result = name;
        String lowerName = name.toLowerCase();
        if ("weixin".equals(lowerName)) {
            result = weixinBucket;
        } else if ("screenshots".equals(lowerName)) {
            result = screenshotsBucket;
        } else if ("download".equals(lowerName)) {
            result = downloadBucket;
        } else if ("qq_images".equals(lowerName)) {
            result = qqImagesBucket;
        } else if ("video".equals(lowerName)) {
            result = videoBucket;
        } else if ("dcim".equals(lowerName)) {
            result = dcimBucket;
        }

        return result;
    }
}
