/*
 * Loads thumbnail records into a map keyed by String. loadMap reads them from ThumbnailDao with
 * CustomThumbNailModeParse and always closes the cursor, whereas queryCursor asks the MediaStore
 * thumbnails table instead. hasThumbnail passes the path to ThumbnailDao and returns that result.
 */
package com.qihoo.gallery.data.loader;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Thumbnails;

import com.qihoo.gallery.data.Model.ThumbNailMode;
import com.qihoo.gallery.data.Model.parse.BaseModeParse;
import com.qihoo.gallery.data.Model.parse.CustomThumbNailModeParse;
import com.qihoo.gallery.thumbnail.ThumbnailDao;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.Logger;

import java.util.Map;

public class CustomThumbnailLoader extends BaseModeLoader<String, ThumbNailMode> {

    @Override
    protected BaseModeParse createParser(){
        return createThumbnailParser();
    }

    protected String[] getProjection(){
        // Mixes image column names with thumbnail column names. Both are resolved against the
        // thumbnails table.
        return new String[]{ImageColumns._ID, ImageColumns.DATA, Thumbnails.IMAGE_ID, Thumbnails.WIDTH,Thumbnails.HEIGHT};
    }

    protected Uri getContentUri(){
        return Thumbnails.EXTERNAL_CONTENT_URI;
    }

    protected Uri getInternalContentUri(){
        return null;
    }

    /**
     * A negative value means no filter. For example, 42 gives image_id = 42 against the
     * thumbnail's source-image column.
     */
    @Override
    protected String getSelection(int maxRotation){
        return maxRotation < 0 ? null : Thumbnails.IMAGE_ID + " = " + maxRotation;
    }

    @Override
    protected String[] getSelectionArgs(){
        // The array is empty because the selection has no placeholders.
        return new String[0];
    }

    protected CustomThumbNailModeParse createThumbnailParser(){
        return new CustomThumbNailModeParse();
    }

    /**
     * Null leaves the order to the content provider instead of the base class's _ID DESC.
     */
    @Override
    protected String getSortOrder(){
        return null;
    }

    /**
     * Replaces the base version with the ThumbnailDao table, so getContentUri and the other
     * MediaStore settings are not used here. Returns null if the query or parsing throws.
     */
    public Map<String, ThumbNailMode> loadMap(){
        Map<String, ThumbNailMode> map = null;
        Cursor cursor = null;
        Logger.debug("CustomThumbnailLoader", "loaderCustomThumbnailData start");
        try{
            BaseModeParse baseModeParse = createThumbnailParser();
            cursor = ThumbnailDao.getInstance().queryAll();
            cursor.moveToFirst();
            Logger.debug("CustomThumbnailLoader", "loaderCustomThumbnailData end");
            map = baseModeParse.getListFromCursor(cursor);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(null != cursor){
                cursor.close();
            }
        }
        return map;
    }

    /**
     * Unlike the base version, this checks no internal URI and goes straight to the external
     * thumbnails table. Returns null if the query throws.
     */
    @Override
    public Cursor queryCursor(){
        Cursor cursor = null;
        try{
            cursor =
                    AppContext.getAppContext().getContentResolver().query(getContentUri(), getProjection(), getSelection(-1), getSelectionArgs(),
                            getSortOrder());
        }catch(Exception e){
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns the result of ThumbnailDao.delete for the path.
     */
    public boolean hasThumbnail(String imagePath){
       return ThumbnailDao.getInstance().delete(imagePath);
    }

}
