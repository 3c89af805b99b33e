/*
 * Empty implementation of every BackupListener callback, so a listener can extend it and override
 * only the events it needs. Each method ignores its arguments and returns at once.
 */
package com.qihoo.gallery.yunpan;

import com.qihoo.flexcloud.module.photo.PhotoBackupItem;
import com.qihoo.flexcloud.module.photo.PhotoNode;
import com.qihoo.gallery.data.Model.BaseMode;

import java.util.ArrayList;
import java.util.HashSet;

public class EmptyBackupListener implements BackupAndRestoreManager.BackupListener {
    @Override
    public void onPathResolved(String nid, String path) {

    }

    @Override
    public void onItemChanged(BaseMode baseMode, String nid, int flag, int what) {

    }

    @Override
    public void onPhotoSetUpdated(HashSet<PhotoBackupItem> items) {

    }

    @Override
    public void onPhotoNodesUpdated(ArrayList<PhotoNode> nodes) {

    }
}
