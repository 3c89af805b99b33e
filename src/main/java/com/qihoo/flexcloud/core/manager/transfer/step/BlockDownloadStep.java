/*
 * Downloads one block of a transfer job and writes it into the job's local file at the block's
 * offset. execute first makes sure the job has its local file object. It does this under the job's
 * lock, so parallel block steps on one job attach a single BlockFile. It then fetches the block,
 * checks its length, writes it unless cancelled and posts message 2001 with the job and block.
 * Progress callbacks record the bytes received in the block's doneSize. onError posts 2101 and
 * zeroes that count.
 */
package com.qihoo.flexcloud.core.manager.transfer.step;

import com.qihoo.flexcloud.core.beans.job.TransferBlock;
import com.qihoo.flexcloud.core.beans.job.TransferJob;
import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.db.TransferDao;
import com.qihoo.flexcloud.core.manager.ErrorHandler;
import com.qihoo.flexcloud.core.manager.transfer.TransferContext;
import com.qihoo.flexcloud.core.net.CloudApi.DownloadApi;
import com.qihoo.flexcloud.core.net.ProgressListener;
import com.qihoo.flexcloud.core.util.ManagedRuntimeException;

/**
 * 下载指定数据块
 * 
 */
public class BlockDownloadStep extends TransferStep implements ProgressListener {
    private TransferBlock block;
    private TransferDao fileStatus;

    public BlockDownloadStep(TransferJob job, TransferBlock block, TransferContext manager, TransferDao fileStatus) {
        super(job, manager);
        this.block = block;
        this.fileStatus = fileStatus;
    }

    @Override
    public ProgressListener getProgressListener() {
        return this;
    }

    @Override
    public void onProgress(long currentLength, long totalLength) {
        // totalLength is ignored; only the running byte count of this block is kept.
        block.doneSize = currentLength;
    }

    /**
     * 本地对象保持单一性传递
     */
    @Override
    public boolean execute() throws Throwable {
        // DownloadStep prepares the file under the same lock. prepareLocalFile only creates a
        // BlockFile when job.uploader is null, so only one is ever assigned.
        synchronized (job) {
            DownloadStep.prepareLocalFile(job, manager.getScheduler(), fileStatus);
        }
        AppLog.debug("transf", "Start downloading block: " + block);
        try {
            byte[] data = DownloadApi.downloadBlock(block, job, manager.getScheduler().user, this);
            AppLog.debug("transf", "Finished downloading block: " + block);
            // A missing body, or one of the wrong length, becomes an exception, so the catch below
            // handles it like any other download error.
            if (data == null || data.length != block.blockSize) {
                throw new ManagedRuntimeException("Download block failed, server returned data size does not match expected size. Expected: "
                    + block.blockSize + ", Actual:" + (data == null ? "null" : data.length));
            }

            // When the job is in error or the stop flag is set, the bytes are discarded. The
            // message below is still attempted.
            if (!isCancelled()) {
                //存储数据
                job.uploader.write(data, block.blockOffset);//此动作直接修改本地文件，因此上方需要确保本地文件描述对象单一
            }
        } catch (Throwable e) {
            AppLog.debug(
                "transf",
                "Download block error: " + block + ". Job already failed " + job.channel + " times. " + job.toString(),
                e);
            // Any error from the download, the length check or the write ends up here.
            ErrorHandler.checkIoError(e, true);
        }
        // Posted whether or not the data was written. sendMessage drops it if the stop flag is
        // missing or set.
        sendMessage(2001, new Object[] { job, block });
        return true;
    }

    /**
     * 通知数据块下载失败，并清零已下载大小
     */
    @Override
    public void onError(Throwable e) {
        sendMessage(2101, new Object[] { job, block, e });
        // Once reset, the block no longer counts toward the job's progress.
        block.doneSize = 0;
    }

}
