/*
 * Static helpers for light sync. They write record lists into local SQLite tables, reconcile local
 * rows with server ids, and read contacts and provider column names. The insert methods hash each
 * record's source with a fixed suffix and write the date, hash and help text, and optionally rid,
 * inside one transaction. updateRid later fills rid by matching that stored hash, while
 * deleteMissing, readIds and readRecordMap read cursors that the caller supplies and positions.
 */
package com.qihoo.flexcloud.core.module.light;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.db.TableSchemas;
import com.qihoo.flexcloud.core.init.CoreEnv;
import com.qihoo.flexcloud.core.module.sms.AppOpsUtil;
import com.qihoo.flexcloud.core.util.MiscUtils;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactDbHelper implements SmsConstants {

    /**
     * The projection order fixes the indices loadContacts reads: 0 is the display name and 1 is
     * the number.
     */
    private static final String[] CONTACT_COLUMNS = { Phone.DISPLAY_NAME, Phone.NUMBER,
        Phone.CONTACT_ID };
    
    /**
     * Returns false without reporting when isContinue falls outside 0 to 99. Otherwise it sends
     * total, current and the progress computed from current and isContinue through the Light, and
     * returns true. For example, 100 returns false and 99 returns true.
     */
    public static boolean continueSync(Light light, int isContinue, int total, int current) {
        boolean result = true;
        if (!(isContinue < 100 && isContinue >= 0)) {
            result = false;
            return result;
        } else {
            light.sendMessage(total, current, light.recoverProgressCalc.calc(
                    current, isContinue));
            AppLog.logSync("isContinue:" + isContinue);
        }
        return result;
    }

    /**
     * Creates each mirror table from the index schema's column and type pairs.
     */
    public static void createTables(SQLiteDatabase db) {
        // CREATE TABLE IF NOT EXISTS makes repeated calls harmless, and every table gets the same
        // columns.
        for (String table : Light.LOCAL_TABLES) {
            db.execSQL(new StringBuilder(128).append("CREATE TABLE IF NOT EXISTS ").append(
                    table).append(" ( ").append(
                            MiscUtils
                                    .formatPairs(TableSchemas.IndexTable.createSql)
                    ).append(')').toString());
        }
    }

    /**
     * Deletes local rows whose id, read from column 0 of localCursor, is absent from column 0 of
     * serverCursor; ids found only on the server are left alone. Local ids {1,2,3} against server
     * {2} delete rows 1 and 3.
     */
    public static void deleteMissing(Cursor serverCursor, Cursor localCursor, String table,
            SQLiteDatabase db) {
        List<Integer> serverIds = readIds(serverCursor);
        List<Integer> localIds = readIds(localCursor);
        for (int id : localIds) {
            // List.contains is a linear scan, so the cost grows with the product of both list
            // sizes.
            if (!serverIds.contains(id)) {
                deleteRecordById(table, id, db);
            }
        }
    }

    /**
     * Splits list into consecutive views of at most size elements, with a shorter last view. For
     * example, 7 items with size 3 give [0,3), [3,6) and [6,7). Returns null for a null or empty
     * list, and a size of zero throws ArithmeticException at the modulo.
     */
    protected static List[] partition(final List list, final int size) {
        int listSize;
        int count;
        List[] arr = null;
        if (list != null && list.size() > 0) {
            listSize = list.size();
            if (listSize % size == 0) {
                count = listSize / size;
            } else {
                count = listSize / size + 1;
            }
            arr = new List[count];
            for (int i = 0; i < count; i++) {
                int offset = i * size;
                if ((offset + size) > listSize) {
                    // Views come from subList, so they stay backed by the original list.
                    arr[i] = list.subList(offset, listSize);
                } else {
                    arr[i] = list.subList(offset, offset + size);
                }
            }
        }
        return arr;
    }

    public static String nullToEmpty(String s) {
        // Treats the literal text "null" the same as an empty or null string.
        return TextUtils.isEmpty(s) || s.equals("null") ? "" : s;
    }

    /**
     * Inserts each record as date, salted hash and help text in a single transaction, reusing one
     * compiled statement. Nothing is written, and no time is logged, when table is empty or
     * records or db is null.
     */
    public static void insertRecords(String table, List<SyncRecord> records, SQLiteDatabase db) {
        long begin = System.currentTimeMillis();
        if (!TextUtils.isEmpty(table) && records != null && db != null) {
            try {
                db.beginTransaction();
                SQLiteStatement stmt = db.compileStatement(new StringBuilder(128).append(
                        "insert into ").append(table)
                        .append(" (date,md5,help) values (?,?,?)").toString());// 日期,MD5
                // ,唯一标识
                for (SyncRecord record : records) {
                    stmt.bindLong(1, record.dateMillis);
                    // The stored md5 is the hex MD5 of the source with a fixed suffix appended, so
                    // any lookup against this column must hash the same way.
                    stmt.bindString(2, md5(record.md5Source + "!@#yunpan_icloud#@!"));
                    // A null help text makes bindString throw IllegalArgumentException, which
                    // rolls back the whole batch.
                    stmt.bindString(3, record.helpText);
                    stmt.execute();
                    // Bindings are cleared so that no value carries over to the next row.
                    stmt.clearBindings();
                }
                // If any execute throws, this step is skipped and endTransaction rolls back every
                // row of the batch.
                db.setTransactionSuccessful();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }
            AppLog.logLightTime("syncInsertAll - time:"
                    + (System.currentTimeMillis() - begin));
        }
    }

    /**
     * Same as insertRecords but also writes rid. Every record needs a non-null rid, because
     * bindString throws IllegalArgumentException on null, and records from the three-argument
     * constructor have none.
     */
    public static void insertRecordsWithRid(String table, List<SyncRecord> records,
            SQLiteDatabase db) {
        long begin = System.currentTimeMillis();
        if (!TextUtils.isEmpty(table) && records != null && db != null) {
            try {
                db.beginTransaction();
                SQLiteStatement stmt = db.compileStatement(new StringBuilder(128).append(
                        "insert into ").append(table)
                        .append(" (date,md5,help,rid) values (?,?,?,?)").toString());// 日期,MD5
                // ,唯一标识
                for (SyncRecord record : records) {
                    stmt.bindLong(1, record.dateMillis);
                    stmt.bindString(2, md5(record.md5Source + "!@#yunpan_icloud#@!"));
                    stmt.bindString(3, record.helpText);
                    stmt.bindString(4, record.rid);
                    stmt.execute();
                    stmt.clearBindings();
                }
                db.setTransactionSuccessful();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }
            AppLog.logLightTime("syncInsertAll - time:"
                    + (System.currentTimeMillis() - begin));
        }
    }

    /**
     * Deletes rows whose date equals each record's date. The result counts the records whose
     * delete did not return -1, not the number of rows each delete removed.
     */
    public static int deleteByDate(String table, List<SyncRecord> records, SQLiteDatabase db) {
        int deleted = 0;
        try{
            db.beginTransaction();
            int c = 0;
            for (int i = 0; i < records.size(); i++) {
                long result = db.delete(table, "date" + "=" + records.get(i).dateMillis, null);
                // commit in batches to keep each transaction small
                if (c++ >= 300) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    db.beginTransaction();
                    c = 0;
                }
                deleted += (result == -1 ? 0 : 1);
            }
            // Commits the last partial batch; if an exception occurs, only the open batch is
            // rolled back and earlier batches stay written.
            db.setTransactionSuccessful();
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        return deleted;
    }

    /**
     * Returns the number of rows deleted. Because id is an int, the where clause holds only digits
     * and an optional minus sign.
     */
    public static final int deleteRecordById(String table, final int id, SQLiteDatabase db) {
        StringBuilder where = new StringBuilder(16).append("_id").append('=').append(id);
        return db.delete(table, where.toString(), null);
    }

    /**
     * Removes every double quote and wraps the rest in quotes, so ab"c becomes "abc".
     */
    public static String quote(String name) {
        return new StringBuilder(16).append('"').append(name.replace("\"", "")).append('"')
                .toString();
    }

    /**
     * Sets rid, with double quotes removed, on every row whose md5 column matches, and returns how
     * many rows changed.
     */
    public static long updateRid(String table, SQLiteDatabase db, String md5, String rid) {
        ContentValues values = new ContentValues();
        values.put("rid", rid.replace("\"", ""));
        return db.update(table, values, "md5=" + quote(md5), null);
    }

    public static String intOrEmpty(int i) {
        // Zero and negative values become an empty string; for example, a date of 0 makes a
        // readRecordMap key of just the help text.
        return i <= 0 ? "" : String.valueOf(i);
    }

    public static String longOrEmpty(long l) {
        return l <= 0 ? "" : String.valueOf(l);
    }

    protected static final float countTotal(String[] dels, String[] bups) {
        return (dels.length + bups.length);
    }

    /**
     * Drops the first and last character and splits the rest on commas. "[1,2,3]" gives 1, 2 and
     * 3, while "[]" or any string of two characters or fewer gives an empty array. Spaces after
     * commas stay in the pieces.
     */
    protected static final String[] splitList(String s) {
        if (TextUtils.isEmpty(s) || (s.length() <= 2)) {
            return new String[] { };
        }
        return s.toString().substring(1, s.length() - 1).split(",");

    }

    /**
     * Returns the lowercase 32-character hex MD5 of the UTF-8 bytes, or an empty string if
     * anything throws, including on a null input.
     */
    protected static final String md5(String str) {
        String ret = "";
        try {
            MessageDigest alg = MessageDigest.getInstance("MD5");
            alg.update(str.getBytes("UTF-8"));
            byte[] digest = alg.digest();
            StringBuffer hexString = new StringBuffer("");
            for (int i = 0; i < digest.length; i++) {
                int shaItem = digest[i];
                // Bytes are signed, so adding 256 maps them to 0 to 255. Values below 16 get a
                // leading zero to keep two digits per byte, so 0x0a becomes 0a.
                if (shaItem < 0)
                    shaItem += 256;
                if (shaItem < 16)
                    hexString.append("0");
                hexString.append(Integer.toHexString(shaItem));
            }
            ret = hexString.toString();
        } catch (Exception e) {
        }
        return ret;
    }

    protected static final List<Integer> readIds(Cursor cursor) {
        List<Integer> ids = new ArrayList<Integer>();
        // On an empty cursor this leaves the position after the last row, so an empty list is
        // returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ids.add(cursor.getInt(0));
            cursor.moveToNext();
        }

        return ids;
    }

    /**
     * Keys are the help text followed by the date, which is empty when not positive. Rows with the
     * same key overwrite each other, so the last one wins, and each value carries an empty hash
     * source.
     */
    public static HashMap<String, SyncRecord> readRecordMap(Cursor cursor) {
        // help 文本 + 日期为 key
        HashMap<String, SyncRecord> records = new HashMap<String, SyncRecord>(500);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String help = (cursor.getString(cursor.getColumnIndex("help")));
            long date = cursor.getLong(cursor.getColumnIndex("date"));
            records.put(new StringBuilder(32).append(help).append(longOrEmpty(date)).toString(),
                new SyncRecord(help, date, ""));
            cursor.moveToNext();
        }

        return records;
    }

    public static void checkSmsPermission(Uri uri) {
        // Only sms URIs are checked. When the write op is not allowed, it tries to allow it and
        // logs the outcome.
        if (uri.getHost().equals("sms")) {
            if (!AppOpsUtil.isWriteOpAllowed(CoreEnv.appContext)) {
                AppLog.logSerious("hasReadPermission:写入权限"
                        + AppOpsUtil.setWriteOpAllowed(CoreEnv.appContext, true));
            }
        }
    }

    public static boolean queryColumns(Uri uri, ContentResolver cr,
            ColumnAlias alias) {
        Cursor cursor = null;
        try {

            // The always-false selection returns no rows but still exposes the provider's column
            // names.
            cursor = cr.query(uri, null, "0=1", null, null);
            if (cursor != null) {
                String[] columnNames = cursor.getColumnNames();// 返回一个字符窜数组的新结果集与所有列的名称
                // Columns are scanned in the provider's order, so the first matching column wins
                // rather than the first alias; the match is stored in alias.label.
                for (String columnName : columnNames) {// 遍历
                    String[] names = alias.names;
                    for (String string : names) {
                        if (columnName.equals(string)) {
                            alias.label = string;
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any query failure counts as no match. The finally block still closes the cursor,
            // including on the early true return.
            return false;
        } finally {
            MiscUtils.closeQuietly(cursor);
        }
        return false;
    }

    /**
     * Maps each normalized phone number to its display name, and a later row with the same
     * normalized number overwrites the earlier name. Rows without a number are skipped. A
     * SecurityException is logged, and the map built so far is returned.
     */
    public static HashMap<String, String> loadContacts(Context context){
        HashMap<String, String> contacts = new HashMap<String, String>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                    CONTACT_COLUMNS, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String phone = cursor.getString(1);
                    if (TextUtils.isEmpty(phone)) {
                        continue;
                    }
                    String name = cursor.getString(0);
                    contacts.put(normalizePhone(phone), name);
                }
            }
        } catch (SecurityException e) {
            AppLog.logSerious("e:" + e.getMessage());
        } finally {
            MiscUtils.closeQuietly(cursor);
        }
        return contacts;
    }

    /**
     * Strips a leading country code, then spaces and hyphens, so "+86 138-0000-0000" becomes
     * "13800000000". The prefix check runs before spaces are removed, so a number starting with a
     * space keeps its code.
     */
    public static String normalizePhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return "";
        }
        phone = stripCountryCode(phone);
        phone = phone.replace(" ", "").replace("-", "");
        return phone;
    }

    private static String stripCountryCode(String phone) {
        // replace removes every "+86" in the string. replaceFirst on the bare prefix removes only
        // the first "86", which is the one at the start.
        if (phone.startsWith("+86")) {
            phone = phone.replace("+86", "");
        } else if (phone.startsWith("86")) {
            phone = phone.replaceFirst("86", "");
        }
        return phone;
    }

    /**
     * Returns the available memory in bytes as reported by ActivityManager.
     */
    public static long availableMemory(Context context) {
        ActivityManager manager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(mi);
        return mi.availMem;
    }
}
