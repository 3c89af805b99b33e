package com.qihoo.gallery.config;

/**
 * Addresses of the gallery's own servers. Each is a system property whose default is the address
 * the gallery was written against; tests and the start point them at the local stand-ins.
 */
public class Servers {
    /** Backup records upload and delete. */
    public static String galleryApi() {
        // Read on every call and never cached, so a property set later changes what the next call
        // returns.
        return System.getProperty("gallery.api.host", "https://gallery-api.example");
    }

    /** Paged backup record list. */
    public static String galleryList() {
        return System.getProperty("gallery.list.host", "http://api.gallery.example");
    }

    /** Face-model configuration. */
    public static String config() {
        return System.getProperty("gallery.config.host", "http://test1.config.example");
    }

    /** Usage statistics. */
    public static String stats() {
        return System.getProperty("gallery.stats.host", "http://stats.example");
    }

    /** Cloud token for a signed-in account. */
    public static String cloudLogin() {
        return System.getProperty("gallery.cloudlogin.host", "https://api.cloud.example");
    }
}
