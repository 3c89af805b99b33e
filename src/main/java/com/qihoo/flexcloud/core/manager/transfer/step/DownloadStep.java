/*
 * First step of a download. It fetches the job's download info, copies the remote directory and
 * name into the job, and for non-empty files fetches the block list and prepares the local file.
 * On success it posts message 2000 with the job. A null info result makes execute return false,
 * which TransferStep.run turns into onError(null) and message 2100. prepareLocalFile is shared
 * with BlockDownloadStep. It creates the parent directory, records the local path through
 * TransferDao, and attaches one BlockFile to job.uploader, sized to the file length when the file
 * does not yet exist.
 */
package com.qihoo.flexcloud.core.manager.transfer.step;

import com.qihoo.flexcloud.core.beans.job.TransferJob;
import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.db.BlockFile;
import com.qihoo.flexcloud.core.db.TransferDao;
import com.qihoo.flexcloud.core.manager.ErrorHandler;
import com.qihoo.flexcloud.core.manager.FlexCloudCore;
import com.qihoo.flexcloud.core.manager.transfer.TransferContext;
import com.qihoo.flexcloud.core.net.CloudApi.DownloadApi;

import java.io.File;

/**
 * 准备下载：获取下载信息与数据块信息，并创建本地文件
 * 
 */
public class DownloadStep extends TransferStep {
    private TransferDao fileStatus;

    public DownloadStep(TransferJob job, TransferContext manager, TransferDao fileStatus) {
        super(job, manager);
        this.fileStatus = fileStatus;
    }

    @Override
    public boolean execute() throws Throwable {
        boolean prepared = true;
        //任务下载信息
        TransferJob downloadInfo = DownloadApi.getDownloadInfo(job, manager.getScheduler().user, this);
        // Without download info, the job keeps its old remote fields and the step reports failure.
        if (downloadInfo != null) {
            job.remoteDir = downloadInfo.remoteDir;
            job.remoteName = downloadInfo.remoteName;
            //文件大小大于0时才准备数据块与本地文件
            if (job.fsize > 0) {
                //block准备
                job.blocks = DownloadApi.getDownloadBlockInfo(job, manager.getScheduler().user, this);
                //文件创建/设置尺寸
                synchronized (job) {
                    // Same lock as BlockDownloadStep, so a block step cannot attach a second
                    // BlockFile for this job at the same moment.
                    prepareLocalFile(job, manager.getScheduler(), fileStatus);
                }
            }
            //通知下载准备完成
            sendMessage(2000, job);
        } else {
            prepared = false;
        }
        return prepared;
    }

    @Override
    public void onError(Throwable e) {
        // e is null when execute returned false rather than throwing.
        sendMessage(2100, new Object[] { job, e });
    }

    /**
     * prepare local file<br>
     * it will create directory, update the local file path<br>
     * and create a BlockFile
     * 
     * 准备本地文件【地址、数据对象】信息
     * 
     */
    public static void prepareLocalFile(TransferJob job, FlexCloudCore app, TransferDao fileStatus) throws Throwable {
        // Jobs already in error get no directory, path update or file object.
        if (!job.isError()) {
            //下载文件，设置本地文件保存路径
            if (job.uploader == null) {
                File target = new File(job.localFile);
                File parent = target.getParentFile();
                if (parent != null && !parent.isDirectory()) {
                    // Creates any missing intermediate directories as well.
                    parent.mkdirs();
                }

                //更新传输任务的本地文件路径
                fileStatus.updateLocalFile(job.id, job.localFile, app.dbHelper.getWritableDb());
                //数据对象
                try {
                    BlockFile f = new BlockFile(job.localFile);
                    AppLog.debug("downloader", "Use local file for job: " + job.toString() + ", local file path:" + job.localFile);
                    // An existing file is not resized here.
                    if (!f.exists()) {
                        AppLog.debug("downloader", "File does not exist, create and set size to " + job.fsize);
                        f.setSize(job.fsize);
                    }
                    // Assigned only after creation succeeds. If an exception is thrown, uploader
                    // stays null and the next caller tries again.
                    job.uploader = f;
                } catch (Throwable e) {
                    // IO failures while opening or sizing the file are passed to the error
                    // handler's IO check.
                    ErrorHandler.checkIoError(e, true);
                }
            }
        }
    }
}
