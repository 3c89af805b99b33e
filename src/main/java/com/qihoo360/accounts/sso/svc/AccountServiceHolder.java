package com.qihoo360.accounts.sso.svc;

import com.qihoo.utils.Logger;
import com.qihoo360.accounts.base.storage.LocalAccountStorage;

/**
 * Process-wide settings of the account service: the app's credentials for the sign-in server and
 * the local copy of the shared accounts.
 */
public final class AccountServiceHolder {

    /** Local copy of the accounts shared through the service; set up by init. */
    public static LocalAccountStorage accountCache;

    private static String appId;
    private static String appKey;
    private static String appSecret;

    private AccountServiceHolder() {
    }

    public static void init(String from, String signKey, String cryptKey) {
        appId = from;
        appKey = signKey;
        appSecret = cryptKey;
        // Created only on the first init; later calls replace the credentials but keep the cache.
        if (accountCache == null) {
            accountCache = new LocalAccountStorage();
        }
    }

    public static void enableDebug() {
        Logger.setDebug(true);
    }

    /**
     * All three getters return null before init.
     */
    public static String getAppId() {
        return appId;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String getAppSecret() {
        return appSecret;
    }
}
