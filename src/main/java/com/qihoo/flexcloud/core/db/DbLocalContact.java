/*
 * Keeps a local SQLite mirror of contacts, contact groups and contact photos so they can be
 * reconciled with a remote side. Each contact and group row has an `operate` state and an `rid`
 * remote id. The string "0" in `rid` means the row is not linked, and the linked queries filter it
 * out with `rid!='0'`. Writes follow a mark-then-purge order: methods set `operate` (3 for
 * deleted) and `rid`, and the purge methods later remove operate-3 rows and reset the rest to 0.
 * Photo rows are keyed by `lid` equal to the contact's `cid`, and batch writes commit their
 * transaction every 300 steps. Sync state and merge records live as key/value rows in
 * `GlobalTable`.
 */
package com.qihoo.flexcloud.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.util.DataUtils;
import com.qihoo.flexcloud.core.util.MiscUtils;
import com.qihoo.flexcloud.module.contacts.ContactGroup;
import com.qihoo.flexcloud.module.contacts.model.ContactChange;
import com.qihoo.flexcloud.module.contacts.model.ContactEntity;
import com.qihoo.flexcloud.module.contacts.model.ContactSummary;
import com.qihoo.flexcloud.module.contacts.model.ContactVersion;
import com.qihoo.flexcloud.module.contacts.model.PhotoChange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class DbLocalContact {
    /**
     * Table names supplied by the caller. All instance methods read and write these tables, while
     * the static `createTables` works on fixed names.
     */
    private final String contactTable;
    private final String groupTable;
    private final String photoTable;

    /**
     * Stores the three table names only; it does not touch the database, so the tables must
     * already exist before any other method runs.
     */
    public DbLocalContact(String localContactTable, String localGroupTable, String localPhotoTable) {

        this.contactTable = localContactTable;
        this.groupTable = localGroupTable;
        this.photoTable = localPhotoTable;
    }

    /**
     * Creates the contact, group and photo tables if they are missing, so calling it on every
     * database open is harmless. Existing tables keep their current columns even if the schema
     * arrays change.
     */
    public static void createTables(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        // Column definitions come from `MiscUtils.formatPairs` over each schema array. The
        // positional cursor reads elsewhere in this class depend on the column order those arrays
        // produce.
        sb.append("CREATE TABLE IF NOT EXISTS ").append("local_contact").append(" ( ").append(MiscUtils.formatPairs(TableSchemas.ContactTable.createSql)).append(')');
        db.execSQL(sb.toString());
        sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append("local_contact_group").append(" ( ").append(MiscUtils.formatPairs(TableSchemas.FileOpTable.createSql)).append(')');
        db.execSQL(sb.toString());
        sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append("local_contact_photo").append(" ( ").append(MiscUtils.formatPairs(TableSchemas.PhotoOpTable.createSql)).append(')');
        db.execSQL(sb.toString());
    }

    /**
     * Maps every contact row, linked or not, from `cid` to its local version and lookup key. The
     * selection is null, so rows with any `rid` or `operate` state are included.
     */
    public HashMap<Long, ContactVersion> getContactVersions(SQLiteDatabase db) {
        HashMap versionMap = new HashMap();

        Cursor cur = null;
        try {
            cur = db.query(this.contactTable, new String[]{"cid", "lookkey", "localver"}, null, null, null, null, null);
            if (cur != null) {
                while (cur.moveToNext()) {
                    ContactVersion cv = new ContactVersion();
                    // Cursor indexes follow the projection order: 0 is `cid`, 1 is `lookkey`, 2 is
                    // `localver`.
                    cv.localVersion = cur.getLong(2);
                    cv.lookupKey = cur.getString(1);
                    versionMap.put(Long.valueOf(cur.getLong(0)), cv);
                }
            }
        } finally {
            MiscUtils.closeQuietly(cur);
        }
        return versionMap;
    }

    /**
     * Like `getContactVersions`, but only for contacts with a remote link, and with the full name
     * added. Under SQL comparison rules, `rid!=?` also drops rows whose `rid` is NULL, not just
     * "0".
     */
    public HashMap<Long, ContactSummary> getLinkedContacts(SQLiteDatabase db) {
        HashMap contactMap = new HashMap();

        Cursor cur = null;
        try {
            cur = db.query(this.contactTable, new String[]{"cid", "lookkey", "localver", "fullname"}, "rid!=?", new String[]{"0"}, null, null, null, null);
            if (cur != null) {
                while (cur.moveToNext()) {
                    ContactSummary summary = new ContactSummary();

                    summary.localVersion = cur.getLong(2);
                    summary.lookupKey = cur.getString(1);
                    summary.fullName = cur.getString(3);
                    contactMap.put(Long.valueOf(cur.getLong(0)), summary);
                }
            }
        } finally {
            MiscUtils.closeQuietly(cur);
        }
        return contactMap;
    }

    /**
     * Returns only the `cid` values of linked contacts, using the same `rid!='0'` filter as
     * `getLinkedContacts`.
     */
    public HashSet<Long> getLinkedContactIds(SQLiteDatabase db) {
        HashSet contactIds = new HashSet();

        Cursor cur = null;
        try {
            cur = db.query(this.contactTable, new String[]{"cid"}, "rid!=?", new String[]{"0"}, null, null, null);
            if (cur != null) {
                while (cur.moveToNext()) {
                    contactIds.add(Long.valueOf(cur.getLong(0)));
                }
            }
        } finally {
            MiscUtils.closeQuietly(cur);
        }
        return contactIds;
    }

    /**
     * Maps linked contact `cid` to `rid`. `applyPhotoRids` uses this map to copy remote ids onto
     * photo rows. A query failure is printed and yields whatever was read so far, possibly an
     * empty map.
     */
    public HashMap<Long, String> getContactRidMap(SQLiteDatabase db) {
        HashMap map = new HashMap();

        Cursor cur = null;
        try {
            cur = db.query(this.contactTable, new String[]{"cid", "rid"}, "rid!=?", new String[]{"0"}, null, null, null);
            if (cur != null) {
                while (cur.moveToNext()) {
                    map.put(Long.valueOf(cur.getLong(0)), cur.getString(1));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            MiscUtils.closeQuietly(cur);
        }
        return map;
    }

    /**
     * Upserts each contact keyed by its columns and returns how many REPLACE calls did not fail.
     * With 650 contacts the transaction commits after the 300th and 600th, and the last 50 commit
     * at the end. If a later batch throws, the earlier batches stay committed.
     */
    public int replaceContacts(ArrayList<ContactEntity> contacts, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        int count = 0;
        try {
            db.beginTransaction();
            int i = 0;
            for (ContactEntity contact : contacts) {
                // The single `ContentValues` is reused, so clearing it stops keys from the
                // previous contact leaking into this row.
                cv.clear();
                i++;
                MiscUtils.putValues(cv, new Object[]{"cid", Long.valueOf(contact.contactId), "operate", Integer.valueOf(contact.operate), "account_name", contact.accountName, "account_type", contact.accountType, "localver", Long.valueOf(contact.localVersion), "starred", contact.starred, "rid", contact.remoteId, "fullname", contact.fullName, "lookkey", contact.lookupKey, "photo_id", Long.valueOf(contact.photoId)});

                // `SQLiteDatabase.replace` returns -1 instead of throwing when the row cannot be
                // written, so that case is skipped in the count rather than aborting the loop.
                long row = db.replace(this.contactTable, null, cv);
                // Committing and reopening here splits the work into 300-row transactions. The
                // finally block still ends whichever transaction is open when the loop finishes or
                // throws.
                if (i >= 300) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    db.beginTransaction();
                    i = 0;
                }
                if (row == -1L) {
                    continue;
                }
                count++;
            }

            db.setTransactionSuccessful();
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        return count;
    }

    /**
     * Same upsert as `replaceContacts`, but without `photo_id`. Because SQLite REPLACE deletes the
     * conflicting row and inserts a new one, the omitted `photo_id` takes the column default
     * rather than keeping the old value.
     */
    public int replaceContactsWithoutPhoto(ArrayList<ContactEntity> contacts, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        int count = 0;
        try {
            db.beginTransaction();
            int i = 0;
            for (ContactEntity contact : contacts) {
                cv.clear();
                i++;
                MiscUtils.putValues(cv, new Object[]{"cid", Long.valueOf(contact.contactId), "operate", Integer.valueOf(contact.operate), "account_name", contact.accountName, "account_type", contact.accountType, "localver", Long.valueOf(contact.localVersion), "rid", contact.remoteId, "starred", contact.starred, "fullname", contact.fullName, "lookkey", contact.lookupKey});

                long row = db.replace(this.contactTable, null, cv);
                if (i >= 300) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    db.beginTransaction();
                    i = 0;
                }
                if (row == -1L) {
                    continue;
                }
                count++;
            }

            db.setTransactionSuccessful();
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        return count;
    }

    /**
     * Returns the first contact row whose `rid` matches, or null when none does. With a null
     * projection, positions 1 to 9 are read as `cid` through `lookkey`, so this depends on the
     * table's column order; `localver` and `photo_id` are left at their defaults.
     */
    public ContactEntity getContactByRid(String rid, SQLiteDatabase db) {
        Cursor c = null;
        ContactEntity ret = null;
        try {
            c = db.query(this.contactTable, null, "rid=?", new String[]{rid}, null, null, null);
            if ((c != null) && (c.getCount() > 0)) {
                c.moveToFirst();
                ret = new ContactEntity();
                ret.contactId = c.getLong(1);
                ret.accountName = c.getString(3);
                ret.accountType = c.getString(4);
                ret.remoteId = c.getString(5);
                ret.operate = c.getInt(6);
                ret.starred = c.getString(7);
                ret.fullName = c.getString(8);
                ret.lookupKey = c.getString(9);
            }
        } finally {
            MiscUtils.closeQuietly(c);
        }
        return ret;
    }

    /**
     * Collects every contact whose `operate` is non-zero, keyed by `cid`, reading all columns by
     * position 1 to 10. If two rows share a `cid`, the later one replaces the earlier in the map.
     */
    public HashMap<Long, ContactEntity> getPendingContacts(SQLiteDatabase db) {
        HashMap contactMap = new HashMap();

        Cursor cur = null;
        try {
            cur = db.query(this.contactTable, null, "operate!=0", null, null, null, null);
            if (cur != null) {
                while (cur.moveToNext()) {
                    ContactEntity contact = new ContactEntity();

                    contact.contactId = cur.getLong(1);
                    contact.localVersion = cur.getLong(2);
                    contact.accountName = cur.getString(3);
                    contact.accountType = cur.getString(4);
                    contact.remoteId = cur.getString(5);
                    contact.operate = cur.getInt(6);
                    contact.starred = cur.getString(7);
                    contact.fullName = cur.getString(8);
                    contact.lookupKey = cur.getString(9);
                    contact.photoId = cur.getLong(10);

                    contactMap.put(Long.valueOf(contact.contactId), contact);
                }
            }
        } finally {
            MiscUtils.closeQuietly(cur);
        }
        return contactMap;
    }

    /**
     * Updates the listed contacts in place by `cid`. `rid` and `lookkey` are not written, so a
     * contact's remote link survives. The id is concatenated into the WHERE clause, so it must be
     * a plain number.
     */
    public int updateContacts(ArrayList<ContactEntity> contacts, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        int count = 0;
        try {
            db.beginTransaction();
            int i = 0;
            for (ContactEntity contact : contacts) {
                cv.clear();
                i++;
                MiscUtils.putValues(cv, new Object[]{"operate", Integer.valueOf(contact.operate), "account_name", contact.accountName, "account_type", contact.accountType, "localver", Long.valueOf(contact.localVersion), "starred", contact.starred, "fullname", contact.fullName, "photo_id", Long.valueOf(contact.photoId)});

                long row = db.update(this.contactTable, cv, "cid=" + contact.contactId, null);
                if (i >= 300) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    db.beginTransaction();
                    i = 0;
                }
                // `update` returns the number of affected rows, not -1. So `count` grows for every
                // contact processed, including ones whose `cid` matched no row.
                if (row == -1L) {
                    continue;
                }
                count++;
            }

            db.setTransactionSuccessful();
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        return count;
    }

    /**
     * Marks each contact deleted (`operate` 3) and also rewrites its `cid` to a negative value
     * built from the old id and the current time. Example: `cid` 42 at time 1,000,000 becomes
     * -1,000,042. After this the row no longer matches its old `cid`.
     */
    public void markContactsDeletedWithTime(ArrayList<Long> contacts, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        // One timestamp is taken before the loop, so every contact in the call is shifted by the
        // same amount. Distinct ids therefore stay distinct.
        long ctimemills = System.currentTimeMillis();
        try {
            db.beginTransaction();
            int i = 0;
            for (Long contact : contacts) {
                i++;
                long row = 0L - contact.longValue() - ctimemills;
                // `cv` is not cleared between contacts, but both keys are overwritten on each
                // pass, so no stale value carries over.
                cv.put("operate", Integer.valueOf(3));
                cv.put("cid", Long.valueOf(row));
                db.update(this.contactTable, cv, "cid=" + contact, null);
                if (i < 300)
                    continue;
                db.setTransactionSuccessful();
                db.endTransaction();
                db.beginTransaction();
                i = 0;
            }
            db.setTransactionSuccessful();
        } finally {
            if (db != null)
                db.endTransaction();
        }
    }

    /**
     * Sets `operate` to 3 for each listed `cid` without changing the id. The rows stay in the
     * table until `purgeDeletedContacts` runs. Batches commit every 300 ids.
     */
    public void markContactsDeleted(ArrayList<Long> contacts, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("operate", Integer.valueOf(3));
        try {
            db.beginTransaction();
            int i = 0;
            for (Long contact : contacts) {
                i++;
                db.update(this.contactTable, cv, "cid=" + contact, null);
                if (i < 300)
                    continue;
                db.setTransactionSuccessful();
                db.endTransaction();
                db.beginTransaction();
                i = 0;
            }
            db.setTransactionSuccessful();
        } finally {
            if (db != null)
                db.endTransaction();
        }
    }

    /**
     * Photo rows must be removed first: `deletePhotoRowsForDeletedContacts` finds its targets by
     * reading the operate-3 contact rows, which the next delete removes. Afterwards every
     * surviving contact is reset to `operate` 0, so pending inserts and updates are treated as
     * settled too.
     */
    public void purgeDeletedContacts(SQLiteDatabase db) {
        deletePhotoRowsForDeletedContacts(db);
        db.delete(this.contactTable, "operate=3", null);

        ContentValues cv = new ContentValues();
        cv.put("operate", Integer.valueOf(0));
        db.update(this.contactTable, cv, "operate!=0", null);
    }

    /**
     * Reads the `cid` of every contact marked deleted. If the query throws, the ids gathered so
     * far are returned instead of propagating the error.
     */
    private HashSet<Long> getDeletedContactIds(SQLiteDatabase db) {
        HashSet deleteIds = new HashSet();
        Cursor cur = null;
        try {
            cur = db.query(this.contactTable, new String[]{"cid"}, "operate=3", null, null, null, null);
            if (cur != null)
                while (cur.moveToNext())
                    deleteIds.add(Long.valueOf(cur.getLong(0)));
        } catch (Exception e) {
            return deleteIds;
        } finally {
            MiscUtils.closeQuietly(cur);
        }
        return deleteIds;
    }

    /**
     * Deletes photo rows whose `lid` equals a deleted contact's `cid`. It returns true when there
     * is nothing to delete, and false if any statement throws. In that case the current batch
     * rolls back, but earlier 300-row batches stay committed.
     */
    private boolean deletePhotoRowsForDeletedContacts(SQLiteDatabase db) {
        HashSet<Long> deletes = getDeletedContactIds(db);
        if (DataUtils.isEmpty(deletes)) {
            return true;
        }
        try {
            db.beginTransaction();
            int i = 0;
            for (Long l : deletes) {
                i++;
                db.delete(this.photoTable, "lid=" + l, null);
                if (i < 300)
                    continue;
                db.setTransactionSuccessful();
                db.endTransaction();
                db.beginTransaction();
                i = 0;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            return false;
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        return true;
    }

    /**
     * Stores the remote id for each local `cid` and marks it settled with `operate` 0. It runs one
     * update per map entry and commits every 300. Entries whose `cid` has no row are silently
     * ignored.
     */
    public void updateContactRids(HashMap<Long, String> ridMap, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        try {
            db.beginTransaction();
            int i = 0;
            for (Long id : ridMap.keySet()) {
                cv.clear();
                cv.put("rid", ridMap.get(id));
                cv.put("operate", Integer.valueOf(0));
                db.update(this.contactTable, cv, "cid=" + id, null);
                i++;
                if (i < 300)
                    continue;
                db.setTransactionSuccessful();
                db.endTransaction();
                db.beginTransaction();
                i = 0;
            }

            db.setTransactionSuccessful();
        } finally {
            if (db != null)
                db.endTransaction();
        }
    }

    /**
     * Unlinks each contact by setting `rid` to "0" and `operate` to 0. It returns how many updates
     * actually changed a row. Afterwards these contacts drop out of `getLinkedContacts`,
     * `getLinkedContactIds` and `getContactRidMap`.
     */
    public int markContactsUnlinked(HashSet<Long> contactIds, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        int count = 0;
        try {
            db.beginTransaction();
            int i = 0;
            for (Long contact : contactIds) {
                cv.clear();
                cv.put("rid", "0");
                cv.put("operate", Integer.valueOf(0));
                int invalid = db.update(this.contactTable, cv, "cid=" + contact, null);
                i++;
                if (invalid > 0) {
                    count++;
                }
                // `i` is incremented a second time for the same contact. It therefore reaches 300
                // after 150 contacts, so batches commit every 150.
                i++;
                if (i < 300)
                    continue;
                db.setTransactionSuccessful();
                db.endTransaction();
                db.beginTransaction();
                i = 0;
            }
            db.setTransactionSuccessful();
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        AppLog.debug("DbLocalContact", "delete fail contact " + count);
        return count;
    }

    /**
     * Removes each contact row and its photo row, which shares the same `lid`/`cid` value. It
     * returns how many contact deletes removed at least one row. As in `markContactsUnlinked`, `i`
     * advances twice per contact, so batches commit every 150 ids.
     */
    public int deleteContacts(HashSet<Long> contactIds, SQLiteDatabase db) {
        int count = 0;
        try {
            db.beginTransaction();

            int i = 0;
            for (Long contact : contactIds) {
                int ret = db.delete(this.contactTable, "cid=" + contact, null);
                i++;

                db.delete(this.photoTable, "lid=" + contact, null);
                if (ret > 0) {
                    count++;
                }
                i++;
                if (i < 300)
                    continue;
                db.setTransactionSuccessful();
                db.endTransaction();
                db.beginTransaction();
                i = 0;
            }

            db.setTransactionSuccessful();
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        AppLog.debug("DbLocalContact", "delete succes contact " + count);
        return count;
    }

    /**
     * Plain INSERT of each contact with the same columns as `replaceContacts`. A row that cannot
     * be inserted makes `insert` return -1 and is left out of the count.
     */
    public final int insertContacts(ArrayList<ContactEntity> contacts, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        int count = 0;
        try {
            db.beginTransaction();
            int i = 0;
            for (ContactEntity contact : contacts) {
                cv.clear();
                i++;
                MiscUtils.putValues(cv, new Object[]{"cid", Long.valueOf(contact.contactId), "operate", Integer.valueOf(contact.operate), "account_name", contact.accountName, "account_type", contact.accountType, "localver", Long.valueOf(contact.localVersion), "starred", contact.starred, "rid", contact.remoteId, "fullname", contact.fullName, "lookkey", contact.lookupKey, "photo_id", Long.valueOf(contact.photoId)});

                long row = db.insert(this.contactTable, null, cv);
                if (i >= 300) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    db.beginTransaction();
                    i = 0;
                }
                if (row == -1L) {
                    continue;
                }
                count++;
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Any exception returns -1. The finally block ends the open transaction without
            // marking it successful, so only the current batch is rolled back.
            return -1;
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        return count;
    }

    /**
     * Assigns remote ids to groups by local id and marks them settled. Following the existing
     * note, with 650 entries the method returns 50, not 650.
     */
    public int updateGroupRids(HashMap<Long, String> ridMap, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        int i = 0;
        try {
            db.beginTransaction();
            i = 0;
            for (Long id : ridMap.keySet()) {
                cv.clear();
                cv.put("rid", ridMap.get(id));
                cv.put("operate", Integer.valueOf(0));

                db.update(this.groupTable, cv, "lid=" + id, null);
                i++;
                if (i < 300)
                    continue;
                db.setTransactionSuccessful();
                db.endTransaction();
                db.beginTransaction();
                i = 0;
            }

            db.setTransactionSuccessful();
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        // Rows handled since the last batch commit
        return i;
    }

    /**
     * Maps every group's local id to its name. A NULL name becomes an empty string so callers can
     * compare without null checks.
     */
    public HashMap<Long, String> getGroupNames(SQLiteDatabase db) {
        HashMap map = new HashMap();

        Cursor cur = null;
        try {
            cur = db.query(this.groupTable, new String[]{"lid", "name"}, null, null, null, null, null);
            if (cur != null)
                while (cur.moveToNext()) {
                    long id = cur.getLong(0);
                    String name = cur.getString(1);
                    if (name == null)
                        name = "";
                    map.put(Long.valueOf(id), name);
                }
        } finally {
            MiscUtils.closeQuietly(cur);
        }
        return map;
    }

    /**
     * Maps group name to remote id for linked groups. If two linked groups share a name, the later
     * row read replaces the earlier one. A query failure returns the partial map.
     */
    public HashMap<String, String> getGroupRidsByName(SQLiteDatabase db) {
        HashMap groupsMap = new HashMap();
        Cursor cur = null;
        try {
            cur = db.query(this.groupTable, new String[]{"name", "rid"}, "rid!=?", new String[]{"0"}, null, null, null);
            if (cur != null)
                while (cur.moveToNext())
                    groupsMap.put(cur.getString(0), cur.getString(1));
        } catch (Exception e) {
            return groupsMap;
        } finally {
            MiscUtils.closeQuietly(cur);
        }
        return groupsMap;
    }

    /**
     * Upserts groups by their columns and counts the REPLACE calls that did not return -1. It
     * commits every 300 groups, like the contact version.
     */
    public int replaceGroups(ArrayList<ContactGroup> groups, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();

        int count = 0;
        try {
            db.beginTransaction();
            int i = 0;
            for (ContactGroup group : groups) {
                i++;
                cv.clear();
                MiscUtils.putValues(cv, new Object[]{"lid", Long.valueOf(group.localId), "name", group.name, "rid", group.remoteId, "operate", Integer.valueOf(group.operate)});

                long row = db.replace(this.groupTable, null, cv);
                if (i >= 300) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    db.beginTransaction();
                    i = 0;
                }
                if (row == -1L) {
                    continue;
                }
                count++;
            }

            db.setTransactionSuccessful();
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        return count;
    }

    /**
     * Updates `rid` and `operate` of each group matched by `lid`; the name is not written. The
     * count includes groups whose `lid` matched no row, since `update` never returns -1.
     */
    public int updateGroups(ArrayList<ContactGroup> groups, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        int count = 0;
        try {
            db.beginTransaction();
            int i = 0;
            for (ContactGroup group : groups) {
                i++;
                cv.clear();
                MiscUtils.putValues(cv, new Object[]{"lid", Long.valueOf(group.localId), "rid", group.remoteId, "operate", Integer.valueOf(group.operate)});

                long row = db.update(this.groupTable, cv, "lid=" + group.localId, null);
                if (i >= 300) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    db.beginTransaction();
                    i = 0;
                }
                if (row == -1L) {
                    continue;
                }
                count++;
            }

            db.setTransactionSuccessful();
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        return count;
    }

    /**
     * For each group, writes its own `lid`, name and `operate` values to the row with the same
     * `lid`, counting every group processed.
     */
    public int markGroupsDeleted(ArrayList<ContactGroup> groups, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        int count = 0;
        cv.put("operate", Integer.valueOf(3));
        try {
            db.beginTransaction();
            int i = 0;
            for (ContactGroup group : groups) {
                i++;
                cv.clear();
                MiscUtils.putValues(cv, new Object[]{"lid", Long.valueOf(group.localId), "name", group.name, "operate", Integer.valueOf(group.operate)});

                long row = db.update(this.groupTable, cv, "lid=" + group.localId, null);
                if (i >= 300) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    db.beginTransaction();
                    i = 0;
                }
                if (row == -1L) {
                    continue;
                }
                count++;
            }

            db.setTransactionSuccessful();
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        return count;
    }

    /**
     * Plain INSERT of groups, counting the rows whose insert did not fail. There is no catch here,
     * so an exception propagates after the current batch is rolled back.
     */
    public int insertGroups(ArrayList<ContactGroup> groups, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        int count = 0;
        try {
            db.beginTransaction();
            int i = 0;
            for (ContactGroup group : groups) {
                cv.clear();
                i++;
                MiscUtils.putValues(cv, new Object[]{"lid", Long.valueOf(group.localId), "rid", group.remoteId, "name", group.name, "operate", Integer.valueOf(group.operate)});

                long row = db.insert(this.groupTable, null, cv);
                if (i >= 300) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    db.beginTransaction();
                    i = 0;
                }
                if (row == -1L) {
                    continue;
                }
                count++;
            }

            db.setTransactionSuccessful();
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        return count;
    }

    /**
     * Deletes groups by local id, committing every 300. The returned value is the step count since
     * the last commit, not the total number deleted.
     */
    public int deleteGroups(ArrayList<Long> groups, SQLiteDatabase db) {
        int i = 0;
        try {
            db.beginTransaction();
            i = 0;
            for (Long group : groups) {
                db.delete(this.groupTable, "lid=" + group, null);

                i++;
                if (i < 300)
                    continue;
                db.setTransactionSuccessful();
                db.endTransaction();
                db.beginTransaction();
                i = 0;
            }

            db.setTransactionSuccessful();
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        // Rows handled since the last batch commit
        return i;
    }

    /**
     * Returns the first group with a matching `rid`, or null. Positions 1 to 4 of the full row are
     * read as `lid`, name, `rid` and `operate`, which depends on the group table's column order.
     */
    public ContactGroup getGroupByRid(String rid, SQLiteDatabase db) {
        Cursor c = null;
        ContactGroup ret = null;
        try {
            c = db.query(this.groupTable, null, "rid=?", new String[]{rid}, null, null, null);
            if ((c != null) && (c.getCount() > 0)) {
                c.moveToFirst();
                ret = new ContactGroup();
                ret.localId = c.getLong(1);
                ret.name = c.getString(2);
                ret.remoteId = c.getString(3);
                ret.operate = c.getInt(4);
            }
        } finally {
            MiscUtils.closeQuietly(c);
        }
        return ret;
    }

    /**
     * Collects groups with a non-zero `operate`. The query runs before the try, so a failure there
     * propagates instead of returning an empty list.
     */
    public ArrayList<ContactGroup> getPendingGroups(SQLiteDatabase db) {
        ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>();
        Cursor cur = db.query(this.groupTable, null, "operate!=0", null, null, null, null);
        if (cur != null) {
            try {
                while (cur.moveToNext()) {
                    // The name is read first so that the filtered group can be skipped before any
                    // `ContactGroup` is built.
                    String name = cur.getString(2);
                    // The built-in cloud contacts group is skipped
                    if (name != null && name.equals("\u4e91\u901a\u8baf\u5f55\u7ec4"))
                        continue;
                    ContactGroup group = new ContactGroup();
                    group.localId = cur.getLong(1);
                    group.name = name;
                    group.remoteId = cur.getString(3);
                    group.operate = cur.getInt(4);
                    groups.add(group);
                }
            } finally {
                MiscUtils.closeQuietly(cur);
            }
        }
        return groups;
    }

    /**
     * Deletes groups marked 3 and resets every remaining non-zero `operate` to 0, mirroring
     * `purgeDeletedContacts`. There is no photo cleanup, and the two statements are not wrapped in
     * a transaction.
     */
    public void purgeDeletedGroups(SQLiteDatabase db) {
        db.delete(this.groupTable, "operate=3", null);
        ContentValues cv = new ContentValues();
        cv.put("operate", Integer.valueOf(0));
        db.update(this.groupTable, cv, "operate!=0", null);
    }

    /**
     * Writes the sync value and extra under the key "local_contact" in `GlobalTable`, replacing
     * any earlier row. It returns true regardless of what `replaceValues` reports.
     */
    public boolean saveContactSyncState(String syncValue, String extra, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("key", "local_contact");
        cv.put("value", syncValue);
        cv.put("index_2", extra);

        GlobalTable.replaceValues(db, cv);
        return true;
    }

    /**
     * Loads the stored merge set, adds the key, and writes the whole set back as
     * newline-terminated entries under "local_contact_merge". A key already present is not
     * duplicated, and the stored order follows `HashSet` iteration order, not insertion order.
     */
    public long appendMergeRecord(String key, SQLiteDatabase db) {
        HashSet<String> mergeSet = getMergeRecords(db);
        mergeSet.add(key);
        StringBuilder sb = new StringBuilder();
        for (String cached : mergeSet) {
            sb.append(cached).append("\n");
        }
        // `mergeSet` holds at least the new key, so the builder is never empty and
        // `charAt(length-1)` cannot go out of range.
        if (sb.charAt(sb.length() - 1) == ';') {
            sb.deleteCharAt(sb.length() - 1);
        }
        ContentValues cv = new ContentValues();
        cv.put("key", "local_contact_merge");
        cv.put("value", sb.toString());
        // Returns whatever `GlobalTable.replaceValues` reports for the write.
        return GlobalTable.replaceValues(db, cv);
    }

    /**
     * Splits the stored value on newlines and skips empty pieces. For example, "a\nb\n" yields {a,
     * b}. A missing row or any exception yields an empty set.
     */
    public HashSet<String> getMergeRecords(SQLiteDatabase db) {
        Cursor c = null;
        HashSet mergeSet = new HashSet();
        try {
            c = GlobalTable.queryByKey("local_contact_merge", db);
            if ((c != null) && (c.moveToFirst())) {
                String[] mergeInfos = c.getString(2).split("\n");
                for (String mergeInfo : mergeInfos) {
                    if (TextUtils.isEmpty(mergeInfo))
                        continue;
                    mergeSet.add(mergeInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            MiscUtils.closeQuietly(c);
        }
        return mergeSet;
    }

    /**
     * Reads position 4 of the "local_contact" row in `GlobalTable`, which relies on that table's
     * column layout. With no row, `getString` on the empty cursor throws, and the catch turns that
     * into "".
     */
    public String getSyncExtra(SQLiteDatabase db) {
        Cursor c = null;
        String ret = "";
        try {
            c = GlobalTable.queryByKey("local_contact", db);
            if (c != null) {
                c.moveToFirst();
                ret = c.getString(4);
            }
        } catch (Exception e) {
            return "";
        } finally {
            MiscUtils.closeQuietly(c);
        }
        return ret;
    }

    /**
     * Reads position 2 of the "local_contact" row, the same position `getMergeRecords` uses for
     * its stored value. A missing row or any failure returns "".
     */
    public String getSyncValue(SQLiteDatabase db) {
        Cursor cursor = null;
        String ret = "";
        try {
            cursor = GlobalTable.queryByKey("local_contact", db);
            if (cursor != null) {
                cursor.moveToFirst();
                ret = cursor.getString(2);
            }
        } catch (Exception e) {
            return "";
        } finally {
            MiscUtils.closeQuietly(cursor);
        }
        return ret;
    }

    /**
     * Maps remote id to group name for linked groups, skipping rows whose `rid` is NULL or empty.
     * On failure it returns the entries read so far.
     */
    public HashMap<String, String> getGroupNamesByRid(SQLiteDatabase db) {
        HashMap ret = new HashMap();
        Cursor cursor = null;
        try {
            cursor = db.query(this.groupTable, new String[]{"rid", "name"}, "rid!=?", new String[]{"0"}, null, null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String rid = cursor.getString(0);
                    String name = cursor.getString(1);
                    if (TextUtils.isEmpty(rid))
                        continue;
                    ret.put(rid, name);
                }
            }
        } catch (Exception e) {
            return ret;
        } finally {
            MiscUtils.closeQuietly(cursor);
        }
        return ret;
    }

    /**
     * Maps photo `lid` to remote id for photo rows with `op` 1 that already have a remote id. It
     * returns null rather than an empty map if the query fails, so callers must check for null.
     */
    public HashMap<Long, String> getPendingPhotoUploads(SQLiteDatabase db) {
        HashMap ret = null;
        Cursor cursor = null;
        try {
            ret = new HashMap();
            cursor = db.query(this.photoTable, new String[]{"lid", "rid"}, "op=1 and rid!=?", new String[]{"0"}, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ret.put(Long.valueOf(cursor.getLong(0)), cursor.getString(1));
                }
            }
        } catch (Exception e) {
            return null;
        } finally {
            MiscUtils.closeQuietly(cursor);
        }
        return ret;
    }

    /**
     * Removes the photo row for one contact id and reports true without checking how many rows
     * were deleted.
     */
    public boolean deletePhotoRow(SQLiteDatabase db, long lid) {
        db.delete(this.photoTable, "lid=" + lid, null);
        return true;
    }

    /**
     * For each pending photo upload, marks the owning linked contact with `operate` 2. If no
     * linked contact row has that `cid`, the orphaned photo row is deleted instead. A null map
     * from `getPendingPhotoUploads` throws inside the try and makes this return false.
     */
    public boolean markPendingPhotosOperate(SQLiteDatabase db) {
        HashMap<Long, String> pendingMap = getPendingPhotoUploads(db);
        ContentValues cv = new ContentValues();
        try {
            db.beginTransaction();
            int i = 0;
            for (Long cid : pendingMap.keySet()) {
                cv.clear();
                i++;
                cv.put("operate", Integer.valueOf(2));
                int ret = db.update(this.contactTable, cv, "cid=? and rid!=?", new String[]{String.valueOf(cid), "0"});

                // `ret` is 0 when the contact is gone or has `rid` "0". The extra `i++` counts the
                // delete as a second step toward the 300-step batch limit.
                if (ret <= 0) {
                    db.delete(this.photoTable, "lid=" + cid, null);
                    i++;
                }
                if (i < 300)
                    continue;
                db.setTransactionSuccessful();
                db.endTransaction();
                db.beginTransaction();
                i = 0;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            return false;
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        return true;
    }

    /**
     * Returns the `lid` of photo rows flagged `change` 1 that do not have a remote id yet.
     * `applyPhotoRids` fills these in. It returns null on query failure.
     */
    public HashSet<Long> getChangedPhotoIds(SQLiteDatabase db) {
        Cursor cursor = null;
        HashSet ret = new HashSet();
        try {
            cursor = db.query(this.photoTable, new String[]{"lid"}, "change=1 and rid=?", new String[]{"0"}, null, null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    PhotoChange change = new PhotoChange();
                    change.contactId = cursor.getLong(0);
                    ret.add(Long.valueOf(change.contactId));
                }
            }
        } catch (Exception e) {
            return null;
        } finally {
            MiscUtils.closeQuietly(cursor);
        }
        return ret;
    }

    /**
     * Maps every photo row's `lid` to its stored `photo_id`. `savePhotoChanges` compares against
     * this map to detect new or replaced photos. It returns null on failure.
     */
    public HashMap<Long, Long> getPhotoIdMap(SQLiteDatabase db) {
        Cursor cursor = null;
        HashMap ret = new HashMap();
        try {
            cursor = db.query(this.photoTable, new String[]{"lid", "photo_id"}, null, null, null, null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ret.put(Long.valueOf(cursor.getLong(0)), Long.valueOf(cursor.getLong(1)));
                }
            }
        } catch (Exception e) {
            return null;
        } finally {
            MiscUtils.closeQuietly(cursor);
        }
        return ret;
    }

    /**
     * Writes a photo row for each saved contact whose photo is new or different. Example: stored
     * map {5→10}, saved contacts {5: photo 10, 6: photo 20, 7: photo 0}. Contact 7 has no photo
     * and 5 is unchanged, so only contact 6 is written, with `change` 1 and `op` 1.
     */
    public int savePhotoChanges(HashMap<Long, ContactEntity> savedList, SQLiteDatabase db) {
        int ret = 0;
        HashMap<Long, Long> photoMap = getPhotoIdMap(db);
        // -1 signals that the existing photo map could not be read, so no comparison was
        // attempted.
        if (photoMap == null) {
            return -1;
        }
        ArrayList<PhotoChange> changes = new ArrayList<PhotoChange>();
        for (Long cid : savedList.keySet()) {
            if (savedList.get(cid).photoId <= 0L) {
                continue;
            }
            if (!photoMap.containsKey(cid)) {
                PhotoChange change = new PhotoChange();
                ContactEntity savedContact = savedList.get(cid);
                change.contactId = cid.longValue();
                change.changed = 1;
                change.photoId = savedContact.photoId;
                change.remoteId = savedContact.remoteId;
                change.op = 1;
                changes.add(change);
            } else if (savedList.get(cid).photoId != photoMap.get(cid).longValue()) {
                PhotoChange change = new PhotoChange();
                ContactEntity savedContact = savedList.get(cid);
                change.contactId = cid.longValue();
                change.remoteId = savedContact.remoteId;
                change.changed = 1;
                change.photoId = savedContact.photoId;
                change.op = 1;
                changes.add(change);
            }
        }

        ContentValues cv = new ContentValues();
        try {
            db.beginTransaction();
            int i = 0;
            for (PhotoChange change : changes) {
                cv.clear();
                i++;
                // `path` comes from the `PhotoChange`, which this method never sets, so the row
                // gets that field's default.
                MiscUtils.putValues(cv, new Object[]{"change", Integer.valueOf(change.changed), "op", Integer.valueOf(change.op), "lid", Long.valueOf(change.contactId), "photo_id", Long.valueOf(change.photoId), "rid", change.remoteId, "path", change.path});

                long row = db.replace(this.photoTable, null, cv);
                if (i >= 300) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    db.beginTransaction();
                    i = 0;
                }
                // The return value counts REPLACE calls that did not fail. If an exception is
                // caught later, rows already counted in the rolled-back batch are still included.
                ret = ret + (row == -1L ? 0 : 1);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        return ret;
    }

    /**
     * Copies each linked contact's `rid` onto its changed photo row and clears the `change` flag.
     * Photos whose contact is unlinked or has an empty `rid` are left flagged for a later call. If
     * either lookup returned null, nothing is done.
     */
    public void applyPhotoRids(SQLiteDatabase db) {
        HashSet<Long> changedIds = getChangedPhotoIds(db);
        HashMap<Long, String> ridMap = getContactRidMap(db);
        if ((changedIds == null) || (ridMap == null)) {
            return;
        }
        ContentValues cv = new ContentValues();
        try {
            db.beginTransaction();
            int i = 0;
            for (Long id : changedIds) {
                // Only ids that have a non-empty remote id in the contact table are processed. `i`
                // counts only these, so skipped ids do not advance the batch.
                if ((!ridMap.containsKey(id)) || (TextUtils.isEmpty(ridMap.get(id))))
                    continue;
                cv.clear();
                i++;
                cv.put("rid", ridMap.get(id));
                cv.put("change", Integer.valueOf(0));

                db.update(this.photoTable, cv, "lid=" + id, null);

                if (i < 300)
                    continue;
                db.setTransactionSuccessful();
                db.endTransaction();
                db.beginTransaction();
                i = 0;
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.endTransaction();
        }
    }

    /**
     * Records the photo's local path and sets `op` to 0. This removes the row from
     * `getPendingPhotoUploads`, which selects `op=1`.
     */
    public void updatePhotoPath(Long lid, String path, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("path", path);
        cv.put("op", Integer.valueOf(0));
        db.update(this.photoTable, cv, "lid=" + lid, null);
    }

    /**
     * Applies a list of sync results in one pass, dispatching on `change.type` (1, 2 or 3).
     * `successCount` counts statements that did not return -1. `count` counts statements executed
     * and drives the 300-step batch commits.
     */
    public int applySyncResults(ArrayList<ContactChange> changes, SQLiteDatabase db) {
        int successCount = 0;
        int count = 0;
        ContentValues cv = new ContentValues();
        try {
            db.beginTransaction();
            for (ContactChange change : changes) {
                cv.clear();
                if (change.type == 2) {
                    // Type 2 unlinks the target by setting `rid` to "0". A contact is also given
                    // `operate` 1 so it reappears among the pending contacts. A change that is
                    // neither group nor contact still advances `count` but not `successCount`.
                    cv.put("rid", "0");
                    count++;
                    if (change.isGroup) {
                        long ret = db.update(this.groupTable, cv, "rid=?", new String[]{change.remoteId});
                        successCount = successCount + (ret == -1L ? 0 : 1);
                    } else if (change.isContact) {
                        cv.put("operate", Integer.valueOf(1));
                        long ret = db.update(this.contactTable, cv, "rid=?", new String[]{change.remoteId});
                        successCount = successCount + (ret == -1L ? 0 : 1);
                    }
                } else if (change.type == 3) {
                    // Type 3 deletes by remote id. For a contact, the matching photo row is
                    // deleted too, and it counts as an extra step toward the batch limit.
                    if (change.isGroup) {
                        int deletedRows = db.delete(this.groupTable, "rid=?", new String[]{change.remoteId});
                        successCount = successCount + (deletedRows == -1L ? 0 : 1);
                        count++;
                    } else {
                        int ret = db.delete(this.contactTable, "rid=?", new String[]{change.remoteId});
                        successCount = successCount + (ret == -1L ? 0 : 1);
                        count++;
                        db.delete(this.photoTable, "rid=?", new String[]{change.remoteId});
                        count++;
                    }
                } else if (change.type == 1) {
                    // Type 1 sets a group's `rid` using its local id. Otherwise it deletes the
                    // contact and photo rows whose `lid` equals `localId`.
                    long ret;
                    if (change.isGroup) {
                        cv.put("rid", change.remoteId);
                        ret = db.update(this.groupTable, cv, "lid=" + change.localId, null);

                        successCount = successCount + (ret == -1L ? 0 : 1);
                        count++;
                    } else {
                        ret = db.delete(this.contactTable, "lid=" + change.localId, null);
                        count++;
                        db.delete(this.photoTable, "lid=" + change.localId, null);
                        successCount = successCount + (ret == -1L ? 0 : 1);
                        count++;
                    }
                }

                // `count` can rise by up to three per change, so a batch may hold between 100 and
                // 300 changes before it is committed.
                if (count < 300)
                    continue;
                count = 0;
                db.setTransactionSuccessful();
                db.endTransaction();
                db.beginTransaction();
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Any exception returns -1. The finally block rolls back only the current batch;
            // batches committed earlier remain.
            return -1;
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        return successCount;
    }

    /**
     * Empties the group, photo and contact tables in that order, without a transaction. If a later
     * delete throws, the earlier tables stay empty and the method returns false.
     */
    public boolean clearAllTables(SQLiteDatabase db) {
        try {
            db.delete(this.groupTable, null, null);
            db.delete(this.photoTable, null, null);
            db.delete(this.contactTable, null, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
