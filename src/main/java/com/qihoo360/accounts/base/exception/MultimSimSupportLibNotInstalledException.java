package com.qihoo360.accounts.base.exception;

/** Registration by phone-sent SMS on a chosen SIM was asked for, but no multi-SIM support exists. */
public class MultimSimSupportLibNotInstalledException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it.
     */
    public MultimSimSupportLibNotInstalledException() {
        super("multi-SIM support library not installed");
    }
}
