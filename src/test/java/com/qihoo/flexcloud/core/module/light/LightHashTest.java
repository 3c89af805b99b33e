/*
 * Fills an SMS provider with test messages, runs SmsModule.syncSystemData against a private test
 * database and reads the mirror table back as a map. It compares the mirror left by a bulk fill
 * followed by a diff with the mirror a fresh bulk fill gives over the same messages, so both paths
 * must write the same keys and md5 values.
 */
package com.qihoo.flexcloud.core.module.light;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.qihoo.flexcloud.core.db.CloudDbHelper;
import com.qihoo.flexcloud.core.db.ManagedDatabaseHolder;
import com.qihoo.flexcloud.core.manager.FlexCloudCore;
import com.qihoo.flexcloud.core.module.sms.SmsModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import stubs.providers.SmsProviderStandIn;

/**
 * The SMS mirror the hash check compares with the server: rows keyed by number, type and date,
 * each with the md5 of the whole message.
 */
@RunWith(RobolectricTestRunner.class)
public class LightHashTest {
	private static final Uri SMS = Uri.parse("content://sms");
	private Application app;
	private SmsModule sms;
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(SmsProviderStandIn.class, "sms");
		FlexCloudCore core = new FlexCloudCore();
		// SmsModule is built on this same core below, so the mirror it writes is in the db this
		// test queries.
		core.dbHelper = new ManagedDatabaseHolder(new CloudDbHelper(app, "light_test.db", null, 4));
		db = core.dbHelper.getWritableDb();
		sms = new SmsModule(app, core);
	}

	private Uri addSms(String address, long date, String body) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("date", date);
		v.put("type", 1);
		v.put("body", body);
		// Returns the new row's URI, which the test uses later to delete that one message.
		return app.getContentResolver().insert(SMS, v);
	}

	private Map<String, String> mirror() {
		Map<String, String> rows = new HashMap<String, String>();
		Cursor c = db.query(Light.LOCAL_TABLES[1], new String[] { "help", "date", "md5" }, null, null, null, null, null);
		while (c.moveToNext()) {
			// The key is the help column's text followed by the date digits; type is not part of
			// it, so rows that differ only in type would share a key here.
			rows.put(c.getString(0) + c.getLong(1), c.getString(2));
		}
		c.close();
		return rows;
	}

	@Test
	public void mirrorFollowsProviderAndHashesAlikeOnEveryPath() {
		addSms("13800000001", 1000L, "hello");
		Uri second = addSms("13800000002", 2000L, "world");
		sms.syncSystemData(); // empty mirror: bulk insert
		addSms("13800000003", 3000L, "again");
		app.getContentResolver().delete(second, null, null);
		sms.syncSystemData(); // diff: one added, one removed
		Map<String, String> diffed = mirror();
		// Three messages added and one deleted leaves two rows.
		assertEquals(2, diffed.size());

		db.delete(Light.LOCAL_TABLES[1], null, null);
		sms.syncSystemData(); // bulk again over the same messages
		assertEquals(diffed, mirror());
	}
}
