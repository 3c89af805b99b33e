package com.qihoo.flexcloud.module.transfer;

import com.qihoo.flexcloud.module.ErrorCallback;

import java.util.ArrayList;

/**
 * Delivers jobs split into three queues: large files, normal files, and thumbnails.
 */
public interface TransferJobGroupListener extends ErrorCallback {
	/**
	 * 文件组列表
	 *
	 * @param largeFile 大文件队列
	 * @param normal 正常稍小文件队列
	 * @param miniFile 缩略图文件队列
	 */
	void onJobGroups(ArrayList<TransferJob> largeFile,
                     ArrayList<TransferJob> normal,
                     ArrayList<TransferJob> miniFile);
}
