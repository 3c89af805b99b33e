package com.qihoo.flexcloud.module.transfer;

/**
 * Counters of a transfer session or of the transfer list: first/last job time, total size, job
 * count, files transferred and failed.
 */
public class FileInfo {
	/**
	 * Boxed, so these four may be null; toString then prints null for count.
	 */
	public Long first;
	public Long last;
	public Long total;
	public Long count;
	public int transferredCount;
	public int failedCount;

	@Override
	public String toString() {
		return "FileInfo{transferred=" + transferredCount + ", failed=" + failedCount + ", count=" + count + "}";
	}
}
