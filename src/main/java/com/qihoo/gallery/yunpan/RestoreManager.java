/*
 * Runs cloud restore work in order on one background HandlerThread. Callers enqueue either a photo
 * node to upload (what 1) or a finished transfer job (what 2); a message with what 3 refreshes a
 * model's listeners without any file work. A node message pauses backup tasks and then posts a
 * PostNodeTask to the same queue. A job message resumes tasks and finds the matching model by nid
 * in the backup cache and then the database. It then either moves the downloaded file into place
 * and passes it to the media scanner, or deletes it.
 */
package com.qihoo.gallery.yunpan;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.qihoo.flexcloud.module.photo.PhotoNode;
import com.qihoo.flexcloud.module.transfer.TransferJob;
import com.qihoo.gallery.data.Model.BackupImageMode;
import com.qihoo.gallery.data.Model.BackupMode;
import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.Model.ServerImageMode;
import com.qihoo.gallery.data.bucket.BackupDataManager;
import com.qihoo.gallery.data.bucket.DataManager;
import com.qihoo.gallery.data.db.ImageDBHelper;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.FileUtils;
import com.qihoo.utils.Logger;

import java.io.File;

/**
 * 服务端数据恢复
 */
public class RestoreManager {
    public static final String TAG = RestoreManager.class.getName();
    private static RestoreManager instance = null;
    private WorkerHandler handler;

    public static RestoreManager getInstance(){
        if (instance == null){
            synchronized ((RestoreManager.class)){
                if (instance == null){
                    instance = new RestoreManager();
                }
            }

        }
        return instance;
    }

    private RestoreManager(){
        // The thread is started before its Looper is taken, because getLooper waits until the
        // running thread has prepared one.
        HandlerThread thread = new HandlerThread(TAG, 10);
        thread.start();
        handler = new WorkerHandler(thread.getLooper());
    }

    /**
     * Message codes are shared with WorkerHandler: 1 is a node upload, 2 a restore job, 3 a model
     * update. Messages are handled one at a time, in the order they were sent.
     */
    public void enqueueNode(PhotoNode photoNode){
        Message msg = handler.obtainMessage();
        msg.what = 1;
        msg.obj = photoNode;
        handler.sendMessage(msg);
    }

    public void enqueueRestoreJob(TransferJob job){
        Message msg = handler.obtainMessage();
        msg.what = 2;
        msg.obj = job;
        handler.sendMessage(msg);
    }

    private class WorkerHandler extends Handler{

        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: {
                    PhotoNode photoNode = (PhotoNode) msg.obj;
                    if (photoNode != null) {
                        // Backup tasks are paused before the upload is posted, so stopSync has
                        // already been called when the upload runs.
                        CloudPhotoManager.getInstance().pauseTasks();
                        postNodeTask(photoNode);
                    }
                    break;
                }
                case 2:
                    CloudPhotoManager.getInstance().resumeTasks();
                    // resumeTasks only posts to the main thread, so the restore job below may
                    // start before backup has actually resumed.
                    handleRestoreJob(msg);
                    break;
                case 3:
                    handleModeUpdate(msg);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The job, its nid and its localPath must all be present; if any one is missing it is only
     * logged and nothing else happens.
     */
    private void handleRestoreJob(Message msg){
        TransferJob job = (TransferJob) msg.obj;
        if (job == null) {
            Logger.log(TAG, "onRestoreSuccess job is null");
        } else if (TextUtils.isEmpty(job.nid)) {
            Logger.log(TAG, "onRestoreSuccess nid is null");
        } else if (TextUtils.isEmpty(job.localPath)) {
            Logger.log(TAG, "onRestoreSuccess localFile is null");
        } else {
            // Lookup order is the in-memory backup cache, then the database as BackupImageMode,
            // then as ServerImageMode; the first non-null result is used.
            BackupMode baseMode = (BackupMode) BackupDataManager.getInstance().getBackupMode(job.nid);
            if (baseMode == null) {
                baseMode =  (BackupMode) ImageDBHelper.getInstance().loadByNid(BackupImageMode.class, job.nid);
                if (baseMode == null) {
                    baseMode = (BackupMode) ImageDBHelper.getInstance().loadByNid(ServerImageMode.class, job.nid);
                }
            }
            // prepareModeData runs only for a model that was found and is not flagged
            // isRemovedFailed. On success, listeners hear the change with the local path, and the
            // final mData path is scanned so the media store lists it.
            if (baseMode != null && !baseMode.isRemovedFailed
                    && BackupHelper.prepareModeData(job.localPath, baseMode)) {
                    BackupAndRestoreManager.getInstance().dispatchItemChanged(baseMode, job.localPath, 1, 0);
                    DataManager.getInstance().notifyMediaChanged(System.currentTimeMillis());
                    scanMediaFile(AppContext.getAppContext(), baseMode.mData);
            } else if (baseMode != null && baseMode.isRemovedFailed || baseMode == null) {
                DataManager.getInstance().notifyMediaChanged(System.currentTimeMillis());
                if (!FileUtils.deleteFile(job.localPath)) {
                    Logger.log(TAG, "nnnnnnnn  deleteMode false path= " + job.localPath);
                }
            }
        }
    }


    /**
     * Unlike handleRestoreJob, this looks only in the database, not the backup cache, and needs no
     * local path; it dispatches the change with a null path.
     */
    private void handleModeUpdate(Message msg) {
        TransferJob job = (TransferJob) msg.obj;
        if (job == null) {
            Logger.log(TAG, "onRestoreSuccess job is null");
        } else if (TextUtils.isEmpty(job.nid)) {
            Logger.log(TAG, "onRestoreSuccess nid is null");
        } else {
            BaseMode baseMode = ImageDBHelper.getInstance().loadByNid(BackupImageMode.class, job.nid);
            if (baseMode == null) {
                baseMode = ImageDBHelper.getInstance().loadByNid(ServerImageMode.class, job.nid);
            }
            if (baseMode != null) {
                BackupAndRestoreManager.getInstance().dispatchItemChanged(baseMode, null, 0, 0);
            }
        }
    }

    private void postNodeTask(PhotoNode photoNode) {
        // Posted to the same handler rather than run inline, so the upload waits behind any
        // messages already queued.
        handler.post(new PostNodeTask(this, photoNode));
    }

    /**
     * Asks the system media scanner to index one file by broadcasting its file Uri; path must not
     * be null, because new File(null) throws.
     */
    public void scanMediaFile(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(path);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        context.sendBroadcast(intent);
    }
}
