/*
 * Process-wide singleton that connects the gallery to cloud photo sync. startBackup registers the
 * camera directories, a set observer, and an upload and a restore listener with CloudPhotoManager,
 * then starts a thread that prepares thumbnails. Upload events feed both BackupDataManager classes
 * and BackupSyncQueue, and restore events go to RestoreManager. Registered BackupListeners receive
 * path, item, set and node updates. dispatchItemChanged delivers on the main looper, while the
 * other dispatch methods call listeners on the caller's thread. Every listener access locks the
 * listener list.
 */
package com.qihoo.gallery.yunpan;

import android.os.Handler;
import android.os.Looper;

import com.qihoo.flexcloud.module.photo.PhotoBackupItem;
import com.qihoo.flexcloud.module.photo.PhotoBackupModule;
import com.qihoo.flexcloud.module.photo.PhotoNode;
import com.qihoo.flexcloud.module.transfer.FileInfo;
import com.qihoo.flexcloud.module.transfer.TransferJob;
import com.qihoo.flexcloud.module.transfer.TransferStatus;
import com.qihoo.gallery.data.Model.BackupImageInfo;
import com.qihoo.gallery.data.Model.BackupImageMode;
import com.qihoo.gallery.data.Model.BackupMode;
import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.Model.ImageMode;
import com.qihoo.gallery.data.Model.ServerImageInfo;
import com.qihoo.gallery.data.Model.ServerImageMode;
import com.qihoo.gallery.data.db.ImageDBHelper;
import com.qihoo.gallery.data.bucket.BackupDataManager;

import com.qihoo.gallery.helper.GalleryUtils;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.Logger;
import com.qihoo.utils.ToastUtils;
import com.qihoo.utils.thread.PriorityThreadFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BackupAndRestoreManager {

    public static String logTag = "BackupAndRestoreManager";
    private BackupCallback backupCallback;
    private RestoreCallback restoreCallback;

    private BackupAndRestoreManager() {

    }

    public static BackupAndRestoreManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Holder idiom: class initialization builds INSTANCE once, the first time getInstance touches
     * this class.
     */
    private static class InstanceHolder {
        private static BackupAndRestoreManager INSTANCE = new BackupAndRestoreManager();
    }

    /**
     * 启动备份服务
     */
    public void startBackup() {
        // Camera directories are set as the backup dirs. Auto backup and auto restore are both
        // switched off, so uploads are driven by BackupDataManager.scheduleUpload.
        ArrayList<String> directoryIds = GalleryUtils.getCameraDirIds();
        CloudPhotoManager.getInstance().addPaths(AppContext.getAppContext(), directoryIds);
        // Set changes reported by the cloud module reach this manager's listeners through
        // BackupSetForwarder.
        CloudPhotoManager.getInstance().setObserver(new BackupSetForwarder(this));
        CloudPhotoManager.getInstance().startSync(AppContext.getAppContext(), false);
        CloudPhotoManager.getInstance().setAutoRestore(AppContext.getAppContext(), false);

        // Callback
        backupCallback = new BackupCallback();
        restoreCallback = new RestoreCallback();
        // The fields keep these exact instances, so stopBackup can remove the same objects later.
        CloudPhotoManager.getInstance().addSyncListener(backupCallback);
        CloudPhotoManager.getInstance().addSyncListener(restoreCallback);
        // generate thumbnails for backed up images
        Thread thread = PriorityThreadFactory.create("compress",
                new GenerateThumbnailTask());
        // Thumbnail work runs on its own thread. A run that starts while GenerateThumbnailTask's
        // static flag shows another in progress returns without doing anything.
        thread.start();
    }


    /**
     * 暂停备份服务
     */
    public void stopBackup() {
        // The null checks allow stopBackup before any startBackup. Only the two listeners are
        // removed; the paths, observer and sync set up in startBackup are left as they are.
        if (backupCallback != null) {
            CloudPhotoManager.getInstance().removeSyncListener(backupCallback);
        }
        if (restoreCallback != null) {
            CloudPhotoManager.getInstance().removeSyncListener(restoreCallback);
        }
    }

    /**
     * A null mode cannot be restored; otherwise the mode itself decides.
     */
    public boolean canRestore(ImageMode mode) {
        if (mode != null) {
            return mode.canRestore();
        }
        return false;
    }

    /**
     * 开始恢复一张图片
     */
    public void restoreImage(ImageMode mode) {
        // Looks for a photo node in order: first the in-memory backup mode for the nid, then the
        // database row, loaded as a BackupImageMode or a ServerImageMode depending on the type of
        // the backup info. The first hit is handed to RestoreManager; if nothing is found, nothing
        // happens.
        if (mode != null) {
            // find photo node object and preview mode
            BackupMode backupMode = (BackupMode) BackupDataManager.getInstance().getBackupMode(mode.mBackupInfoMode.nid);
            if (backupMode != null && backupMode.mPhotoNode != null) {
                this.openPhotoNode(backupMode.mPhotoNode);
            } else if (mode.mBackupInfoMode instanceof BackupImageInfo) {
                // not find open backup preview imagemode
                BackupImageMode previewImage = (BackupImageMode) ImageDBHelper.getInstance().loadByNid(BackupImageMode.class, mode.mBackupInfoMode.nid);
                if (previewImage != null) {
                    this.openPhotoNode(previewImage.mPhotoNode);
                }
            } else if (mode.mBackupInfoMode instanceof ServerImageInfo) {
                // not find open backup preview imagemode
                ServerImageMode serverImage = (ServerImageMode) ImageDBHelper.getInstance().loadByNid(ServerImageMode.class, mode.mBackupInfoMode.nid);
                if (serverImage != null) {
                    this.openPhotoNode(serverImage.mPhotoNode);
                }
            }

        }
    }

    /**
     * Restores are queued with RestoreManager rather than downloaded here.
     */
    private void openPhotoNode(PhotoNode photoNode) {
        RestoreManager.getInstance().enqueueNode(photoNode);
    }

    /**
     * Guarded by locking on the list itself; ListenerDispatchTask iterates it under the same lock.
     */
    List<BackupListener> listeners = new ArrayList<>();
    public void addListener(BackupListener listener) {
        synchronized (listeners) {
            // Null and duplicate listeners are ignored, so each listener is notified once per
            // event.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(BackupListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void dispatchItemChanged(BaseMode baseMode, String nid, int flag, int what) {
        // Posted to the main looper, so onItemChanged always runs on the UI thread, after this
        // method has returned.
        new Handler(Looper.getMainLooper()).post(new ListenerDispatchTask(this, baseMode, nid, flag, what));
    }

    /**
     * Runs on the caller's thread while holding the list lock. A listener that adds or removes
     * listeners from inside this callback changes the list during iteration, and ArrayList's
     * iterator rejects that with ConcurrentModificationException.
     */
    public void dispatchSetUpdated(HashSet<PhotoBackupItem> items) {
        synchronized (listeners) {
            for (BackupListener listener : listeners) {
                listener.onPhotoSetUpdated(items);
            }
        }
    }

    /**
     * BackupSyncQueue calls this from its worker thread after a backed-up file's path is resolved,
     * so listeners run there, not on the UI thread.
     */
    public void dispatchPathResolved(String nid, String path) {
        synchronized (listeners) {
            for (BackupListener listener : listeners) {
                listener.onPathResolved(nid, path);
            }
        }
    }

    /**
     * Called from BackupSyncQueue's worker thread with the nodes fetched for uploaded nids.
     */
    public void dispatchPhotoNodes(ArrayList<PhotoNode> photoNodes) {
        synchronized (listeners) {
            for(BackupListener listener : listeners) {
                listener.onPhotoNodesUpdated(photoNodes);
            }
        }
    }


    /**
     * Upload-side listener. It collects the nids of finished uploads in pendingPaths and sends
     * them to BackupSyncQueue ten at a time, flushing any remainder on a status update. On every
     * tenth success it also asks the loader BackupDataManager to schedule more uploads.
     */
    private class BackupCallback implements PhotoBackupModule.TransferListener {

        @Override
        public void onStart() {

            Logger.debug(logTag, "Backup onSyncStart");
            // A new round starts with an empty batch; nids not yet flushed are dropped.
            pendingPaths.clear();
        }

        @Override
        public void onProgress(int progress, int cacheSize, TransferStatus transferStatus) {
            Logger.debug(logTag, "Backup onSyncProgress|" + progress + "|" + cacheSize + "|");

            // Only with debug logging on: shows the number of uploads still waiting.
            if (Logger.isDebug() && transferStatus != null
                    && transferStatus.uploadCount > 0) {
                ToastUtils.showShort(AppContext.getAppContext(), "正在备份，剩余：" + transferStatus.uploadCount);
            }
        }

        @Override
        public void onStatusUpdated(FileInfo localFile) {

            Logger.debug(logTag, "Backup onSyncStop");
            // This is the loader package's BackupDataManager, not the bucket one imported above.
            com.qihoo.gallery.data.loader.BackupDataManager.getInstance().scheduleUpload();

            // The leftover nids are copied and cleared, like the batch flush in onJobUpdated.
            if(pendingPaths.size() > 0) {
                BackupSyncQueue.getInstance().enqueuePaths(new ArrayList<String>(pendingPaths));
                pendingPaths.clear();
            }
        }

        @Override
        public void onError(int errorCode, String message) {

            Logger.debug(logTag, "Backup onSyncFaild:" + errorCode + "|" + message);
        }

        @Override
        public void onJobsLoaded(ArrayList<TransferJob> jobs) {

        }

        @Override
        public void onJobsLoadedWithCount(ArrayList<TransferJob> jobs, int waitingNum) {

            // Once jobs are loaded, the next uploads are scheduled.
            com.qihoo.gallery.data.loader.BackupDataManager.getInstance().scheduleUpload();
        }

        @Override
        public void onJobUpdated(TransferJob job) {
            Logger.debug(logTag, "Backup onSingleJobSuccess");
            Logger.debug(logTag, "job localFile:" + job.localPath);
            Logger.debug(logTag, "job fsize:" + job.fsize);

            // The bucket BackupDataManager records the success by uri and nid before the job goes
            // to the worker queue for its path lookup.
            BackupDataManager.getInstance().onBackupSuccess(job.uri, job.nid);
            // 上传成功后要通过该回调获取成功的节点，来查询缩略图和路径
            BackupSyncQueue.getInstance().enqueueJobResult(job);
            // The count lives as long as this callback instance; at the 10th, 20th, 30th success
            // and so on, another upload pass is scheduled.
            uploadCount++;
            Logger.debug(logTag, "uploadNum" + uploadCount);
            if (uploadCount % 10 == 0) {
                com.qihoo.gallery.data.loader.BackupDataManager.getInstance().scheduleUpload();
            }
            pendingPaths.add(job.nid);
            // The batch is cleared after each flush, so its size reaches 10 exactly when it is
            // full; e.g. the tenth nid sends all ten in one message. It is copied because the list
            // is cleared right after being handed over.
            if (pendingPaths.size() % 10 == 0) {
                ArrayList<String> nids = new ArrayList<String>();
                nids.addAll(pendingPaths);
                BackupSyncQueue.getInstance().enqueuePaths(nids);
                pendingPaths.clear();
            }
        }

        @Override
        public void onJobRemoved(TransferJob job) {
            Logger.debug(logTag, "Backup onSingleJobFaild" + " name:" + job.localPath);
        }

        @Override
        public void onStop() {
            Logger.debug(logTag, "Backup onTransferQueueChanged");
        }

        /**
         * Used by onJobUpdated; a new startBackup creates a new callback, so the count starts
         * again from 0.
         */
        int uploadCount = 0;
        @Override
        public Object dispatch(int i, Object... objects) {
            Logger.debug(logTag, "Backup actionPerformed i=" + i);
            return null;
        }

        /**
         * nids of finished uploads that have not yet been sent to BackupSyncQueue; only this
         * callback's methods use it.
         */
        private ArrayList<String> pendingPaths = new ArrayList<String> ();
    }

    /**
     * Both the job-updated and job-removed events end up in enqueueRestoreJob.
     */
    private class RestoreCallback implements PhotoBackupModule.TransferCallback {

        @Override
        public void onStart() {

            Logger.debug(logTag, "Restore onSyncStart");
        }

        @Override
        public void onProgress(int progress, int cacheSize, TransferStatus restoreStatus) {
            // restoreStatus may be null, so it is checked before being dereferenced.
            Logger.debug(logTag, "Restore onSyncProgress|" + progress + "|" + cacheSize + "|" + "downloadSpeedInBytes:" + (restoreStatus != null ? restoreStatus.downloadSpeedInBytes : "null"));

            // Only with debug logging on: shows the number of downloads still pending.
            if (Logger.isDebug() && restoreStatus != null
                    && restoreStatus.downloadCount > 0) {
                ToastUtils.showShort(AppContext.getAppContext(), "正在恢复，剩余：" + restoreStatus.downloadCount);
            }
        }

        @Override
        public void onStatusUpdated(FileInfo localFile) {

            Logger.debug(logTag, "Restore onSyncStop");
        }

        @Override
        public void onError(int errorCode, String message) {

            Logger.debug(logTag, "Restore onSyncFaild");
        }

        @Override
        public void onJobsLoaded(ArrayList<TransferJob> jobs) {

            Logger.debug(logTag, "Restore onSyncCancelJobs");
        }

        @Override
        public void onJobsLoadedWithCount(ArrayList<TransferJob> jobs, int waitingNum) {

            Logger.debug(logTag, "Restore onSyncPauseJobs");
        }

        @Override
        public void onJobUpdated(TransferJob job) {
            Logger.debug(logTag, "Restore onSingleJobFaild");

            // RestoreManager gets the job without any sign of which event fired, the same as in
            // onJobRemoved.
            RestoreManager.getInstance().enqueueRestoreJob(job);
        }

        @Override
        public void onJobRemoved(TransferJob job) {

            Logger.debug(logTag, "Restore onSingleJobSuccess");
            Logger.debug(logTag, "job localFile:" + job.localPath);
            Logger.debug(logTag, "job fsize:" + job.fsize);
            RestoreManager.getInstance().enqueueRestoreJob(job);
        }

        @Override
        public void onStop() {

            Logger.debug(logTag, "Restore onTransferQueueChanged");
        }

        @Override
        public Object dispatch(int i, Object... objects) {
            return null;
        }
    }

    /**
     * onItemChanged arrives on the main thread; the other three arrive on whatever thread called
     * the matching dispatch method. EmptyBackupListener provides empty versions of all four to
     * override.
     */
    public interface BackupListener {
        void onPathResolved(String nid,String path);

        void onItemChanged(BaseMode baseMode, String nid, int flag, int what);

        void onPhotoSetUpdated(HashSet<PhotoBackupItem> items);

        void onPhotoNodesUpdated(ArrayList<PhotoNode> nodes);
    }
}
