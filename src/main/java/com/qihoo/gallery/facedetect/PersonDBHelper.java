/*
 * Wraps person.db behind a lazily created singleton, mapping PersonModel objects to the person
 * table and FaceAttrInfo objects to the face table. A face is linked to its person through the
 * person_id column, which insertFace sets and updateFacesPersonId rewrites. Feature vectors and
 * face rectangles are stored as underscore-joined text. Most SQL failures are reported to
 * CrashHandler and turned into -1, false, null or an empty list rather than thrown.
 */
package com.qihoo.gallery.facedetect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.qihoo.face360.FaceAttrInfo;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.Logger;
import com.qihoo.utils.crash.CrashHandler;

import java.util.ArrayList;
import java.util.List;

public class PersonDBHelper {
    private static PersonDBHelper instance;

    private PersonSQLiteOpenHelper dbHelper;
    /**
     * Creates the helper on the first call and returns the same object afterwards, so all callers
     * share one PersonSQLiteOpenHelper.
     */
    public static PersonDBHelper getInstance(){
        if(instance==null){
            instance=new PersonDBHelper();
        }
        return instance;
    }

    private PersonDBHelper(){
        dbHelper=new PersonSQLiteOpenHelper(AppContext.getAppContext());
    }

    public long insertPerson(PersonModel model){
        Logger.debug("PersonDBHelper", "insertPersonData model =" + model.path);
        long id=-1;
        try{
            ContentValues values = buildPersonValues(model);
            // insertOrThrow returns the new _id; if it throws, the error is reported and the
            // result stays -1.
            id = dbHelper.getWritableDatabase().insertOrThrow(PersonSQLiteOpenHelper.PERSONS_TABLE, null, values);
        }catch (SQLException ex){
            CrashHandler.getInstance().onError(ex);
        }
        return id;
    }

    /**
     * Maps a person to person-table columns. The id is left out, so an insert gets a fresh
     * autoincrement _id and an update selects the row by model.id.
     */
    public ContentValues buildPersonValues(PersonModel model){
        ContentValues values = new ContentValues();
        values.put("path", model.path);
        StringBuilder sb = new StringBuilder();
        // getFeature may first fill the feature from the first face. Each value is followed by an
        // underscore, so {0.5, 1.25} becomes "0.5_1.25_" and a null vector becomes an empty
        // string; PersonModel.fromCursor splits it back.
        if (model.getFeature() != null) {
            for (float f : model.getFeature()) {
                sb.append(f).append("_");
            }
        }
        values.put("age",model.age);
        values.put("feat", sb.toString());
        values.put("glass",model.glass);
        values.put("gender",model.gender);
        values.put("name", model.name);
        values.put("type", model.type);
        values.put("name_edited", model.nameEditedTime);
        values.put("contact_name",model.contactName);
        values.put("contact_num",model.contactNum);
        return values;
    }

    public boolean updatePerson(PersonModel model){
        long id=0;
        try{
            ContentValues values = buildPersonValues(model);
            // update returns the number of changed rows, which is never negative. The method
            // therefore returns true for every call that does not throw, even when no row has that
            // id; deletePerson follows the same rule.
            id = dbHelper.getWritableDatabase().update(PersonSQLiteOpenHelper.PERSONS_TABLE, values, "_id=?", new String[]{"" + model.id});
        }catch (SQLException ex){
            CrashHandler.getInstance().onError(ex);
            Logger.assertTrue(id >0);
            return false;
        }
        return id >=0;
    }

    public boolean deletePerson(long rowId){
        long id=0;
        try{
            id = dbHelper.getWritableDatabase().delete(PersonSQLiteOpenHelper.PERSONS_TABLE, "_id=?", new String[]{"" + rowId});
        }catch (SQLException ex){
            CrashHandler.getInstance().onError(ex);
            Logger.assertTrue(id >0);
            return false;
        }
        return id >=0;
    }

    public List<PersonModel>  loadAllPersons(){
        Logger.debug("PersonDBHelper", "loadAllData");
        List<PersonModel> list = new ArrayList<PersonModel>();
        try{
            // Rows come back with the most recent rename first, ordered by name_edited; unedited
            // persons have 0 there and sort last.
            Cursor c = dbHelper.getReadableDatabase().query(PersonSQLiteOpenHelper.PERSONS_TABLE, null, null, null, null, null, "name_edited Desc");
            // Calling moveToFirst and then checking the count keeps the do-while from reading an
            // empty cursor.
            c.moveToFirst();
            if(c.getCount() > 0){
                do{
                    PersonModel person = PersonModel.fromCursor(c);
                    if (person.isHidden()){
                        // continue inside a do-while still runs the moveToNext condition, so
                        // skipping a hidden person (type 1) does not stall the loop.
                        continue;
                    }
                    list.add(person);
                }while (c.moveToNext());
            }
            c.close();
        }catch (SQLException ex){
            CrashHandler.getInstance().onError(ex);
        }
        return list;
    }

    /**
     * Returns the stored person of the given type with the lowest id, or null when there is none.
     */
    public PersonModel loadPersonByType(int type){
        PersonModel person = null;
        try{
            Cursor c = dbHelper.getReadableDatabase().query(PersonSQLiteOpenHelper.PERSONS_TABLE, null, "type=?", new String[]{"" + type}, null, null, "_id");
            if(c.moveToFirst()){
                person = PersonModel.fromCursor(c);
            }
            c.close();
        }catch (SQLException ex){
            CrashHandler.getInstance().onError(ex);
        }
        return person;
    }

    public List<FaceAttrInfo> loadAllFaces() {
        List<FaceAttrInfo> list = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            // Reads every face row of every person in no set order; if an error occurs, the faces
            // read so far are returned.
            Cursor c = db.query(PersonSQLiteOpenHelper.FACES_TABLE, null, null, null, null, null, null);
            c.moveToFirst();
            if (c.getCount() > 0) {
                do {
                    FaceAttrInfo face = FaceAttrInfo.getFaceAttrInfo(c);
                    list.add(face);
                } while (c.moveToNext());
            }
            c.close();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return list;
    }
    /**
     * personId becomes the face row's person_id, which is the only link from a face to its person.
     */
    public long insertFace(FaceAttrInfo model, long personId){
        Logger.debug("PersonDBHelper", "insertFaceData info =" + model.toString());
        long id=-1;
        try {
            ContentValues values = buildFaceValues(model,personId);
            id = dbHelper.getWritableDatabase().insertOrThrow(PersonSQLiteOpenHelper.FACES_TABLE, null, values);
        }catch (SQLException ex){
            CrashHandler.getInstance().onError(ex);
        }
        return id;
    }

    /**
     * Moves each listed face to personId with one update per face, matched by its rowId. There is
     * no transaction, so a failure part way through leaves the earlier faces already moved.
     */
    public void updateFacesPersonId(List<FaceAttrInfo> facesToUpdates, long personId) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            for (FaceAttrInfo faceAttrInfo : facesToUpdates) {
                ContentValues values = new ContentValues();
                values.put("person_id", personId);
                long id = db.update(PersonSQLiteOpenHelper.FACES_TABLE, values, "_id=" + faceAttrInfo.rowId, null);
            }

        } catch (SQLException ex) {
            CrashHandler.getInstance().onError(ex);
        }
    }

    public boolean deleteFaceByPath(String path) {
        long id = 0;
        try {
            // Deletes every face row stored for that image path, which can be several faces from
            // one photo; it returns true unless the delete throws.
            id = dbHelper.getWritableDatabase().delete(PersonSQLiteOpenHelper.FACES_TABLE, "file_path=?", new String[]{"" + path});
        } catch (SQLException ex) {
            CrashHandler.getInstance().onError(ex);
            Logger.assertTrue(id > 0);
            return false;
        }
        return id >= 0;
    }

    public ContentValues buildFaceValues(FaceAttrInfo model, long personId){
        ContentValues values = new ContentValues();
        values.put("file_path", model.path);
        values.put("age",model.age);
        values.put("gender",model.gender);
        values.put("glass",model.glass);
        values.put("person_id",personId);
        StringBuilder sb = new StringBuilder();
        // Rect values are joined the same way as features, so {10, 20, 110, 140} becomes
        // "10_20_110_140_" and a null rect becomes an empty string.
        if(model.rect != null) {
            for(int rect:model.rect){
                sb.append(rect).append("_");
            }
        }
        values.put("rect",sb.toString());
        return values;
    }
}
