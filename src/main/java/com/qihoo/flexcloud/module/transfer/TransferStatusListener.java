/*
 * Callback handed a FileInfo, not a TransferStatus, as its status; it extends ErrorCallback.
 */
package com.qihoo.flexcloud.module.transfer;

import com.qihoo.flexcloud.module.ErrorCallback;

public interface TransferStatusListener extends ErrorCallback {
	/**
	 * status回调
	 *
	 * @param status 传输状态
	 */
	void onStatus(FileInfo status);
}
