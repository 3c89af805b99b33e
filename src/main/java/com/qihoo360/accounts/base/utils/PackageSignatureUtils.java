/*
 * Reads a package's signing certificates from the package manager and returns each one in its
 * char-string form. The order is the one in which the platform lists them.
 */
package com.qihoo360.accounts.base.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

public final class PackageSignatureUtils {
    private PackageSignatureUtils() {
    }

    /** The package's signing certificates as char strings; null when the package is unknown. */
    public static String[] getSignatures(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // An info without signatures also yields null, so callers cannot tell this case from
            // an unknown package.
            if (info.signatures == null) {
                return null;
            }
            String[] ret = new String[info.signatures.length];
            for (int i = 0; i < ret.length; i++) {
                Signature s = info.signatures[i];
                // toCharsString gives the certificate bytes as hex text.
                ret[i] = s.toCharsString();
            }
            return ret;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
