// Stand-in for the system SMS provider. See the class comment.
package stubs.providers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the system SMS provider (content://sms) with the columns of Telephony.Sms that the
 * SDK reads and writes. Registered also under "mms-sms", where content://mms-sms/threadID?recipient=
 * answers the conversation id of an address, as the real provider does.
 */
public class SmsProviderStandIn extends TableProvider {
	private static final Map<String, Long> THREADS = new HashMap<String, Long>();

	@Override
	protected String table() {
		return "sms";
	}

	@Override
	protected String columns() {
		return "thread_id INTEGER, address TEXT, person TEXT, date INTEGER, date_sent INTEGER DEFAULT 0, "
				+ "protocol INTEGER DEFAULT 0, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, "
				+ "reply_path_present INTEGER DEFAULT 0, subject TEXT, body TEXT, service_center TEXT, "
				+ "locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, sim_id INTEGER";
	}

	private static long threadId(String address) {
		synchronized (THREADS) {
			Long id = THREADS.get(address);
			if (id == null) {
				id = (long) THREADS.size() + 1;
				THREADS.put(address, id);
			}
			return id;
		}
	}

	@Override
	protected ContentValues prepare(ContentValues values) {
		ContentValues v = new ContentValues(values);
		if (!v.containsKey("thread_id") && v.getAsString("address") != null) {
			v.put("thread_id", threadId(v.getAsString("address")));
		}
		if (!v.containsKey("date")) {
			v.put("date", System.currentTimeMillis());
		}
		return v;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if ("mms-sms".equals(uri.getAuthority())) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id" });
			c.addRow(new Object[] { threadId(String.valueOf(uri.getQueryParameter("recipient"))) });
			return c;
		}
		return super.query(uri, projection, selection, selectionArgs, sortOrder);
	}
}
