/*
 * Backs up call-log rows inserted with DeviceData through the LightModule from FlexCloudManager,
 * empties the local log, reads the server's list and restores from it, then expects the same
 * numbers back. A second test checks that a call whose contact name contains double quotes still
 * backs up as exactly one record. Each phase adds a fresh LightEvents listener and waits until it
 * has an end value.
 */
package com.qihoo.flexcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;

import com.qihoo.flexcloud.module.light.LightModule;
import com.qihoo.flexcloud.module.light.Message2;
import com.qihoo.flexcloud.module.light.MessagePageListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Call-log backup, server list, restore through FlexCloudManager. */
@RunWith(RobolectricTestRunner.class)
public class CallLogBackupTest {
	private CloudTestEnv env;

	@After
	public void tearDown() {
		if (env != null) {
			env.stop();
		}
	}

	@Test
	public void backsUpAndRestoresAnEmptiedLog() throws Exception {
		env = CloudTestEnv.loggedIn();
		shadowOf(env.app).grantPermissions(android.Manifest.permission.READ_CALL_LOG, android.Manifest.permission.WRITE_CALL_LOG);
		ContentResolver cr = env.app.getContentResolver();
		// Two calls with different numbers, dates, durations and types 1 and 2.
		DeviceData.addCall(cr, "13800000001", 1000000L, 30, 1);
		DeviceData.addCall(cr, "13800000002", 2000000L, 60, 2);
		LightModule module = FlexCloudManager.getInstance().getBackupModule();

		LightEvents backup = new LightEvents();
		module.addListener(backup);
		module.startSync();
		env.await("backup", () -> backup.end.get() != null);
		// The end value "end" marks a completed backup.
		assertEquals("end", backup.end.get());

		// Deletes every call row (null selection), so the restore is the only way the numbers can
		// come back.
		cr.delete(android.provider.CallLog.Calls.CONTENT_URI, null, null);
		assertTrue(DeviceData.callNumbers(cr).isEmpty());
		final AtomicReference<List<Message2>> remote = new AtomicReference<List<Message2>>();
		module.loadRemoteList(new MessagePageListener() {
			@Override
			public void onMessagesPage(List<Message2> results, String cursor, boolean hasMore) {
				remote.set(results);
			}

			@Override
			public void onError(int code, String msg) {
				// An error ends the wait with an empty list, which then fails the count check.
				remote.set(new ArrayList<Message2>());
			}
		}, "", 0, 50);
		env.await("server list", () -> remote.get() != null);
		assertEquals(2, remote.get().size());

		// A new listener is used because the backup listener already holds its end value and would
		// not signal the restore.
		LightEvents recover = new LightEvents();
		module.addListener(recover);
		module.startRecover(remote.get());
		env.await("restore", () -> recover.end.get() != null);
		List<String> restored = new ArrayList<String>(DeviceData.callNumbers(cr));
		// The numbers are sorted so the check does not depend on the order of the restored rows.
		Collections.sort(restored);
		assertEquals(Arrays.asList("13800000001", "13800000002"), restored);
	}

	@Test
	public void backsUpACallFromAContactWithQuotesInTheName() throws Exception {
		env = CloudTestEnv.loggedIn();
		shadowOf(env.app).grantPermissions(android.Manifest.permission.READ_CALL_LOG, android.Manifest.permission.WRITE_CALL_LOG);
		ContentResolver cr = env.app.getContentResolver();
		// The contact shares the call's number, and its name contains double quotes.
		DeviceData.addContact(cr, "Tom \"TJ\" Jones", "13800000001");
		DeviceData.addCall(cr, "13800000001", 1000000L, 30, 1);
		LightModule module = FlexCloudManager.getInstance().getBackupModule();

		LightEvents backup = new LightEvents();
		module.addListener(backup);
		module.startSync();
		env.await("backup", () -> backup.end.get() != null);
		assertEquals("end", backup.end.get());
		// One call on the device gives one CallLog record on the server.
		assertEquals(1, env.server.recordCount("CallLog"));
	}
}
