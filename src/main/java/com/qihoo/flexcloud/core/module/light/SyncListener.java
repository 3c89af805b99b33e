/*
 * Callbacks a sync reports through: the total count, progress with the current item, finish, an
 * error code with its message, and status.
 */
package com.qihoo.flexcloud.core.module.light;

import com.qihoo.flexcloud.core.manager.util.Dispatcher;

public interface SyncListener extends Dispatcher {
	void onCount(int total);
	void onProgress(int progress, int current);
	void onFinish();
	void onError(int code, String errMsg);
	void onState(int status);
	
}
