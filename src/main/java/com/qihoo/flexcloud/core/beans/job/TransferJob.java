/*
 * Base record for an upload or download job, generic over its block type so that subclasses keep
 * their own block list. Besides file, path and server fields it carries counters for blocks and
 * progress, a status code that isError classifies, and two block sums that read the blocks list.
 */
package com.qihoo.flexcloud.core.beans.job;

import com.qihoo.flexcloud.core.db.BlockFile;
import com.qihoo.flexcloud.core.net.ServerHost;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 上传下载作业基础类
 */
public class TransferJob<B extends TransferBlock> {
	public int retryCount;

    public int priority; //优先级

    public String fileName; // 文件名

	public String jobType;

	public String errorMessage;

	public String remark;

	public int extraType;

	public String extraValue;

    public int extraFlag = 0;

	public long lastUpdateTime;

    public ServerHost serverHost = new ServerHost();

    public String remoteName;

	public String localFile; // 本地全路径名称

    public String remoteDir;

	public String nid;

	public String gid;

	public String fpath; // 文件云端路径

	public String ownerUid; // file ctime (s)

	public String createTime; // file mtime (s)

	public int channel; // block failures of the current run

	public long fsize = 0;

	public String fileHash; // 文件哈希

	public long speed = 0;

	public long id = 0;

	public int totalBlock = 0; //数据块总数

	public int startBlock = 0;

	public int sentBlocks = 0;

	public int progress = 0;

	public int status = 0;

	public int retryLimit = 0;

	public int mediaType; // 媒体类型

	public ArrayList<B> blocks = new ArrayList<B>();

	// 中间变量
	public BlockFile uploader; // 保存uploader对象

	public TransferJob() {
	}

	// 已完成的字节数，不超过文件大小
	public long computeProgress() {
		// Each block with status 2 counts as a fixed 524288 bytes whatever its blockSize, each
		// status 0 block adds its doneSize, and other statuses add nothing. For example, two
		// status-2 blocks plus one status-0 block with doneSize 100000 give 1148576, which is cut
		// to fsize if that is smaller. Any exception while iterating is printed, and the running
		// total is returned without the cap.
		long total = 0;
		try {
			for (TransferBlock block : blocks) {
				if (block.status == 2) {
					total = total + 524288L;
				} else if (block.status == 0) {
					total = total + block.doneSize;
				}
			}
			if (total > fsize) {
				total = fsize;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return total;
	}

	// 将所有的数据块已完成大小进行累加
	public long sumCompletedBlockSize() {
		long total = 0;
		try {
			for (TransferBlock block : blocks) {
				// Unlike computeProgress, status 2 blocks add nothing here, and only the doneSize
				// of status 0 blocks is summed.
				if (block.status == 0) {
					total = total + block.doneSize;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return total;
	}

	//判断上传任务是否被出现错误
	public boolean isError() {
		// Exactly these six status codes count as errors, and any other value, including 0, is not
		// one.
		return status == 4444 || status == 10000 || status == 1010
				|| status == 1020 || status == 1000 || status == 1100;
	}

	@Override
	public String toString() {
		return String
				.format(Locale.getDefault(),
						"[TransferJob: localFile=%s, id=%d, nid=%s, gid=%s, fpath=%s, fsize=%d, status=%d, totalBlock=%d, progress=%d]",
						localFile, id, nid, gid, fpath, fsize, status,
						totalBlock, progress);
	}
}
