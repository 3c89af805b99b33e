package com.qihoo360.accounts.api;

/**
 * Constants of the account API, and the one setting for the sign-in server's address.
 */
public final class CoreConstant {

    /** How an RPC answer is handed to the caller: the JSON object, or one string value of it. */
    public enum ResponseDataType {
        RESPONSE_JSONOBJECT, RESPONSE_STRING
    }

    /** Error type of transport failures (no answer, unreadable answer). */
    public static final int ERROR_TYPE_NETWORK = 10001;
    /** Error type of checks made on this side (the UI also uses it). */
    public static final int ERROR_TYPE_LOCAL = 10002;
    /** Error type of answers whose errno is not 0. */
    public static final int ERROR_TYPE_SERVER = 10000;

    /** Default address of the sign-in server; the code ships no live host. */
    public static final String DEFAULT_SERVER_URL = "http://login.accounts.example/";

    private CoreConstant() {
    }

    /**
     * Base address every account request goes to: the system property "accounts.server.url", else
     * DEFAULT_SERVER_URL.
     */
    public static String getServerUrl() {
        // Read on each call, so a changed property applies from the next call on.
        String url = System.getProperty("accounts.server.url", DEFAULT_SERVER_URL);
        return url.endsWith("/") ? url : url + "/";
    }
}
