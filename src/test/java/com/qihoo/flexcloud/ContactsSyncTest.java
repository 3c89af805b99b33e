/*
 * Runs one round trip of the contacts module against the test cloud. A contact with an
 * organisation row is written to the device and synced up. It is then read back as a server
 * snapshot and found in the version history. Finally the device is wiped and the newest version is
 * restored. Each asynchronous step reports through a listener or callback into an AtomicReference,
 * and the test waits on that reference before asserting, so the steps run strictly in order. The
 * history must be loaded before the device is emptied, because the restore uses the version string
 * taken from the history callback.
 */
package com.qihoo.flexcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.qihoo.flexcloud.module.contacts.ContactCard;
import com.qihoo.flexcloud.module.contacts.ContactGroup;
import com.qihoo.flexcloud.module.contacts.ContactsCallback;
import com.qihoo.flexcloud.module.contacts.ContactsModule;
import com.qihoo.flexcloud.module.contacts.ContactsSyncCallback;
import com.qihoo.flexcloud.module.contacts.listener.ContactRestoreListener;
import com.qihoo.flexcloud.module.contacts.listener.ContactSyncListener;
import com.qihoo.flexcloud.module.contacts.model.AddressBookDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** Contacts backup (sync), snapshot, history and restore through FlexCloudManager. */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {
	/**
	 * Set by each test so tearDown can stop it; it stays null if loggedIn throws, which tearDown
	 * tolerates.
	 */
	private CloudTestEnv env;

	@After
	public void tearDown() {
		if (env != null) {
			env.stop();
		}
	}

	@Test
	public void syncsThenRestoresAnEmptiedDevice() throws Exception {
		env = CloudTestEnv.loggedIn();
		ContentResolver cr = env.app.getContentResolver();
		// Adds a second data row to Alice's raw contact: the mimetype marks it as an Organization
		// item, and data1 and data4 carry the two values checked after the restore as "Acme
		// Sales".
		ContentValues org = new ContentValues();
		org.put("raw_contact_id", DeviceData.addContact(cr, "Alice", "13800000001"));
		org.put("mimetype", ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
		org.put("data1", "Acme");
		org.put("data4", "Sales");
		cr.insert(ContactsContract.Data.CONTENT_URI, org);
		ContactsModule contacts = FlexCloudManager.getInstance().getPluginModule();

		// Null until the sync listener reports an outcome, then "success", "cancelled" or an error
		// text.
		final AtomicReference<String> sync = new AtomicReference<String>();
		contacts.setListener(new SyncEvents(sync));
		contacts.startSync();
		env.await("sync", () -> sync.get() != null);
		assertEquals("success", sync.get());

		final AtomicReference<ArrayList<ContactCard>> snapshot = new AtomicReference<ArrayList<ContactCard>>();
		// onError stores an empty list so the wait below still ends and the count assertion
		// reports the failure.
		contacts.loadSnapshot("", new ContactsCallback() {
			@Override
			public void onResult(ArrayList<ContactCard> cards, ArrayList<ContactGroup> groups) {
				snapshot.set(cards);
			}

			@Override
			public void onError(int code, String msg) {
				snapshot.set(new ArrayList<ContactCard>());
			}
		});
		env.await("snapshot", () -> snapshot.get() != null);
		// Exactly one card is expected, because Alice is the only contact inserted.
		assertEquals(1, snapshot.get().size());
		assertEquals("Alice", snapshot.get().get(0).getVCard().getDisplayName());

		final AtomicReference<ArrayList<AddressBookDevice>> history = new AtomicReference<ArrayList<AddressBookDevice>>();
		final AtomicReference<String> latest = new AtomicReference<String>();
		// The version string passed to onSyncRequest as last is kept, because the restore below
		// needs it.
		contacts.loadHistory("", 0, new ContactsSyncCallback() {
			@Override
			public void onSyncRequest(ArrayList<AddressBookDevice> versions, String last, boolean current) {
				latest.set(last);
				history.set(versions);
			}

			@Override
			public void onError(int code, String msg) {
				history.set(new ArrayList<AddressBookDevice>());
			}
		});
		env.await("history", () -> history.get() != null);
		assertFalse(latest.get().isEmpty());

		// The caller_is_syncadapter parameter makes the contacts provider delete the raw contacts
		// outright instead of only flagging them deleted, so the device really is empty before
		// restoring.
		cr.delete(ContactsContract.RawContacts.CONTENT_URI.buildUpon()
				.appendQueryParameter("caller_is_syncadapter", "true").build(), null, null);
		assertTrue(DeviceData.contactNames(cr).isEmpty());

		final AtomicReference<String> restore = new AtomicReference<String>();
		// Replaces the sync listener, so restore outcomes reach this one; start, progress and
		// dispatch are ignored and only success, pause or error end the wait.
		contacts.setListener(new ContactRestoreListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onProgress(int step, int progress) {
			}

			@Override
			public void onSuccess() {
				restore.set("success");
			}

			@Override
			public void onPause() {
				restore.set("paused");
			}

			@Override
			public void onError(int code, String message) {
				restore.set("error " + code + " " + message);
			}

			@Override
			public Object dispatch(int command, Object... args) {
				return null;
			}
		});
		// Restores the version that the history reported as latest.
		contacts.restore(latest.get(), false);
		env.await("restore", () -> restore.get() != null);
		assertEquals("success", restore.get());
		assertEquals("Alice", DeviceData.contactNames(cr).get(0));
		// the organisation comes back with its department
		Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, new String[] { "data1", "data4" }, "mimetype=?",
				new String[] { ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE }, null);
		assertTrue(c.moveToFirst());
		// Joining both columns checks them in one assertion; only the first Organization row of
		// the cursor is read.
		assertEquals("Acme Sales", c.getString(0) + " " + c.getString(1));
		c.close();
	}

	/**
	 * Turns the sync outcome callbacks into one string in the shared reference; start, progress
	 * and dispatch leave it null, so only success, cancel or error ends the wait, and the local
	 * and remote counts are not checked.
	 */
	static final class SyncEvents implements ContactSyncListener {
		private final AtomicReference<String> result;

		SyncEvents(AtomicReference<String> result) {
			this.result = result;
		}

		@Override
		public void onStart() {
		}

		@Override
		public void onProgress(int step, int progress) {
		}

		@Override
		public void onSuccess(int localCount, int remoteCount) {
			result.set("success");
		}

		@Override
		public void onCancel() {
			result.set("cancelled");
		}

		@Override
		public void onError(int code, String message) {
			result.set("error " + code + " " + message);
		}

		@Override
		public Object dispatch(int command, Object... args) {
			return null;
		}
	}
}
