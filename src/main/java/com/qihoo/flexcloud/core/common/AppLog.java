/*
 * Static logging front end whose calls each do nothing and return 0 until CoreEnv reports
 * initialization; after that they go to Android's Log with "FLEXCLOUD_" prefixed to the tag.
 * logToFile also hands the message to a lazily created FileLogger, which writes only the tags it
 * has enabled. Named timers kept in one shared table measure the elapsed milliseconds between a
 * start call and a stop call.
 */
package com.qihoo.flexcloud.core.common;

import android.util.Log;

import com.qihoo.flexcloud.core.init.CoreEnv;

import java.util.Hashtable;


public class AppLog {

	/**
	 * Hashtable, so that timer starts and stops from different threads can share it. Keys are
	 * event names, with the thread id appended for the thread variants.
	 */
	private static final Hashtable<String, Long> timers = new Hashtable<String, Long>();

	private static FileLogger fileLogger;

	public static int verbose(String tag, String message) {
		return !CoreEnv.isInitialized() ? 0 : Log.v("FLEXCLOUD_"
						+ tag, message);
	}

	public static int debug(String tag, String message) {
		return !CoreEnv.isInitialized() ? 0 : Log.d("FLEXCLOUD_"
						+ tag, message);
	}

	public static int debug(String tag, String message, Throwable tr) {
		return !CoreEnv.isInitialized() ? 0 : Log.d("FLEXCLOUD_"
						+ tag, message, tr);
	}

	public static int info(String tag, String message) {
		return !CoreEnv.isInitialized() ? 0 : Log.i("FLEXCLOUD_"
						+ tag, message);
	}

	public static int info(String tag, String message, Throwable tr) {
		return !CoreEnv.isInitialized() ? 0 : Log.i("FLEXCLOUD_"
						+ tag, message, tr);
	}

	public static int error(String tag, String message) {
		return !CoreEnv.isInitialized() ? 0 : Log.e("FLEXCLOUD_"
						+ tag, message);
	}

	public static int error(String tag, String message, Throwable tr) {
		return !CoreEnv.isInitialized() ? 0 : Log.e("FLEXCLOUD_"
						+ tag, message, tr);
	}

	public static int logToFile(String tag, String message) {
		return logToFile(tag, message, null);
	}

	public static int logToFile(String tag, String message, Throwable tr) {
		if (!CoreEnv.isInitialized()) {
			return 0;
		}
		// The logcat line is written first, and its return value is what the caller gets, whether
		// or not the file write happens.
		int ret = Log.d("FLEXCLOUD_" + tag, message, tr);
		if (fileLogger == null) {
			// Double-checked creation, so concurrent first calls build only one FileLogger.
			synchronized (AppLog.class) {
				if (fileLogger == null) {
					fileLogger = new FileLogger();
				}
			}
		}
		if (fileLogger != null) {
			// The thread id prefix is added only to the file copy, not to the logcat line.
			message = "Thread " + Thread.currentThread().getId() + ": "
					+ message;
			fileLogger.log(tag, message, tr);
		}
		return ret;
	}

	public static void check(boolean condition, String message) {
		if (!condition) {
			// Throws whether or not JVM assertions are enabled.
			throw new AssertionError(message);
		}
	}

	public static final void startThreadTimer(String event) {
		// The key is the event plus the thread id, so event "scan" on thread 12 uses "scan12", and
		// threads timing the same event do not overwrite each other.
		timers.put(event + Thread.currentThread().getId(),
				System.currentTimeMillis());
	}

	public static final long stopThreadTimer(String event) {
		// remove makes each start pair with one stop, so a second stop, or a stop without a start,
		// returns Long.MAX_VALUE.
		Long time = timers.remove(event
				+ Thread.currentThread().getId());
		if (time == null) {
			return Long.MAX_VALUE;
		}
		return System.currentTimeMillis() - time.longValue();
	}

	public static final void startTimer(String event) {
		timers.put(event, System.currentTimeMillis());
	}

	public static final long stopTimer(String event) {
		Long time = timers.remove(event);
		if (time == null) {
			return Long.MAX_VALUE;
		}
		return System.currentTimeMillis() - time.longValue();
	}

	public static void logSerious(String message) {
		// This message reaches the file only if "Light_Serious" is among the FileLogger's enabled
		// tags.
		logToFile("Light_Serious", message);
	}

	public static void logSeparator() {
		logSerious(">>>>>");
	}

	public static void logSync(String message) {
		send("sync", "" + message, 2);
	}

	public static void logLightLog(String message) {
		send("LightLog", message, 2);
	}

	public static void logApi(String message) {
		send("API", message, 2);
	}

	public static void logLightTime(String message) {
		send("LIGHTTIME", message, 2);
	}

	public static void logBackupStatus(String message) {
		send("BackupStatus", message, 2);
	}

	public static void logRecoverStatus(String message) {
		send("RecoverStatus", message, 2);
	}

	private static void send(String key, String value, int type) {
	}
}
