/*
 * Mutable record of one file block in a transfer job, giving where it sits in the file, how much
 * of it is done and its status. Its compact toString leaves out hash, time, done size and tag.
 */
package com.qihoo.flexcloud.core.beans.job;

import java.util.Locale;

/**
 * 数据块信息
 */
public class TransferBlock {
	public long id; // 数据块ID

	public long jobId; // 数据块所属作业ID

	public String blockTime;

	public String blockHash; // 数据块哈希

	public int blockIndex; // 数据块索引

	public long blockOffset; // 数据块所在文件的偏移量

	public long doneSize; // 数据量

	public long blockSize; // 数据块长度

	public int status = 0; // 数据块状态

	public long tag;

	@Override
	public String toString() {
		return String
				.format(Locale.getDefault(),
						"[TransferBlock: bidx=%d, id=%d, jobId=%d, boffset=%d, bsize=%d, status=%d]",
						blockIndex, id, jobId, blockOffset, blockSize, status);
	}
}
