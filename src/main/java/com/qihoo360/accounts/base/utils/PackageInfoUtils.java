/*
 * A thin wrapper that looks up a package's info through the given PackageManager. An unknown name
 * throws NameNotFoundException to the caller.
 */
package com.qihoo360.accounts.base.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class PackageInfoUtils {
    private PackageInfoUtils() {
    }

    public static PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return pm.getPackageInfo(packageName, flags);
    }
}
