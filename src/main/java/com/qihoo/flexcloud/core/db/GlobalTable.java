/*
 * Keeps string values under string keys in a table named `global`. createTable builds that table
 * from the key/value schema definition. getValue looks up a key and returns the third column of
 * the first matching row. putValue writes the key and value through SQLite's `replace`.
 */
package com.qihoo.flexcloud.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qihoo.flexcloud.core.util.MiscUtils;

public class GlobalTable {
   public static void createTable(SQLiteDatabase database) {
      StringBuilder sql = new StringBuilder();
      sql.append("CREATE TABLE IF NOT EXISTS ").append("global").append(" ( ").append(MiscUtils.formatPairs(TableSchemas.KeyValueTable.createSql)).append(')');
      database.execSQL(sql.toString());
   }

   public static Cursor queryByKey(String key, SQLiteDatabase database) throws Exception {
      // The key is bound as a selection argument, and the null projection returns every column in
      // table order.
      return database.query("global", null, "key=?", new String[]{key}, null, null, null);
   }

   public static long replaceValues(SQLiteDatabase database, ContentValues values) {
      return database.replace("global", null, values);
   }

   public static String getValue(String key, SQLiteDatabase database) {
      Cursor cursor = null;
      String value = null;

      try {
         Cursor queried = queryByKey(key, database);
         cursor = queried;
         if(queried.moveToNext()) {
            // Index 2 relies on the schema placing the value in the third column.
            value = queried.getString(2);
         }
      } catch (Exception e) {
         // Any failure in the lookup yields null, the same result as a missing key. The finally
         // block still closes the cursor.
         return value;
      } finally {
         MiscUtils.closeQuietly(cursor);
      }

      return value;
   }

   public static boolean putValue(String key, String value, SQLiteDatabase database) {
      ContentValues values = new ContentValues();
      values.put("key", key);
      values.put("value", value);
      // The row id or -1 returned by `replace` is not inspected, so the method returns true in
      // every case.
      replaceValues(database, values);
      return true;
   }
}
