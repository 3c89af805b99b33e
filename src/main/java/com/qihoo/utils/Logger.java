/*
 * Static logging facade sharing one volatile flag: debug, d, log, logResult, info and trace all
 * check or route through it, while warn, e, error, logError and assertTrue always write. Many
 * methods are aliases with the same effect.
 */
package com.qihoo.utils;

import android.util.Log;

/**
 * Log output through android.util.Log. Debug output is written only while {@link #isDebug()} is on;
 * errors are always written.
 */
public class Logger {

    private static final String DEFAULT_TAG = "Gallery";

    /**
     * volatile so a change made by setDebug on one thread is seen by logging calls on any other
     * without locking.
     */
    private static volatile boolean debug = false;

    public static boolean isDebug() {
        return debug;
    }

    /**
     * Same flag as isDebug and isDebugEnabled; the three are interchangeable.
     */
    public static boolean isEnabled() {
        return debug;
    }

    public static boolean isDebugEnabled() {
        return debug;
    }

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void debug(String tag, String msg) {
        if (debug) {
            // String.valueOf turns a null message into the text "null" before it reaches Log.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void debug(String tag, String msg, Throwable tr) {
        if (debug) {
            Log.d(tag, String.valueOf(msg), tr);
        }
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void log(String msg) {
        debug(DEFAULT_TAG, msg);
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void log(String tag, String msg, Throwable tr) {
        debug(tag, msg, tr);
    }

    public static void trace(String msg) {
        if (debug) {
            // The Throwable is never thrown; it only makes Log print the stack of the caller of
            // trace.
            Log.d(DEFAULT_TAG, String.valueOf(msg), new Throwable("trace"));
        }
    }

    public static void info(String tag, String msg) {
        if (debug) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void warn(String tag, String msg) {
        // Warnings are not gated by the debug flag.
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    public static void logError(String tag, String msg, Throwable tr) {
        error(tag, msg, tr);
    }

    public static void logResult(boolean result) {
        debug(DEFAULT_TAG, "result = " + result);
    }

    public static void assertTrue(boolean condition) {
        assertTrue(condition, "assertion failed");
    }

    /** A failed assertion is logged with the caller's stack. */
    public static void assertTrue(boolean condition, String msg) {
        if (!condition) {
            // The AssertionError is only logged, not thrown, so execution continues after a failed
            // check.
            Log.e(DEFAULT_TAG, String.valueOf(msg), new AssertionError(msg));
        }
    }
}
