package com.qihoo360.accounts.login;

/**
 * Extras with which the app opens the login screen (UCActivity): the kind of page and what it may
 * offer, read by AddAccountActivity.
 */
public final class IntentKeys {
    /** Which pages the screen opens with: 0xff = account-name page first. */
    public static final String EXTRA_NAME = "add_type";
    /**
     * Put under EXTRA_NAME as an int extra.
     */
    public static final int EXTRA_VALUE = 0xff;
    /** The account to fill in. */
    public static final String EXTRA_DATA = "init_user";

    private IntentKeys() {
    }
}
