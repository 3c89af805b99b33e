/*
 * Executor body of loadVideoData: replaces the manager's videoModes with a fresh loader map and
 * joins video thumbnails into it. It leaves imageModes and the listeners untouched, so nobody is
 * notified.
 */
package com.qihoo.gallery.data.bucket;

import com.qihoo.gallery.data.Model.parse.VideoModeParse;
import com.qihoo.gallery.data.loader.VideoModeLoader;
import com.qihoo.gallery.data.loader.VideoThumbNailQuery;

class LoadVideoDataTask implements Runnable {
	final DataManager dataManager;

	LoadVideoDataTask(final DataManager dataManager) {
		this.dataManager = dataManager;
	}

	@Override
	public void run() {
		dataManager.videoModes = VideoModeLoader.getInstance().loadMap();
		final VideoModeParse videoModeParse = new VideoModeParse();
		videoModeParse.combineVideoAndThumbnail(dataManager.videoModes, new VideoThumbNailQuery()
				.loadMap());
	}
}
