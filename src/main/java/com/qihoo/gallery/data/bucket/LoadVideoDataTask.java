package com.qihoo.gallery.data.bucket;

import com.qihoo.gallery.data.Model.parse.VideoModeParse;
import com.qihoo.gallery.data.loader.VideoLoader;
import com.qihoo.gallery.data.loader.VideoThumbnailLoader;

class LoadVideoDataTask implements Runnable {
	final DataManager dataManager;

	LoadVideoDataTask(final DataManager dataManager) {
		this.dataManager = dataManager;
	}

	@Override
	public void run() {
		// Runs on a background thread and replaces videoModes without locking, and it does not
		// merge the result into imageModes.
		dataManager.videoModes = VideoLoader.getInstance().loadMap();
		final VideoModeParse videoModeParse = new VideoModeParse();
		videoModeParse.combineVideoAndThumbnail(dataManager.videoModes, new VideoThumbnailLoader()
				.loadMap());
	}
}
