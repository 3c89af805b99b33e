package com.qihoo360.accounts.sso.cli.store;

/** An app the server allowed for single sign-on, as remembered locally. */
public class StoredPackage {
    public final String packageName;
    public final int versionCode;

    public StoredPackage(String packageName, int versionCode) {
        this.packageName = packageName;
        // Final fields; a changed version means a new instance.
        this.versionCode = versionCode;
    }
}
