/*
 * Creates person.db at schema version 1 with a person table and a face table, each keyed by an
 * autoincrement _id. The column names here are the ones PersonDBHelper writes and
 * PersonModel.fromCursor reads.
 */
package com.qihoo.gallery.facedetect;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qihoo.utils.Logger;

public class PersonSQLiteOpenHelper extends SQLiteOpenHelper {
    protected static final String PERSONS_TABLE = "person";
    protected static final String FACES_TABLE = "face";

    public PersonSQLiteOpenHelper(Context context){
        super(context, "person.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.debug("PersonSQLiteHelper", "onCreate");
        // A failed CREATE is printed and swallowed, so the database can open without its tables.
        try {
            db.execSQL(personTableSql());
            db.execSQL(faceTableSql());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String personTableSql() {
        return String.format("CREATE TABLE IF NOT EXISTS %1$s(_id integer primary key autoincrement, %2$s TEXT, %3$s TEXT, %4$s TEXT, %5$s integer, %6$s integer, %7$s integer, %8$s integer, %9$s TEXT, %10$s integer, %11$s TEXT, %12$s TEXT );", PERSONS_TABLE, "name", "path", "feat", "glass", "gender", "age", "type", "extra", "name_edited", "contact_name","contact_num");
    }

    private String faceTableSql() {
        // file_path is NOT NULL, so inserting a face with a null path throws, which insertFace
        // reports and turns into -1.
        return String.format("CREATE TABLE IF NOT EXISTS %1$s(_id integer primary key autoincrement, %2$s TEXT NOT NULL, %3$s TEXT, %4$s integer, %5$s integer, %6$s integer, %7$s integer, %8$s TEXT );",
                FACES_TABLE, "file_path", "rect", "person_id", "glass", "gender", "age", "extra");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.debug("PersonSQLiteHelper", "onUpgrade");
    }
}
