/*
 * A Runnable that uploads one photo node: it wraps the node in a one-element list and hands it to
 * CloudPhotoManager.uploadNodes, with the app storage directory as the target path. RestoreManager
 * posts it onto its own worker thread.
 */
package com.qihoo.gallery.yunpan;

import com.qihoo.flexcloud.module.photo.PhotoNode;
import com.qihoo.gallery.storage.GalleryStorage;

import java.util.ArrayList;

class PostNodeTask implements Runnable{
    final PhotoNode node;
    final RestoreManager owner;

    PostNodeTask(RestoreManager restoreManager, PhotoNode photoNode) {
        owner = restoreManager;
        node = photoNode;
    }

    @Override
    public void run() {
        ArrayList<PhotoNode> nodes = new ArrayList<>();
        nodes.add(node);
        CloudPhotoManager.getInstance().uploadNodes(nodes, GalleryStorage.appDirectory);
    }
}
