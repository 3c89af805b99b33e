/*
 * Contract for turning a database cursor into BaseMode objects, either as a keyed map of all rows
 * or as one object.
 */
package com.qihoo.gallery.data.Model.parse;

import android.database.Cursor;

import com.qihoo.gallery.data.Model.BaseMode;

import java.util.Map;

public abstract class BaseModeParse<T extends BaseMode> {
    /**
     * The key type K is chosen by each subclass; the subclasses here key by file path.
     */
    abstract public <K> Map<K, T> getListFromCursor(Cursor cursor);
    
    abstract public T getModeFromCursor(Cursor cursor);
}
