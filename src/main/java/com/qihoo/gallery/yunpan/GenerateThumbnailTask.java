/*
 * Goes through the BackupImageMode rows the database lists as pending and runs
 * BackupHelper.backupPhoto on each file. Result 1 marks the row as having a thumbnail, stores the
 * file's MD5, saves the row and passes it to DataManager. Result 2 sets restoreTime to 1 and saves
 * the row. Any other result leaves the row unchanged. At the end it asks the loader
 * BackupDataManager to schedule uploads.
 */
package com.qihoo.gallery.yunpan;

import com.qihoo.gallery.data.Model.BackupImageMode;
import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.db.ImageDBHelper;
import com.qihoo.gallery.data.bucket.DataManager;

import com.qihoo.utils.Logger;
import com.qihoo.utils.Md5Utils;

import java.io.File;
import java.util.Map;

public class GenerateThumbnailTask implements Runnable {

    private static boolean bRunning = false;

    @Override
    public void run() {
        // The static flag makes a run that starts while another is marked as running return
        // without doing anything.
        if(!bRunning) {
            bRunning = true;
            Map<String, BaseMode> tmps = ImageDBHelper.getInstance().loadPendingData(BackupImageMode.class);
            Logger.debug("BackupDataManager", "GenerateMediumImageThread size:" + tmps.size());
            // make medium image
            for (BaseMode m : tmps.values()) {
                // Entries of any other type are skipped.
                if (m instanceof BackupImageMode) {
                    int result = BackupHelper.backupPhoto(m.mData);
                    if(result == 1) {
                        ((BackupImageMode) m).isThumbnail = true;
                        ((BackupImageMode) m).strLastMd5 = Md5Utils.md5(new File(m.mData));
                        ((BackupImageMode) m).isUpdataFailed = true;
                        ImageDBHelper.getInstance().save(m);
                        DataManager.getInstance().updateModeFromBackup(((BackupImageMode) m).mData, 3, (BackupImageMode) m);
                    } else if(result == 2) {
                        ((BackupImageMode) m).restoreTime = 1;
                        ImageDBHelper.getInstance().save(m);
                    }
                }
            }
            // This runs even when no rows were pending.
            com.qihoo.gallery.data.loader.BackupDataManager.getInstance().scheduleUpload();
            bRunning = false;
        }
    }
}
