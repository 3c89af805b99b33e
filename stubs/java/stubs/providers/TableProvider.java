// Base of the stand-ins for the system SMS and call-log providers. See the class comment.
package stubs.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Base of the stand-ins for the system SMS and call-log providers (which don't exist under
 * Robolectric): one table in an in-memory SQLite database, addressed as content://authority[/#],
 * with change notifications like the real providers. Tests and the example register the
 * subclasses with Robolectric.setupContentProvider(cls, authority).
 */
public abstract class TableProvider extends ContentProvider {
	private SQLiteDatabase db;

	/** Table name. */
	protected abstract String table();

	/** CREATE TABLE column definitions, after "_id INTEGER PRIMARY KEY AUTOINCREMENT". */
	protected abstract String columns();

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE " + table() + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + columns() + ")");
		return true;
	}

	/** "_id = ? AND (selection)" for content://authority/n; whereArgs binds n. */
	private static String where(Uri uri, String selection) {
		String last = uri.getLastPathSegment();
		if (last == null || !last.matches("\\d+")) {
			return selection;
		}
		String byId = "_id = ?";
		return selection == null || selection.isEmpty() ? byId : byId + " AND (" + selection + ")";
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		String last = uri.getLastPathSegment();
		return last == null || !last.matches("\\d+") ? selectionArgs : idFirst(last, selectionArgs);
	}

	/** The row id, bound first, then the selection's own arguments. */
	static String[] idFirst(String id, String[] selectionArgs) {
		String[] all = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
		all[0] = id;
		if (selectionArgs != null) {
			System.arraycopy(selectionArgs, 0, all, 1, selectionArgs.length);
		}
		return all;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = db.query(table(), projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Gives null for every uri in this stub, unlike the real SMS and call-log providers, which
	 * return a MIME type.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert(table(), null, prepare(values));
		if (id < 0) {
			return null;
		}
		Uri result = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(result, null);
		return result;
	}

	/** Fills columns the real provider fills itself; the values as given by default. */
	protected ContentValues prepare(ContentValues values) {
		return new ContentValues(values);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int n = db.delete(table(), where(uri, selection), whereArgs(uri, selectionArgs));
		if (n > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return n;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int n = db.update(table(), values, where(uri, selection), whereArgs(uri, selectionArgs));
		if (n > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return n;
	}
}
