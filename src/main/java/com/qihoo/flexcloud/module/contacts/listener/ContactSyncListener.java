/*
 * Sync-run callbacks: start, per-step progress, success with local and remote counts, cancel, and
 * error code with message.
 */
package com.qihoo.flexcloud.module.contacts.listener;

import com.qihoo.flexcloud.core.manager.util.Dispatcher;

/**
 * Events of a two-way contacts sync.
 */
public interface ContactSyncListener extends Dispatcher {
	void onStart();

	void onProgress(int step, int progress);

	void onSuccess(int localCount, int remoteCount);

	void onCancel();

	void onError(int code, String message);
}
