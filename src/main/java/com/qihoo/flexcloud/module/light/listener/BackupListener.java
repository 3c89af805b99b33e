package com.qihoo.flexcloud.module.light.listener;

import com.qihoo.flexcloud.core.manager.util.Dispatcher;

/**
 * Events of an SMS / call-log backup run.
 */
public interface BackupListener extends Dispatcher {
	void onStart(int progress);

	void onProgress(int step, int progress);

	/** The run finished; count is the number of records it handled. */
	void onEnd(int count);

	/** The run was paused or cancelled. */
	void onStop();

	/**
	 * Reports a failed run with a numeric code and a message.
	 */
	void onError(int code, String message);
}
