package com.qihoo360.accounts.api.auth.config;

/** The calling app's credentials for the sign-in server: its "from" id, sign key and crypt key. */
public class AuthConfig {
    /**
     * Sent as "from" on every call. When null, the field is left out.
     */
    public final String from;
    public final String signKey;
    public final String cryptKey;

    public AuthConfig(String from, String signKey, String cryptKey) {
        this.from = from;
        this.signKey = signKey;
        this.cryptKey = cryptKey;
    }
}
