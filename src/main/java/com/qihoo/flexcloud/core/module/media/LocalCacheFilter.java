/*
 * Extends the basic photo filter: when the base check returns false, the result becomes whether
 * the upload cache holds a row for the node's path and size.
 */
package com.qihoo.flexcloud.core.module.media;

import com.qihoo.flexcloud.core.db.UploadCacheDao;
import com.qihoo.flexcloud.core.manager.FlexCloudCore;
import com.qihoo.flexcloud.module.photo.PhotoNode;

/*
 * 排除已经上传了的备份图片
 */
class LocalCacheFilter extends MediaQuery.BasicPhotoFilter {

    final FlexCloudCore session;
    LocalCacheFilter(FlexCloudCore mApp) {
        session = mApp;
    }

    @Override
    public boolean accept(PhotoNode node) {
        boolean reject = super.accept(node);
        if (!reject) {
            // Type 4 maps to cache type 3, every other type to 2.
            int uploadType = (node.type == 4L) ? 3 :
                    2;
            reject = UploadCacheDao.exists(session.dbHelper.getWritableDb(),
                    uploadType, node.path_local, node.size);
        }
        return reject;
    }
}
