/*
 * Upload-side block that adds the server path and token, upload state, a found flag and an attempt
 * count to TransferBlock. Its toString also shows the found flag and block hash.
 */
package com.qihoo.flexcloud.core.beans.transfer;

import com.qihoo.flexcloud.core.beans.job.TransferBlock;

import java.util.Locale;

public class UploadBlock extends TransferBlock {
	public String serverPath;

	public String serverToken;

	public int uploadState;

	public int foundFlag;

	public int attempts;

	@Override
	public String toString() {
		return String
				.format(Locale.getDefault(),
						"[UploadBlock: bidx=%d, id=%d, jobId=%d, boffset=%d, bsize=%d, found=%d, bhash=%s status=%d]",
						blockIndex, id, jobId, blockOffset, blockSize,
						foundFlag, blockHash, status);
	}
}
