/*
 * Covers four rules of the sync jobs on a logged-in environment: SMS backups resend nothing the
 * server already has, stored server ids are refilled, the auto-sync queue goes past a disabled
 * module, and same-name, same-phone contacts merge. The server's counters show what was sent, the
 * local database shows the stored ids, and the contacts provider shows the merge.
 */
package com.qihoo.flexcloud;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.qihoo.flexcloud.core.manager.GlobalManager;
import com.qihoo.flexcloud.module.PathListCallback;
import com.qihoo.flexcloud.module.contacts.ContactMerger;
import com.qihoo.flexcloud.module.contacts.ContactsModule;
import com.qihoo.flexcloud.module.contacts.PairListCallback;
import com.qihoo.flexcloud.module.light.LightModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Rules the sync jobs rest on: a backup sends only messages whose hash the server lacks; the
 * auto-sync queue skips a disabled module and runs the next; duplicates are found by name and
 * phone and merged into one contact.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
	private CloudTestEnv env;

	@After
	public void tearDown() {
		if (env != null) {
			env.stop();
		}
	}

	/**
	 * bodiesReceived counts every body the server has received so far. Going from 2 to 3 after
	 * adding "three" shows the second backup sent only the new message, and recordCount 3 shows
	 * nothing was duplicated.
	 */
	@Test
	public void backupSendsOnlyMessagesTheServerLacks() throws Exception {
		env = CloudTestEnv.loggedIn();
		ContentResolver cr = env.app.getContentResolver();
		DeviceData.addSms(cr, "13800000001", "one", 1000000L, 1);
		DeviceData.addSms(cr, "13800000001", "two", 2000000L, 2);
		LightModule sms = FlexCloudManager.getInstance().getFileModule();
		backup(sms);
		assertEquals(2, env.server.bodiesReceived("Sms"));

		DeviceData.addSms(cr, "13800000001", "three", 3000000L, 1);
		backup(sms);
		assertEquals(3, env.server.bodiesReceived("Sms"));
		assertEquals(3, env.server.recordCount("Sms"));
	}

	/**
	 * After the first backup, every rid in local_sm is set to null. The next backup has to fill
	 * the ids back in from the server without resending the body, so bodiesReceived stays at 1.
	 */
	@Test
	public void idsOfMessagesTheServerHoldsAreStored() throws Exception {
		env = CloudTestEnv.loggedIn();
		DeviceData.addSms(env.app.getContentResolver(), "13800000001", "one", 1000000L, 1);
		LightModule sms = FlexCloudManager.getInstance().getFileModule();
		backup(sms);
		// the local ids are lost, so the next backup finds the message on the server
		SQLiteDatabase db = GlobalManager.getInstance().getAppState().dbHelper.getWritableDb();
		ContentValues noId = new ContentValues();
		noId.putNull("rid");
		db.update("local_sm", noId, null, null);
		backup(sms);
		// Polls because the ids are written back asynchronously; an empty string counts as
		// missing, just like null.
		env.await("stored id", () -> DatabaseUtils.queryNumEntries(db, "local_sm", "rid is null or rid = ''") == 0);
		assertEquals(1, env.server.bodiesReceived("Sms"));
	}

	/**
	 * Each call registers a fresh LightEvents, so the await waits for this run's end, and the run
	 * must end normally with "end".
	 */
	private void backup(LightModule module) {
		LightEvents events = new LightEvents();
		module.addListener(events);
		module.startSync();
		env.await("backup", () -> events.end.get() != null);
		assertEquals("end", events.end.get());
	}

	/**
	 * Queues contacts (1) and then SMS (3). The SMS record arriving shows the queue moved on past
	 * the contacts module, and a contact count of 0 shows that module sent nothing.
	 */
	@Test
	public void queueSkipsADisabledModuleAndRunsTheNext() throws Exception {
		env = CloudTestEnv.loggedIn();
		ContentResolver cr = env.app.getContentResolver();
		DeviceData.addContact(cr, "Alice", "13800000001");
		DeviceData.addSms(cr, "13800000001", "hi", 1000000L, 1);
		// contacts (1) are off until the user turns their sync on; SMS (3) are on
		FlexCloudManager.getInstance().getSyncModule().enqueue(1);
		FlexCloudManager.getInstance().getSyncModule().enqueue(3);
		env.await("SMS backup", () -> env.server.recordCount("Sms") == 1);
		assertEquals(0, env.server.contactCount());
	}

	/**
	 * Two identical Bobs and one Carol should give exactly one duplicate group; after the merge
	 * the device lists one Bob and Carol.
	 */
	@Test
	public void duplicatesByNameAndPhoneMergeIntoOne() throws Exception {
		env = CloudTestEnv.loggedIn();
		ContentResolver cr = env.app.getContentResolver();
		DeviceData.addContact(cr, "Bob", "13800000002");
		DeviceData.addContact(cr, "Bob", "13800000002");
		DeviceData.addContact(cr, "Carol", "13800000003");
		ContactsModule contacts = FlexCloudManager.getInstance().getPluginModule();

		AtomicReference<ArrayList<ContactMerger>> groups = new AtomicReference<ArrayList<ContactMerger>>();
		contacts.loadDuplicates(new PairListCallback() {
			@Override
			public void onPairs(ArrayList<ContactMerger> byName, ArrayList<ContactMerger> byPhone) {
				ArrayList<ContactMerger> all = new ArrayList<ContactMerger>(byName);
				all.addAll(byPhone);
				groups.set(all);
			}

			@Override
			public void onError(int code, String msg) {
				groups.set(new ArrayList<ContactMerger>());
			}
		});
		env.await("duplicates", () -> groups.get() != null);
		assertEquals(1, groups.get().size());

		AtomicReference<Boolean> done = new AtomicReference<Boolean>();
		contacts.merge(groups.get(), new PathListCallback() {
			@Override
			public void onPaths(ArrayList<String> paths) {
			}

			@Override
			public void onDone() {
				done.set(true);
			}
		});
		env.await("merge", () -> done.get() != null);
		List<String> names = new ArrayList<String>(DeviceData.contactNames(cr));
		// Sorted because the provider's order is not part of the rule being tested.
		Collections.sort(names);
		assertEquals(java.util.Arrays.asList("Bob", "Carol"), names);
	}
}
