package com.qihoo.flexcloud.module.contacts.listener;

import com.qihoo.flexcloud.core.manager.util.Dispatcher;

/**
 * Events of a contacts restore from a server version.
 */
public interface ContactRestoreListener extends Dispatcher {
	void onStart();

	void onProgress(int step, int progress);

	void onSuccess();

	/**
	 * A restore can pause; a sync reports onCancel instead.
	 */
	void onPause();

	void onError(int code, String message);
}
