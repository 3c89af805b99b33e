/*
 * Supplies the settings BaseModeLoader uses to query image thumbnail rows from the MediaStore
 * external and internal tables and to parse them into ThumbNailMode.
 */
package com.qihoo.gallery.data.loader;

import android.net.Uri;
import android.provider.MediaStore;

import com.qihoo.gallery.data.Model.ThumbNailMode;
import com.qihoo.gallery.data.Model.parse.BaseModeParse;
import com.qihoo.gallery.data.Model.parse.ThumbNailModeParse;

public class ThumbNailQuery extends BaseModeLoader<Integer, ThumbNailMode> {
	
	@Override
	protected BaseModeParse createParser() {
		
		return newThumbNailParse();
	}

	@Override
	protected String[] getProjection() {
		String[] projection = {MediaStore.Images.Thumbnails._ID,
	    		MediaStore.Images.Thumbnails.DATA,
	    		MediaStore.Images.Thumbnails.IMAGE_ID,
	    		MediaStore.Images.Thumbnails.WIDTH,
	    		MediaStore.Images.Thumbnails.HEIGHT};
		return projection;
	}

	@Override
	protected Uri getContentUri() {		
		return MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
	}
	
	@Override
	protected Uri getInternalContentUri() {
		return MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI;
	}

	@Override
	protected String getSelection(int id) {
		// A negative id gives a null selection, which matches every thumbnail row; otherwise id
		// 42, for example, selects rows whose IMAGE_ID is 42.
		return id < 0 ? null : MediaStore.Images.Thumbnails.IMAGE_ID + " = " + id;
	}

	@Override
	protected String[] getSelectionArgs() {
		// The selection has no placeholders, so no arguments are needed.
		return new String[]{};
	}

	@Override
	protected String getSortOrder() {
		// Null leaves the row order to the provider.
		return null;
	}
	
	/**
	 * Parser factory called by createParser; a subclass can override it to supply another parser.
	 */
	protected ThumbNailModeParse newThumbNailParse() {
		return new ThumbNailModeParse();
	}

}
