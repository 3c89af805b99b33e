/*
 * Static helpers that write contact, SMS and call-log rows through a ContentResolver using the
 * column names apps use, and that read one column back as strings. Tests use them to seed the
 * providers CloudTestEnv registers and to check what a restore wrote.
 */
package com.qihoo.flexcloud;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/** Test support: rows in the provider stand-ins, written the way apps write them. */
final class DeviceData {
	private DeviceData() {
	}

	/**
	 * Inserts a raw contact with null account fields, parses its id from the returned URI, then
	 * inserts a name row and a phone row linked by raw_contact_id, and returns that id.
	 */
	static long addContact(ContentResolver cr, String name, String phone) {
		ContentValues raw = new ContentValues();
		raw.putNull("account_name");
		raw.putNull("account_type");
		long rawId = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, raw));
		ContentValues n = new ContentValues();
		n.put("raw_contact_id", rawId);
		n.put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		// The name goes into both data1 and data2, which ContactsContract uses for the display
		// name and the given name.
		n.put("data1", name);
		n.put("data2", name);
		cr.insert(ContactsContract.Data.CONTENT_URI, n);
		ContentValues p = new ContentValues();
		p.put("raw_contact_id", rawId);
		p.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		p.put("data1", phone);
		// data2 is the phone type; 2 is ContactsContract's mobile type.
		p.put("data2", 2);
		cr.insert(ContactsContract.Data.CONTENT_URI, p);
		return rawId;
	}

	static List<String> contactNames(ContentResolver cr) {
		return column(cr, ContactsContract.Contacts.CONTENT_URI, "display_name");
	}

	static void addSms(ContentResolver cr, String address, String body, long date, int type) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("body", body);
		v.put("date", date);
		v.put("type", type);
		// Every SMS is inserted as already read.
		v.put("read", 1);
		cr.insert(Uri.parse("content://sms"), v);
	}

	static List<String> smsBodies(ContentResolver cr) {
		return column(cr, Uri.parse("content://sms"), "body");
	}

	static void addCall(ContentResolver cr, String number, long date, long duration, int type) {
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.NUMBER, number);
		v.put(CallLog.Calls.DATE, date);
		v.put(CallLog.Calls.DURATION, duration);
		v.put(CallLog.Calls.TYPE, type);
		cr.insert(CallLog.Calls.CONTENT_URI, v);
	}

	static List<String> callNumbers(ContentResolver cr) {
		return column(cr, CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER);
	}

	/**
	 * Queries only the given column, so it is always at index 0; values come back in the
	 * provider's row order and the cursor is closed after the last row.
	 */
	static List<String> column(ContentResolver cr, Uri uri, String column) {
		List<String> out = new ArrayList<String>();
		Cursor c = cr.query(uri, new String[] { column }, null, null, null);
		while (c.moveToNext()) {
			out.add(c.getString(0));
		}
		c.close();
		return out;
	}
}
