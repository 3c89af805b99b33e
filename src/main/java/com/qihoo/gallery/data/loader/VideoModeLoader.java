/*
 * Queries external MediaStore videos through the base loader and parses each row with
 * VideoModeParse. It asks for duration where the image loaders ask for orientation, and it uses
 * the same bucket-then-newest order. It offers a lazily created shared instance and deleteVideo,
 * which removes one video row by id.
 */
package com.qihoo.gallery.data.loader;

import android.net.Uri;
import android.provider.MediaStore.Video;

import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.Model.VideoMode;
import com.qihoo.gallery.data.Model.parse.BaseModeParse;
import com.qihoo.gallery.data.Model.parse.VideoModeParse;
import com.qihoo.utils.AppContext;

import java.util.HashMap;
import java.util.Map;

public class VideoModeLoader extends BaseModeLoader<String, BaseMode> {
	private Map<Integer, VideoMode> videoCache = new HashMap<Integer, VideoMode>();
	public static VideoModeLoader instance;

	public String[] getProjection(){
		return new String[]{Video.Media._ID, Video.Media.DATA, Video.Media.SIZE, Video.Media.DISPLAY_NAME,
				Video.Media.TITLE, Video.Media.DATE_ADDED, Video.Media.DATE_MODIFIED, Video.Media.MIME_TYPE,
				Video.Media.DESCRIPTION, Video.Media.LATITUDE, Video.Media.LONGITUDE, Video.Media.DATE_TAKEN,
				Video.Media.DURATION, Video.Media.BUCKET_ID, Video.Media.BUCKET_DISPLAY_NAME, Video.Media.WIDTH,
				Video.Media.HEIGHT};
	}

	public Uri getContentUri(){
		return Video.Media.EXTERNAL_CONTENT_URI;
	}

	protected Uri getInternalContentUri(){
		return Video.Media.INTERNAL_CONTENT_URI;
	}

	/**
	 * For example, 9 gives "_id = 9", and a negative value means no filter.
	 */
	@Override
	protected String getSelection(int maxRotation){
		return maxRotation < 0 ? null : Video.Media._ID + " = " + maxRotation;
	}

	@Override
	protected String[] getSelectionArgs(){
		return null;
	}

	@Override
	protected BaseModeParse createParser(){
		return new VideoModeParse();
	}

	/**
	 * Orders rows by bucket name, then newest first by date taken.
	 */
	@Override
	protected String getSortOrder(){
		return "bucket_display_name, datetaken desc";
	}

	public static VideoModeLoader getInstance(){
		if(null == instance){
			instance = new VideoModeLoader();
		}
		return instance;
	}

	/**
	 * Deletes by mId from the external videos table only. Returns true if at least one row was
	 * removed.
	 */
	public boolean deleteVideo(VideoMode selectedVideo){
		return AppContext.getAppContext().getContentResolver().delete(getContentUri(), Video.Media._ID + " = " + selectedVideo.mId, null) > 0;
	}
}
