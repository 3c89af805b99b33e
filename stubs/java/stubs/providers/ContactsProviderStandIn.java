// Stand-in for the system contacts provider. See the class comment.
package stubs.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * Stand-in for the system contacts provider (authority com.android.contacts), which doesn't exist
 * under Robolectric. It keeps raw contacts, their data rows and groups in an in-memory SQLite
 * database and answers the ContactsContract URIs the SDK uses: contacts, raw_contacts, data,
 * data/phones, groups, aggregation_exceptions (KEEP_TOGETHER joins two raw contacts into one
 * contact). Like the real provider it bumps a raw contact's version on every change to it or its
 * data, derives the display name from the name row (else the first phone, email or company),
 * marks deleted raw contacts (deleted=1) unless the caller is a sync adapter, which removes them,
 * and notifies observers of content://com.android.contacts.
 */
public class ContactsProviderStandIn extends ContentProvider {
	private static final Uri ROOT = Uri.parse("content://com.android.contacts");
	private static final String NAME = "vnd.android.cursor.item/name";
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, "
				+ "account_name TEXT, account_type TEXT, sourceid TEXT, version INTEGER DEFAULT 1, dirty INTEGER DEFAULT 1, "
				+ "deleted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0, display_name TEXT, "
				+ "aggregation_mode INTEGER DEFAULT 0, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
		StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, "
				+ "data_version INTEGER DEFAULT 0");
		for (int i = 1; i <= 14; i++) {
			data.append(", data").append(i).append(" TEXT");
		}
		db.execSQL(data.append(", data15 BLOB)").toString());
		db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT, "
				+ "account_name TEXT, account_type TEXT, sourceid TEXT, version INTEGER DEFAULT 1, dirty INTEGER DEFAULT 1, "
				+ "deleted INTEGER DEFAULT 0, group_visible INTEGER DEFAULT 1, should_sync INTEGER DEFAULT 1, "
				+ "system_id TEXT, auto_add INTEGER DEFAULT 0, favorites INTEGER DEFAULT 0, "
				+ "group_is_read_only INTEGER DEFAULT 0, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
		// The contacts view takes lookup from contact_id, copies display_name into
		// display_name_alt and sort_key, and fixes in_visible_group at 1, times_contacted at 0 and
		// photo_file_id at null; the real provider keeps a lookup key of its own and computes
		// these columns.
		db.execSQL("CREATE VIEW view_contacts AS SELECT contact_id AS _id, display_name, display_name AS display_name_alt, "
				+ "display_name AS sort_key, CAST(contact_id AS TEXT) AS lookup, MAX(starred) AS starred, "
				+ "MIN(_id) AS name_raw_contact_id, "
				+ "(SELECT MIN(d._id) FROM data d JOIN raw_contacts r2 ON d.raw_contact_id = r2._id WHERE r2.contact_id = "
				+ "raw_contacts.contact_id AND d.mimetype = 'vnd.android.cursor.item/photo') AS photo_id, "
				+ "NULL AS photo_file_id, 1 AS in_visible_group, 0 AS times_contacted, "
				+ "(SELECT COUNT(*) > 0 FROM data d JOIN raw_contacts r3 ON d.raw_contact_id = r3._id WHERE r3.contact_id = "
				+ "raw_contacts.contact_id AND d.mimetype = 'vnd.android.cursor.item/phone_v2') AS has_phone_number "
				+ "FROM raw_contacts WHERE deleted = 0 GROUP BY contact_id");
		db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id, raw_contacts.account_name, "
				+ "raw_contacts.account_type, raw_contacts.sourceid, raw_contacts.version, raw_contacts.deleted, "
				+ "raw_contacts.starred, raw_contacts.display_name, raw_contacts.display_name AS sort_key, "
				+ "CAST(raw_contacts.contact_id AS TEXT) AS lookup "
				+ "FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
		return true;
	}

	/** Table or view and whether the path ends with an id. */
	private String source(Uri uri, boolean write) {
		List<String> path = uri.getPathSegments();
		String first = path.isEmpty() ? "" : path.get(0);
		switch (first) {
		case "contacts":
			return write ? "raw_contacts" : "view_contacts";
		case "raw_contacts":
			return "raw_contacts";
		case "data":
			return write ? "data" : "view_data";
		case "groups":
			return "groups";
		default:
			throw new IllegalArgumentException("unsupported uri " + uri);
		}
	}

	private static String where(Uri uri, String selection, String idColumn) {
		List<String> path = uri.getPathSegments();
		String extra = null;
		if (path.size() > 1 && path.get(1).matches("\\d+")) {
			extra = idColumn + " = ?";
		} else if (path.size() > 1 && path.get(0).equals("data") && path.get(1).equals("phones")) {
			extra = "mimetype = 'vnd.android.cursor.item/phone_v2'";
		}
		if (extra == null) {
			return selection;
		}
		return selection == null || selection.isEmpty() ? extra : extra + " AND (" + selection + ")";
	}

	/** The id that where() binds, before the selection's own arguments. */
	private static String[] whereArgs(Uri uri, String[] args) {
		List<String> path = uri.getPathSegments();
		return path.size() < 2 || !path.get(1).matches("\\d+") ? args : TableProvider.idFirst(path.get(1), args);
	}

	private static boolean isSyncAdapter(Uri uri) {
		return "true".equals(uri.getQueryParameter("caller_is_syncadapter"));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		Cursor c = db.query(source(uri, false), projection, where(uri, selection, "_id"), whereArgs(uri, args), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), ROOT);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, unlike the real provider, which answers the MIME type of
		// contacts, raw contacts, data and groups.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String first = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
		long id;
		if (first.equals("aggregation_exceptions")) {
			keepTogether(values);
			id = 0;
		} else if (first.equals("raw_contacts")) {
			// Each new raw contact gets a contact of its own, with contact_id set to its own _id.
			// The real provider aggregates raw contacts automatically, so here only a
			// KEEP_TOGETHER exception joins two.
			id = db.insert("raw_contacts", null, values);
			ContentValues contact = new ContentValues();
			contact.put("contact_id", id);
			db.update("raw_contacts", contact, "_id = ?", new String[] {String.valueOf(id)});
		} else {
			String table = source(uri, true);
			id = db.insert(table, null, values);
			if (table.equals("data")) {
				touch(values.getAsLong("raw_contact_id"));
			}
		}
		notifyChange();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		String first = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
		if (first.equals("aggregation_exceptions")) {
			keepTogether(values);
			notifyChange();
			return 1;
		}
		String table = source(uri, true);
		String where = where(uri, selection, first.equals("contacts") ? "contact_id" : "_id");
		args = whereArgs(uri, args);
		long[] raws = table.equals("data") ? rawIdsOfData(where, args) : null;
		int n = db.update(table, values, where, args);
		if (raws != null) {
			for (long raw : raws) {
				touch(raw);
			}
		} else if (table.equals("raw_contacts") && !values.containsKey("version")) {
			db.execSQL("UPDATE raw_contacts SET version = version + 1" + (where == null ? "" : " WHERE " + where),
					args == null ? new Object[0] : args);
		}
		if (n > 0) {
			notifyChange();
		}
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		String first = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
		String table = source(uri, true);
		String where = where(uri, selection, first.equals("contacts") ? "contact_id" : "_id");
		args = whereArgs(uri, args);
		int n;
		if (table.equals("raw_contacts")) {
			if (isSyncAdapter(uri)) {
				db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts"
						+ (where == null ? "" : " WHERE " + where) + ")", args == null ? new Object[0] : args);
				n = db.delete("raw_contacts", where, args);
			} else {
				ContentValues deleted = new ContentValues();
				deleted.put("deleted", 1);
				deleted.put("dirty", 1);
				n = db.update("raw_contacts", deleted, where, args);
				db.execSQL("UPDATE raw_contacts SET version = version + 1" + (where == null ? "" : " WHERE " + where),
						args == null ? new Object[0] : args);
			}
		} else if (table.equals("data")) {
			long[] raws = rawIdsOfData(where, args);
			n = db.delete("data", where, args);
			for (long raw : raws) {
				touch(raw);
			}
		} else if (isSyncAdapter(uri)) {
			n = db.delete(table, where, args);
		} else {
			ContentValues deleted = new ContentValues();
			deleted.put("deleted", 1);
			n = db.update(table, deleted, where, args);
		}
		if (n > 0) {
			notifyChange();
		}
		return n;
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(ROOT, null);
	}

	private long[] rawIdsOfData(String where, String[] args) {
		Cursor c = db.query("data", new String[] { "DISTINCT raw_contact_id" }, where, args, null, null, null);
		try {
			long[] ids = new long[c.getCount()];
			for (int i = 0; c.moveToNext(); i++) {
				ids[i] = c.getLong(0);
			}
			return ids;
		} finally {
			c.close();
		}
	}

	/** Bumps the version of a raw contact whose data changed and derives its display name again. */
	private void touch(Long rawId) {
		if (rawId == null) {
			return;
		}
		String name = null;
		Cursor c = db.rawQuery("SELECT mimetype, data1, data2, data3, data4, data5, data6 FROM data "
				+ "WHERE raw_contact_id = ? ORDER BY CASE mimetype WHEN '" + NAME + "' THEN 0 "
				+ "WHEN 'vnd.android.cursor.item/phone_v2' THEN 1 WHEN 'vnd.android.cursor.item/email_v2' THEN 2 "
				+ "WHEN 'vnd.android.cursor.item/organization' THEN 3 ELSE 9 END, _id",
				new String[] { String.valueOf(rawId) });
		try {
			while (name == null && c.moveToNext()) {
				if (NAME.equals(c.getString(0))) {
					name = c.getString(1);
					if (name == null || name.isEmpty()) {
						StringBuilder sb = new StringBuilder();
						for (int col : new int[] { 4, 2, 5, 3, 6 }) {
							String part = c.getString(col);
							if (part != null && !part.isEmpty()) {
								sb.append(sb.length() > 0 ? " " : "").append(part);
							}
						}
						name = sb.length() > 0 ? sb.toString() : null;
					}
				} else if (c.getString(0).matches(".*(phone_v2|email_v2|organization)")) {
					name = c.getString(1);
				}
			}
		} finally {
			c.close();
		}
		db.execSQL("UPDATE raw_contacts SET version = version + 1, dirty = 1, display_name = ? WHERE _id = ?",
				new Object[] { name, rawId });
	}

	/** AggregationExceptions type 1 (KEEP_TOGETHER): the second raw contact joins the first's contact. */
	private void keepTogether(ContentValues values) {
		Integer type = values.getAsInteger("type");
		Long raw1 = values.getAsLong("raw_contact_id1");
		Long raw2 = values.getAsLong("raw_contact_id2");
		// Only type 1 acts here. KEEP_SEPARATE and AUTOMATIC exceptions are ignored, whereas the
		// real provider splits or re-aggregates raw contacts for them.
		if (type == null || type != 1 || raw1 == null || raw2 == null) {
			return;
		}
		db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?) "
				+ "WHERE contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)", new Object[] { raw1, raw2 });
	}
}
