/*
 * Queries external MediaStore images with the same columns, order and selection as
 * ImageModeLoader, but parses rows with ImagePathParse. A lazily created shared instance is
 * available through getInstance, and the constructor stays public.
 */
package com.qihoo.gallery.data.loader;

import android.net.Uri;
import android.provider.MediaStore.Images;

import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.Model.ImageMode;
import com.qihoo.gallery.data.Model.parse.BaseModeParse;
import com.qihoo.gallery.data.Model.parse.ImagePathParse;

import java.util.HashMap;
import java.util.Map;

public class ImagePathLoader extends BaseModeLoader<String, BaseMode> {
	private Map<Integer, ImageMode> imageCache = new HashMap<Integer, ImageMode>();
	public static ImagePathLoader instance;

	public String[] getProjection(){
		return new String[]{Images.Media._ID, Images.Media.DATA, Images.Media.SIZE, Images.Media.DISPLAY_NAME,
				Images.Media.TITLE, Images.Media.DATE_ADDED, Images.Media.DATE_MODIFIED, Images.Media.MIME_TYPE,
				Images.Media.DESCRIPTION, Images.Media.LATITUDE, Images.Media.LONGITUDE, Images.Media.DATE_TAKEN,
				Images.Media.ORIENTATION, Images.Media.BUCKET_ID, Images.Media.BUCKET_DISPLAY_NAME, Images.Media.WIDTH,
				Images.Media.HEIGHT};
	}

	public Uri getContentUri(){
		return Images.Media.EXTERNAL_CONTENT_URI;
	}

	protected Uri getInternalContentUri(){
		return Images.Media.INTERNAL_CONTENT_URI;
	}

	/**
	 * For example, 7 gives "_id = 7". The base query passes -1, so no filter is applied.
	 */
	@Override
	protected String getSelection(int maxRotation){
		return maxRotation < 0 ? null : Images.Media._ID + " = " + maxRotation;
	}

	@Override
	protected String[] getSelectionArgs(){
		return null;
	}

	@Override
	protected BaseModeParse createParser(){
		return new ImagePathParse();
	}

	/**
	 * Orders rows by bucket name, then newest first by date taken.
	 */
	@Override
	protected String getSortOrder(){
		return "bucket_display_name, datetaken desc";
	}

	/**
	 * Creates the instance on first call and returns the same one afterwards.
	 */
	public static ImagePathLoader getInstance(){
		if(null == instance){
			instance = new ImagePathLoader();
		}
		return instance;
	}

}
