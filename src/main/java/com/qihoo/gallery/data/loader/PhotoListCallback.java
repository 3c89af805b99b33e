/*
 * Receives the cloud photo list for DataLoadingState.loadCloudList and decides how the load goes
 * on. A non-empty list goes to the worker thread for URL batching, and an empty one ends the load
 * at once. A null list or an error ends it as a failure.
 */
package com.qihoo.gallery.data.loader;

import com.qihoo.flexcloud.module.photo.PhotoListListener;
import com.qihoo.flexcloud.module.photo.PhotoNode;
import com.qihoo.gallery.data.Model.ServerImageMode;
import com.qihoo.gallery.data.db.ImageDBHelper;
import com.qihoo.utils.Logger;

import java.util.ArrayList;

class PhotoListCallback implements PhotoListListener {
    final DataLoadingState manager;

    PhotoListCallback(DataLoadingState manager) {
        this.manager = manager;
    }

    @Override
    public void onPhotosLoaded(ArrayList<PhotoNode> arrayList, String path, boolean hasMore) {
        Logger.log("BackupDataManager", "getYunPanPhotoList onSuccess");
        if (arrayList != null) {
            Logger.log("BackupDataManager", "getYunPanPhotoList server count :" + arrayList.size());
            if (arrayList.size() == 0) {
                // An empty cloud finishes the load with the empty serverImages map and wipes the
                // local ServerImageMode table.
                manager.notifyLoaded(manager.serverImages);
                ImageDBHelper.getInstance().clearTable(ServerImageMode.class);
            } else {
                manager.postPhotoNodes(arrayList);
            }
        } else {
            // A null list is reported as a failure, the same as onError.
            manager.notifyFailed();
        }
    }

    @Override
    public void onError(int code, String message) {
        Logger.log("BackupDataManager", "getYunPanPhotoList onFailure:" + code + "|" + message);
        manager.notifyFailed();
    }
}
