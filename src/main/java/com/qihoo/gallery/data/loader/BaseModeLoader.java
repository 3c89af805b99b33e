/*
 * Base class for loaders that query the Android MediaStore and turn the cursor into a map through
 * a parser chosen by each subclass. Subclasses supply the URI, projection, selection, arguments
 * and parser. loadMap calls queryCursor, moves to the first row, parses the cursor and always
 * closes it. queryCursor queries only the external content URI, with getSelection(-1), so no row
 * filter is applied when a subclass returns null for negative values.
 */
package com.qihoo.gallery.data.loader;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.Model.parse.BaseModeParse;
import com.qihoo.utils.AppContext;

import java.util.Map;

public abstract class BaseModeLoader<K,T extends BaseMode> {
    protected final boolean internal;

    public BaseModeLoader(){
        internal = false;
    }

    /**
     * The int argument is put into the selection by subclasses. The shown callers always pass -1.
     */
    protected abstract String getSelection(int maxRotation);

    protected abstract String[] getProjection();

    protected abstract Uri getContentUri();

    protected abstract Uri getInternalContentUri();


    protected abstract String[] getSelectionArgs();

    protected abstract BaseModeParse createParser();

    protected String getSortOrder(){
        return MediaStore.MediaColumns._ID + " DESC";
    }

    /**
     * Returns null if the query or parsing fails. A null cursor from queryCursor leads to a
     * NullPointerException that is caught here.
     */
    public Map<K, T> loadMap(){
        Map<K, T> map = null;
        Cursor cursor = null;
        try{
            BaseModeParse parser = createParser();
            cursor = queryCursor();
            cursor.moveToFirst();
            map = parser.getListFromCursor(cursor);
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
     * Returns null when the query throws. The caller must close a cursor it receives.
     */
    public Cursor queryCursor(){
        Cursor cursor = null;
        try{
            Uri systemContentUri = getContentUri();
            Uri internalContentUri = getInternalContentUri();
            if(null != internalContentUri){
                // the internal content uri is not queried
            }
            cursor =
                    AppContext.getAppContext().getContentResolver().query(systemContentUri, getProjection(), getSelection(-1), getSelectionArgs(),
                            getSortOrder());
        }catch(Exception e){
            e.printStackTrace();
        }
        return cursor;
    }


}
