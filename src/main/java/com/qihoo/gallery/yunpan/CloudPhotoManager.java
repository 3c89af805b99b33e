/*
 * A lazily created singleton that takes the photo backup module from the shared cloud client and
 * forwards the gallery's sync calls to it. Each wrapper passes its arguments unchanged to a single
 * module method, so what a call does is decided by the target named in its body, not by the
 * wrapper's name. resumeTasks is the only method that switches threads, moving the start call onto
 * the main thread. pauseTasks stops the backup service on the caller's thread.
 */
package com.qihoo.gallery.yunpan;

import android.content.Context;

import com.qihoo.flexcloud.core.manager.util.Dispatcher;
import com.qihoo.flexcloud.module.ProgressCallback;
import com.qihoo.flexcloud.module.photo.PhotoBackupModule;
import com.qihoo.flexcloud.module.photo.PhotoItemSetListener;
import com.qihoo.flexcloud.module.photo.PhotoListListener;
import com.qihoo.flexcloud.module.photo.PhotoNode;
import com.qihoo.flexcloud.module.photo.StringMapListener;
import com.qihoo.gallery.cloud.CloudClientHolder;
import com.qihoo.utils.thread.ThreadUtils;

import java.util.ArrayList;

public class CloudPhotoManager {

    /**
     * Created on the first getInstance call; the constructor reads the module from
     * CloudClientHolder, so that holder must already have a client by then.
     */
    private static CloudPhotoManager instance = null;

    /**
     * Public and replaceable through setPhotoClient; every wrapper reads it at call time, so a
     * replacement applies from the next call onward.
     */
    public PhotoBackupModule photoClient = null;
    private CloudPhotoManager(){
        photoClient = CloudClientHolder.getInstance().getFlexCloudClient().getPhotoModule();
    }

    /**
     * Checks again inside the class lock, so two threads racing on the first call do not both
     * construct an instance.
     */
    public static CloudPhotoManager getInstance() {
        if (instance == null) {
            synchronized (CloudPhotoManager.class) {
                if (instance == null) {
                    instance = new CloudPhotoManager();
                }
            }
        }
        return instance;
    }

    /**
     * Swapping the module immediately calls BackupAndRestoreManager.startBackup.
     */
    public void setPhotoClient(PhotoBackupModule photoClient) {
        this.photoClient = photoClient;
        BackupAndRestoreManager.getInstance().startBackup();
    }

    /**
     * Null listeners are ignored rather than passed to the module; removeSyncListener does the
     * same.
     */
    public void addSyncListener(Dispatcher listener) {
        if (listener != null){
            photoClient.addListener(listener);
        }
    }

    public void removeSyncListener(Dispatcher listener) {
        if (listener != null){
            photoClient.removeListener(listener);
        }
    }

    /**
     * Returns the module's setBackupEnabledAndService result, with the nowifi flag passed as
     * given.
     */
    public boolean startSync(Context context, boolean nowifi) {
        return photoClient.setBackupEnabledAndService(context, nowifi);
    }

    public void stopSync(Context context, boolean nocharge) {
        photoClient.setChargingOnly(context, nocharge);
    }

    /**
     * Delegates to setWifiOnly with the nodb flag and returns its result.
     */
    public boolean isSyncing(Context context, boolean nodb) {
        return photoClient.setWifiOnly(context, nodb);
    }

    public void setAutoRestore(Context context, boolean autoRestore) {
    }

    public void addPaths(Context context, ArrayList<String> paths) {
        photoClient.stopBackupForPaths(context, paths);
    }

    public void queryPhotos(ProgressCallback callback, boolean start, boolean end) {
        photoClient.setTaskState(callback, start, end);
    }

    public void setPageSize(PhotoListListener callback, int size) {
        photoClient.loadPhotos(callback, size);
    }

    public void deletePaths(ProgressCallback callback, ArrayList<String> paths) {
        photoClient.setTaskPaths(callback, paths);
    }

    public void uploadPhotos(StringMapListener listener, ArrayList<String> paths, int size, int status) {
        photoClient.loadAlbums(listener, paths, size, status);
    }

    public void refreshSync(){
        photoClient.stopBackup();
    }

    public void uploadNodes(ArrayList<PhotoNode> nodes, String path) {
        photoClient.backupPhotos(nodes, path);
    }

    public void setObserver(PhotoItemSetListener observer) {
        photoClient.addBackupSetListener(observer);
    }

    public void downloadPhotos(PhotoListListener callback, ArrayList<String> nids, int type) {
        photoClient.loadPhotosByPaths(callback, nids, type);
    }

    /**
     * Stops the backup service on whatever thread calls it; RestoreManager calls it from its
     * worker thread before each node upload.
     */
    public void pauseTasks(){
        photoClient.getBackupService().stopSync();
    }

    public void resumeTasks(){
        // The SDK starts backup on the main thread only; RestoreManager calls this on its worker.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                photoClient.getBackupService().startSync();
            }
        });
    }
}
