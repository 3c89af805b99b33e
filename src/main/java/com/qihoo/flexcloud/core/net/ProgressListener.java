package com.qihoo.flexcloud.core.net;

public interface ProgressListener {

	/**
	 * 更新进度条
	 * 
	 * @param currentSize
	 * @param totalSize
	 */
	public void onProgress(long currentSize, long totalSize);
}
