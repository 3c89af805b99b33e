/*
 * Turns failures from cloud calls into handling codes and reacts to a few of them. resolveError
 * reads the code with ErrorUtils and handles three codes: 1102 posts an onRetry callback to the
 * main thread, 1103 triggers a throttled silent re-login through the listener's account info, and
 * 9999 posts an onStopped callback to the main thread. Any other code yields 1002, and once
 * onStart has run every call yields 1000. Static helpers sort I/O throwables into LocalIOException
 * codes, caching a storage writability probe in a static field.
 */
package com.qihoo.flexcloud.core.manager;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.init.CoreEnv;
import com.qihoo.flexcloud.core.util.LocalIOException;
import com.qihoo.flexcloud.core.util.ManagedRuntimeException;
import com.qihoo.flexcloud.core.util.TaskListener;
import com.qihoo.flexcloud.module.ErrorUtils;
import com.qihoo.flexcloud.module.account.AccountApi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOError;
import java.io.IOException;

public class ErrorHandler implements TaskListener {
	/**
	 * Static, so the 1103 throttle is serialized across every ErrorHandler instance, not only this
	 * one.
	 */
	private static final Object LOCK = new Object();
	/**
	 * Starts at -1 so the first 1103 always passes the 300000 ms (five-minute) check and really
	 * asks the listener for account info.
	 */
	private long lastPromptTime = -1L;
	/**
	 * Result of the last 1103 attempt, returned unchanged to calls that fall inside the throttle
	 * window.
	 */
	private int errorCode = 1002;
	private boolean stopped = false;
	AccountApi.BackupChangeListener listener;

	private FlexCloudCore manager;
	private Handler mainHandler;

	private static int writableState = -1;

	public ErrorHandler(FlexCloudCore core, AccountApi.BackupChangeListener changeListener) {
		this.listener = changeListener;
		this.manager = core;
		this.mainHandler = new Handler(Looper.getMainLooper());
	}

	public int resolveError(Throwable throwable) {
		if (isCancelled()) {
			return 1000;
		}
		switch (ErrorUtils.getErrorCode(throwable)) {
		case 1102:
			return handle1102(throwable);
		case 1103:
			return handle1103(throwable);
		case 9999:
			return handle9999(throwable);
		}
		return 1002;
	}

	private int handle1103(Throwable throwable) {
		synchronized (LOCK) {
			AppLog.debug("eventf", "## 处理1103");
			// Example: if the last attempt was 120000 ms ago, 120000 is not above 300000, so the
			// cached errorCode is logged and returned without asking the listener again.
			if (System.currentTimeMillis() - this.lastPromptTime > 300000L) {
				try {
					AccountApi.AccountInfo accountInfo = this.listener.getAccountInfo();
					if ((accountInfo != null) && (!TextUtils.isEmpty(accountInfo.uid))) {
						this.errorCode = 1001;
						// A non-empty uid from the listener is written into the shared user
						// object, and 1001 is returned for this call and for throttled calls after
						// it.
						this.manager.user.uid = accountInfo.uid;
						AppLog.logToFile("eventf", "处理1103成功，自动登录: " + this.manager.user.accountName);
					} else {
						this.errorCode = 1002;
						AppLog.logToFile("eventf", "处理1103失败，自动登录: " + this.manager.user.accountName);
					}
					// lastPromptTime is set only after the listener answers; the catch path leaves
					// it unchanged, so a failed attempt is tried again on the next 1103.
					this.lastPromptTime = System.currentTimeMillis();
				} catch (Throwable error) {
					// A 1102 raised while fetching account info is handled as a plain 1102,
					// returning 1004 instead of a cached code.
					if (ErrorUtils.getErrorCode(error) == 1102) {
						return handle1102(error);
					}
					this.errorCode = 1002;
					AppLog.logToFile("eventf", "处理1103出错，无法自动登录: " + this.manager.user.accountName, error);
				}
			} else {
				AppLog.logToFile("eventf", "自动跳过1103, 上次登录 " + (System.currentTimeMillis() - this.lastPromptTime) + "ms 前, 处理结果: "
						+ this.errorCode);
			}
			return this.errorCode;
		}
	}

	private int handle1102(Throwable throwable) {
		AppLog.debug("eventf", "## 处理1102");
		// Posting to the main-looper handler means onRetry runs on the UI thread after this
		// returns, not inside the thread that hit the error.
		this.mainHandler.post(new ErrorCallbackRunnable(this));
		return 1004;
	}

	private int handle9999(Throwable throwable) {
		AppLog.debug("eventf", "## 处理9999");
		this.mainHandler.post(new StopReportRunnable(this));
		return 1000;
	}

	/**
	 * Returns the same object when it is already a ManagedRuntimeException, so repeated calls
	 * never nest the wrapping.
	 */
	public static ManagedRuntimeException toManagedException(Throwable throwable) {
		if ((throwable instanceof ManagedRuntimeException)) {
			return (ManagedRuntimeException) throwable;
		}
		return new ManagedRuntimeException(throwable);
	}

	// Maps I/O failures to local error codes; other throwables are rethrown only when requested.
	public static void checkIoError(Throwable throwable, boolean rethrow) throws Throwable {
		int i = 0;
		if (throwable != null) {
			// FileNotFoundException is an IOException, so it has to be tested before the general
			// IOException branch to keep its code 120.
			if ((throwable instanceof IOError)) {
				i = 130;
			} else if ((throwable instanceof FileNotFoundException)) {
				i = 120;
			} else if ((throwable instanceof IOException)) {
				// Example: an IOException with writable storage gives 115; with unwritable
				// storage, a message containing "ENOSPC" gives 110 and any other message gives
				// 130.
				if (canWriteStorage()){
					i = 115;
				}else if (throwable.getMessage() != null && throwable.getMessage().contains("ENOSPC")){
					i = 110;
				} else {
					i = 130;
				}
			}

			if (i != 0) {
				throw new LocalIOException(i, null, throwable);
			}

			// Non-I/O throwables leave the code at 0 and are rethrown only when rethrow is true; a
			// null throwable is ignored.
			if (rethrow) {
				throw throwable;
			}
		}
	}

	// Caches whether the storage directory is writable; on API 19+ it is probed by creating a directory.
	private static boolean canWriteStorage() {
		boolean i = false;
		// writableState is -1 until probed, then 0 or 1; it is static and never reset here, so the
		// first result holds for the rest of the process.
		if (writableState != -1){
			i = writableState != 0;
		}
		else {
			String storagePath = CoreEnv.storageDir;
			File storageDir = new File(storagePath);
			// An unwritable directory is cached as 0 at once, and the method returns false.
			if (!storageDir.canWrite()) {
				writableState = 0;
			} else {
				if (Build.VERSION.SDK_INT >= 19) {
					File tempFile = new File(new File(storagePath),
							".testwrite" + String.valueOf(System.currentTimeMillis()));
					// The probe is a directory named with the current time; a successful mkdirs
					// marks storage writable, and the probe is deleted again.
					if (tempFile.mkdirs()) {
						tempFile.delete();
						writableState = 1;
					} else {
						writableState = 0;
					}
				} else {
					writableState = 1;
				}
				i = writableState != 0;
			}
		}
		return i;
	}

	@Override
	public void onStart() {
		// Marks this handler stopped, after which resolveError returns 1000 for every throwable.
		this.stopped = true;
	}

	@Override
	public boolean isCancelled() {
		return this.stopped;
	}

	@Override
	public void onFinish() {
	}
}
