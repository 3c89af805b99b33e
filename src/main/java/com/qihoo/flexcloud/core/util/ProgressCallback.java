package com.qihoo.flexcloud.core.util;

/**
 * Progress of a batch: the count done so far; returning false stops the batch.
 */
public interface ProgressCallback {
	/**
	 * done is the count finished so far; return true to keep going.
	 */
	boolean onProgress(int done);
}
