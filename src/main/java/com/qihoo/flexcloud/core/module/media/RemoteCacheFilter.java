/*
 * Adds an upload cache check on top of the strict photo filter: when the strict check returns
 * false, the result is whether a cache row exists for the node's path and size.
 */
package com.qihoo.flexcloud.core.module.media;

import com.qihoo.flexcloud.core.db.UploadCacheDao;
import com.qihoo.flexcloud.core.manager.FlexCloudCore;
import com.qihoo.flexcloud.module.photo.PhotoNode;

/*
 * 在严格过滤的基础上排除已经在上传缓存中的照片
 */
class RemoteCacheFilter extends MediaQuery.StrictPhotoFilter {
	
	final FlexCloudCore session;
	RemoteCacheFilter(FlexCloudCore mApp) {
		session = mApp;
	}
	@Override
	public boolean accept(PhotoNode node) {
		boolean reject = super.accept(node);
		if (!reject) {
			int uploadType = (node.type == 4L) ? 3 :
	            2;
			reject = UploadCacheDao.exists(session.dbHelper.getWritableDb(), 
					uploadType, node.path_local, node.size);
		}
		return reject;
	}
}
