package com.qihoo360.accounts.sso.cli.store;

/** An installed app offering the account service: its package, version and preference orders (0 = none). */
public class AccountInfo {
    public String packageName;
    public int versionCode;
    public int primaryOrder;
    public int secondaryOrder;
    /**
     * All three orders stay 0 when the service declares no meta-data.
     */
    public int fallbackOrder;
}
