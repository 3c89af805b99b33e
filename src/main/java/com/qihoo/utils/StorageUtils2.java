/*
 * Checks whether external storage is mounted, and reports its root path and the size of the cache
 * directory.
 */
package com.qihoo.utils;

import android.os.Environment;

import java.io.File;

public class StorageUtils2 {
    //=== 判断外部存储是否可用（SD卡） ===
    public static boolean isExternalStorageMounted() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    //=== 获取缓存目录占用空间大小 ===
    public static long getCacheSize() {
        // Returns 0 without measuring when storage is not mounted, so 0 can mean either unmounted
        // storage or an empty cache.
        if (!isExternalStorageMounted()) {
            return 0L;
        }
        return FileUtils.getSize(new File(PathUtils.getCacheDirPath()));
    }

    //=== 获取外部存储目录路径 ===
    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

}
