package com.qihoo.utils;

import android.content.Context;

import java.io.File;

public class PathUtils {

    /** The app's cache directory on external storage, or its internal one when there is none. */
    public static String getCacheDirPath() {
        Context context = AppContext.getAppContext();
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        // getExternalCacheDir gives null when shared storage is unavailable, and then the internal
        // cache is used.
        return dir.getPath();
    }
}
