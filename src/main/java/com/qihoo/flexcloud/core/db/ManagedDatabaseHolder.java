/*
 * Hands out databases from one SQLiteOpenHelper and doubles as a TaskListener whose onStart closes
 * the helper and marks itself cancelled. Once onFinish drops the helper, either getter throws
 * NullPointerException, so both must be called before it.
 */
package com.qihoo.flexcloud.core.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qihoo.flexcloud.core.util.TaskListener;

public class ManagedDatabaseHolder implements TaskListener {
    private SQLiteOpenHelper helper;
    private boolean closed = false;


    public ManagedDatabaseHolder(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    public SQLiteDatabase getWritableDb() {
        return helper.getWritableDatabase();
    }

  public SQLiteDatabase getReadableDb() {
        return helper.getReadableDatabase();
    }

    @Override
    public void onStart() {
        closed = true;
        helper.close();
    }

    @Override
    public boolean isCancelled() {
        return closed;
    }

    @Override
    public void onFinish() {
        helper = null;
    }

}
