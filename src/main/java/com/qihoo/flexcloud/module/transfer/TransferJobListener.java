/*
 * Callback that receives one ArrayList of TransferJob records; it extends ErrorCallback.
 */
package com.qihoo.flexcloud.module.transfer;

import com.qihoo.flexcloud.module.ErrorCallback;

import java.util.ArrayList;

public interface TransferJobListener extends ErrorCallback {
	/**
	 * 任务列表
	 *
	 * @param list 列表
	 */
	void onJobs(ArrayList<TransferJob> list);
}
