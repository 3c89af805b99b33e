package com.qihoo360.accounts.base.utils;

import android.content.Context;

import java.io.File;

public final class PathUtils {
    private PathUtils() {
    }

    public static String getFilesDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /** While this file exists, the single sign-on service refuses data calls. */
    public static File getDisableFlagFile(Context context) {
        // Kept in the app's private files directory, so other apps cannot create or delete it.
        return new File(getFilesDirPath(context), "qihoo360_accounts_sso_disabled");
    }
}
