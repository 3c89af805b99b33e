/*
 * Queries external MediaStore images through the base loader and parses each row with
 * ImageModeParse. Rows are grouped by bucket display name and, within a bucket, listed newest
 * first by date taken. deleteImage removes one image row by its id.
 */
package com.qihoo.gallery.data.loader;

import android.net.Uri;
import android.provider.MediaStore.Images;

import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.Model.ImageMode;
import com.qihoo.gallery.data.Model.parse.BaseModeParse;
import com.qihoo.gallery.data.Model.parse.ImageModeParse;
import com.qihoo.utils.AppContext;

import java.util.HashMap;
import java.util.Map;

public class ImageModeLoader extends BaseModeLoader<String, BaseMode> {
	private Map<Integer, ImageMode> imageCache = new HashMap<Integer, ImageMode>();

	public String[] getProjection() {
		return new String[] { Images.Media._ID, Images.Media.DATA, Images.Media.SIZE, Images.Media.DISPLAY_NAME,
				Images.Media.TITLE, Images.Media.DATE_ADDED, Images.Media.DATE_MODIFIED, Images.Media.MIME_TYPE,
				Images.Media.DESCRIPTION, Images.Media.LATITUDE, Images.Media.LONGITUDE, Images.Media.DATE_TAKEN,
				Images.Media.ORIENTATION, Images.Media.BUCKET_ID, Images.Media.BUCKET_DISPLAY_NAME, Images.Media.WIDTH,
				Images.Media.HEIGHT };
	}

	public Uri getContentUri() {
		return Images.Media.EXTERNAL_CONTENT_URI;
	}

	protected Uri getInternalContentUri() {
		return Images.Media.INTERNAL_CONTENT_URI;
	}

	/**
	 * For example, 7 gives "_id = 7", and any negative value returns null so that all rows are
	 * returned.
	 */
	@Override
	protected String getSelection(int maxRotation) {
		return maxRotation < 0 ? null : Images.Media._ID + " = " + maxRotation;
	}

	/**
	 * Null is used because the selection is built with the id written directly into it, not with
	 * placeholders.
	 */
	@Override
	protected String[] getSelectionArgs() {
		return null;
	}

	@Override
	protected BaseModeParse createParser() {
		return new ImageModeParse();
	}

	@Override
	protected String getSortOrder() {
		return "bucket_display_name, datetaken desc";
	}

	/**
	 * Deletes by mId from the external images table only. Returns true if at least one row was
	 * removed.
	 */
	public boolean deleteImage(ImageMode mode){
		return AppContext.getAppContext().getContentResolver().delete(getContentUri(), Images.Media._ID + " = " + mode.mId, null) > 0;
	}

}
