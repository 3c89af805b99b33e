/*
 * Gives callers one entry point for photo backup. Settings and server queries are forwarded to the
 * BlockSync object from GlobalManager, and starting or stopping background backup goes through
 * static MediaSync calls. Each setter first reads the current value through its getter and writes
 * only when the value differs. The backup and Wi-Fi setters then notify on the main thread with
 * codes 0 and 11. The load and queue methods return nothing; their results come back through the
 * listener or callback passed in.
 */
package com.qihoo.flexcloud.module.photo;

import android.content.Context;

import com.qihoo.flexcloud.core.init.CoreEnv;
import com.qihoo.flexcloud.core.manager.GlobalManager;
import com.qihoo.flexcloud.core.manager.util.Dispatcher;
import com.qihoo.flexcloud.core.module.media.CsvListStore;
import com.qihoo.flexcloud.core.module.media.MediaSync;
import com.qihoo.flexcloud.module.InvocationRunner;
import com.qihoo.flexcloud.module.ListenerRegistry;
import com.qihoo.flexcloud.module.ProgressCallback;
import com.qihoo.flexcloud.module.transfer.FileInfo;
import com.qihoo.flexcloud.module.transfer.TransferJob;
import com.qihoo.flexcloud.module.transfer.TransferStatus;

import java.util.ArrayList;

public class PhotoBackupModule extends ListenerRegistry {
    /**
     * Created with the module and returned by getBackupService. As an inner class it is reachable
     * from this module, so backupPhotos can call its private backupNodes.
     */
    private BackupService backupService = new BackupService();

    /**
     * Registers the dispatcher with the shared BlockSync. Undo it with removeListener, passing the
     * same object.
     */
    public void addListener(Dispatcher listener) {
        GlobalManager.getInstance().getBlockSync().addListener(listener);
    }

    public void removeListener(Dispatcher listener) {
        GlobalManager.getInstance().getBlockSync().removeListener(listener);
    }

    /**
     * 设置照片是否自动备份到云端
     *
     * @param context context
     * @param enabled boolean
     * @return boolean
     */
    public boolean setBackupEnabled(Context context, boolean enabled) {
        // Compares against isBackupEnabled, which reads BlockSync's isUploading. Repeating the
        // current value therefore writes and notifies nothing, and the method returns true either
        // way.
        if (enabled != isBackupEnabled(context)) {
            GlobalManager.getInstance().getBlockSync().setBackupEnabled(enabled);

            notifyOnMainThread(0, enabled);
        }
        return true;
    }

    public boolean setBackupEnabledAndService(Context context, boolean enabled) {
        // The MediaSync start or stop runs even when setBackupEnabled found nothing to change.
        boolean result = setBackupEnabled(context, enabled);
        if (enabled) {
            MediaSync.syncOnChange(context, true);
        } else {
            MediaSync.stopBackup(context);
        }

        return result;
    }

    /**
     * 判断照片是否自动备份到云端
     *
     * @param context context
     * @return boolean
     */
    public boolean isBackupEnabled(Context context) {
        return GlobalManager.getInstance().getBlockSync().isUploading();
    }

    /**
     * 设置设备是否只在 WIFI 网络下自动同步照片
     * @param context context
     * @param wifi_only boolean
     * @return boolean
     */
    public boolean setWifiOnly(Context context, boolean wifi_only) {
        // Compares against isWifiOnly, which reads BlockSync's canSync, and sends code 11 only on
        // a change.
        if (wifi_only != isWifiOnly(context)) {
            GlobalManager.getInstance().getBlockSync().setWifiOnly(wifi_only);
            notifyOnMainThread(11, wifi_only);
        }
        return true;
    }

    /**
     * 查看设备是否只在 WIFI 网络下自动同步照片
     * @param context context
     * @return boolean
     */
    public boolean isWifiOnly(Context context) {
        return GlobalManager.getInstance().getBlockSync().canSync();
    }

    /**
     * 查看照片自动备份是否只在充电的时候进行备份
     *
     * @param context Context
     * @return boolean
     */
    public boolean isChargingOnly(Context context) {
        return GlobalManager.getInstance().getBlockSync().isPowerOk();
    }

    /**
     * 设置照片自动备份是否只在充电的时候进行备份
     *
     * @param context Context
     * @param flag    boolean
     */
    public void setChargingOnly(Context context, boolean flag) {

        // Unlike the other two setters, a change here sends no notification and returns nothing.
        if (isChargingOnly(context) != flag) {
            GlobalManager.getInstance().getBlockSync().setCharging(flag);
        }
    }


    public void addBackupSetListener(PhotoItemSetListener photoItemSetListener) {
        GlobalManager.getInstance().getBlockSync().setMediaCallback(photoItemSetListener);
    }

    /**
     * 启动照片备份任务
     */
    public void startBackup() {
        // Uses the application context held by CoreEnv. BackupService.startSync makes the same
        // call with false as the second argument.
        MediaSync.startAutoBackup(CoreEnv.appContext, true);
    }

    /**
     * 停止照片备份任务
     */
    public void stopBackup() {
        MediaSync.stopBackup(CoreEnv.appContext);
    }

    /**
     * 备份照片方法
     *
     * @param nodes
     * @param localPath
     */
    public void backupPhotos(ArrayList<PhotoNode> nodes, String localPath) {
        // The nodes and local path end up in BlockSync's queueRestoreJobs, through
        // BackupService.backupNodes.
        this.backupService.backupNodes(nodes, localPath);
    }


    public void stopBackupForPaths(Context context, ArrayList<String> paths){
        // If the path list can't be saved, the method stops here and no sync is triggered.
        if (!CsvListStore.saveList(context, paths)) {
            return;
        }

        // Sync is triggered, with false, only while backup is enabled; otherwise only the saved
        // list changes.
        if (isBackupEnabled(context)) {
            MediaSync.syncOnChange(context, false);
        }
    }


    /**
     * Non-static, so each instance belongs to one PhotoBackupModule. stopSync makes the same call
     * as the outer stopBackup.
     */
    public class BackupService {
        private void backupNodes(ArrayList<PhotoNode> nodes, String localPath) {
            GlobalManager.getInstance().getBlockSync().queueRestoreJobs(nodes, localPath);
        }

        public void startSync() {
            MediaSync.startAutoBackup(CoreEnv.appContext, false);
        }

        public void stopSync() {
            MediaSync.stopBackup(CoreEnv.appContext);
        }
    }

    public void setTaskState(ProgressCallback progressCallback, boolean findImage, boolean findVideo){
        // Queues BlockSync's local photo count with both flags; the result goes to
        // progressCallback.
        GlobalManager.getInstance().getBlockSync().queueLocalPhotoCount(progressCallback, findImage, findVideo);
    }

    public void loadPhotos(PhotoListListener photoList, int flag){
        GlobalManager.getInstance().getBlockSync().queueServerPhotoList(photoList, flag);
    }

      public void loadPhotosByPaths(PhotoListListener photoList, ArrayList<String> paths, int flag){
        GlobalManager.getInstance().getBlockSync().queueServerPhotosByNids(photoList, paths, flag);
    }


    public void setTaskPaths(ProgressCallback progressCallback, ArrayList<String> paths){
        // Despite the name, this calls queueDeleteServerPhotos with the paths, reporting through
        // progressCallback.
        GlobalManager.getInstance().getBlockSync().queueDeleteServerPhotos(progressCallback, paths);
    }

    public void loadAlbums(StringMapListener stringMapListener, ArrayList<String> paths, int page, int pageSize){
        // Passes the paths, page and pageSize to queueMultiPhotoThumbUrls. The result arrives as a
        // string map, not as an album list.
        GlobalManager.getInstance().getBlockSync().queueMultiPhotoThumbUrls(stringMapListener, paths, page, pageSize);
    }


    public BackupService getBackupService() {
        return this.backupService;
    }

    /** The number of photos on the server. */
    public void loadServerPhotoCount(ProgressCallback callback) {
        // Goes through InvocationRunner with the key "load_server_photo_count" instead of calling
        // BlockSync directly.
        InvocationRunner.run(GlobalManager.getInstance().getBlockSync(), "load_server_photo_count", callback);
    }

    /**
     * Declares the same callbacks as TransferCallback below. They are still separate types, so
     * implementing one does not make an object an instance of the other.
     */
    public interface TransferListener extends Dispatcher {

        void onStart();

        void onJobsLoaded(ArrayList<TransferJob> results);

        void onJobsLoadedWithCount(ArrayList<TransferJob> results,
                                   int count);

        void onJobUpdated(TransferJob item);

        void onStatusUpdated(FileInfo status);

        void onError(int type, String error);

        void onProgress(int totalProgress, int uploadProgress, TransferStatus status);

        void onStop();

        /**
         * 删除任务
         */
        void onJobRemoved(TransferJob jobId);
    }

    public interface TransferCallback extends Dispatcher {

        void onStart();

        void onJobsLoaded(ArrayList<TransferJob> results);

        void onJobsLoadedWithCount(ArrayList<TransferJob> results,
                                   int count);

        void onJobUpdated(TransferJob item);

        void onStatusUpdated(FileInfo status);

        void onError(int type, String error);

        void onProgress(int totalProgress, int uploadProgress, TransferStatus status);

        void onStop();

        /**
         * 删除任务
         */
        void onJobRemoved(TransferJob jobId);
    }
}
