/*
 * Flattens a core transfer job bean into a plain record for callers. fromBean copies each value
 * into a new object, and toString prints every field.
 */
package com.qihoo.flexcloud.module.transfer;

import com.qihoo.flexcloud.core.beans.transfer.UploadJobInfo;

import java.util.Locale;

public class TransferJob {
	public long jobId;
	public int transferType;		//下载还是上传
	public int transferSubType;
	public int stage;
	public int status;
	public int displayProgress;

	public long createTime;
	public long finishedTime;
	public String nid;
	public long fsize;
	public String remotePath;
	public String localPath;					//本地文件地址
	public String uri;
	public int compress;
	public boolean autoCommit;
	public int errNumber;
	public String errorDesc;
	
	public static TransferJob fromBean(com.qihoo.flexcloud.core.beans.job.TransferJob bean) {
        TransferJob record = new TransferJob();
		// A null bean throws NullPointerException at this first read.
		record.jobId = bean.id;
		// 1 for an UploadJobInfo bean and 2 for any other, so every non-upload job counts as 2.
		record.transferType = (bean instanceof UploadJobInfo ? 1 : 2);
		// Several fields take bean values under other names. transferSubType is priority, stage is
		// retryCount, displayProgress is sentBlocks, createTime is speed and finishedTime is
		// lastUpdateTime.
		record.transferSubType = bean.priority;
		record.stage = bean.retryCount;
		record.status = bean.status;
		record.displayProgress = bean.sentBlocks;
		record.createTime = bean.speed;
		record.finishedTime = bean.lastUpdateTime;
		
		record.nid = bean.nid;
		record.fsize = bean.fsize;
		record.remotePath = bean.fpath;
		record.localPath = bean.localFile;
		
		// Only uploads fill uri, compress and autoCommit; for other jobs these stay null, 0 and
		// false.
		if (bean instanceof UploadJobInfo) {
			record.uri = ((UploadJobInfo)bean).mediaPath;
			record.compress = ((UploadJobInfo) bean).photoCompress;
			record.autoCommit = ((UploadJobInfo)bean).isPhoto();
		}
		
		// errNumber and errorDesc come from the bean's extraType and extraValue.
		record.errNumber = bean.extraType;
		record.errorDesc = bean.extraValue;
		
		return record;
    }
	
	public String toString() {
		return String.format(Locale.getDefault(), 
				"[TransferJob: id=%d, transferType=%d, transferSubType=%d, " +
				"stage=%d, status=%d, displayProgress=%d, " +
				"createTime=%d, finishedTime=%d, nid=%s, fsize=%d, remotePath=%s, " +
				"localPath=%s, uri=%s, compress=%d, autoCommit=%s, " +
				"errNumber=%d, errorDesc=%s]", jobId, transferType, transferSubType,
				stage, status, displayProgress, 
				createTime, finishedTime, nid, fsize, remotePath,
				localPath, uri, compress, autoCommit,
				errNumber, errorDesc);
	}
}
