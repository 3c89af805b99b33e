/*
 * Supplies the settings BaseModeLoader uses to query video thumbnail rows from MediaStore and
 * parse them into VideoThumbNailMode. It adds a shared instance and a delete of one video's
 * thumbnail rows.
 */
package com.qihoo.gallery.data.loader;

import android.net.Uri;
import android.provider.MediaStore;

import com.qihoo.gallery.data.Model.VideoMode;
import com.qihoo.gallery.data.Model.VideoThumbNailMode;
import com.qihoo.gallery.data.Model.parse.BaseModeParse;
import com.qihoo.gallery.data.Model.parse.VideoThumbNailModeParse;
import com.qihoo.utils.AppContext;

public class VideoThumbNailQuery  extends BaseModeLoader<Integer,VideoThumbNailMode> {
	
	/**
	 * Set on the first getInstance call and reused after that.
	 */
	public static VideoThumbNailQuery instance;
	
	@Override
	protected BaseModeParse createParser() {
		
		return newVideoThumbNailParse();
	}
	
	@Override
	protected String[] getProjection() {
		// KIND is read as well, unlike in the image thumbnail query.
		String[] projection = {MediaStore.Video.Thumbnails._ID,
	    		MediaStore.Video.Thumbnails.DATA,
	    		MediaStore.Video.Thumbnails.VIDEO_ID,
	    		MediaStore.Video.Thumbnails.KIND,
	    		MediaStore.Video.Thumbnails.WIDTH,
	    		MediaStore.Video.Thumbnails.HEIGHT};
		
		return projection;
	}

	@Override
	protected Uri getContentUri() {
		return MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
	}
	
	@Override
	protected Uri getInternalContentUri() {
		return MediaStore.Video.Thumbnails.INTERNAL_CONTENT_URI;
	}

	@Override
	protected String getSelection(int id) {
		// A negative id gives a null selection, which matches every row; otherwise only rows for
		// that VIDEO_ID are selected.
		return id < 0 ? null : MediaStore.Video.Thumbnails.VIDEO_ID + " = " + id;
	}

	@Override
	protected String[] getSelectionArgs() {
		return new String[]{};
	}

	@Override
	protected String getSortOrder() {
		
		return null;
	}
	
	/**
	 * Parser factory called by createParser; a subclass can override it.
	 */
	protected VideoThumbNailModeParse newVideoThumbNailParse() {
		return new VideoThumbNailModeParse();
	}
	
	public static VideoThumbNailQuery getInstance() {
		if(instance == null){
			instance = new VideoThumbNailQuery();
			return instance;
		} 
	
		return instance;
	}
	
    /**
     * Deletes only from the external thumbnail table, matching its VIDEO_ID to model.mId. Returns true
     * only if at least one row was removed.
     */
    public boolean deleteVideo(VideoMode model) {
    	// The id is written into the selection text, so no selection arguments are passed.
    	int delete = AppContext.getAppContext().getContentResolver().delete(getContentUri(),
                MediaStore.Video.Thumbnails.VIDEO_ID + " = " + model.mId, null);
        if (delete > 0) {
            return true;
        }
        return false;
    }

}
