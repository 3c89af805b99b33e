/*
 * Closes a stream or other Closeable, skipping null and swallowing any exception that close()
 * throws.
 */
package com.qihoo360.accounts.base.utils;

import java.io.Closeable;

public final class IoUtils2 {
    private IoUtils2() {
    }

    public static void closeSilently(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }
}
