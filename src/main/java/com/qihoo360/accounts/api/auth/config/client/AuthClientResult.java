package com.qihoo360.accounts.api.auth.config.client;

/** The server's verdict on one AuthClientRecord: flags 1 listed, 2 client, 4 read, 8 write. */
public class AuthClientResult {
    /** packageName.hashCode() of the record */
    public int id;
    public String name;
    public int flags;
    /**
     * Flags combine by OR, e.g. 5 = 1 | 4, listed and readable.
     */
    public int version;
}
