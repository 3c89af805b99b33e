/*
 * Backs up two SMS, empties the device's SMS store, pages through the server's list, then restores
 * the records and checks that the bodies came back.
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

/** SMS backup, server list, restore through FlexCloudManager. */
@RunWith(RobolectricTestRunner.class)
public class SmsBackupTest {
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
		// Only the SMS permissions are granted, since this test touches no other provider.
		shadowOf(env.app).grantPermissions(android.Manifest.permission.READ_SMS, android.Manifest.permission.SEND_SMS);
		ContentResolver cr = env.app.getContentResolver();
		// Two messages from different numbers with different timestamps, so the server holds two
		// records.
		DeviceData.addSms(cr, "13800000001", "hello", 1000000L, 1);
		DeviceData.addSms(cr, "13800000002", "world", 2000000L, 2);
		LightModule module = FlexCloudManager.getInstance().getFileModule();

		LightEvents backup = new LightEvents();
		module.addListener(backup);
		module.startSync();
		env.await("backup", () -> backup.end.get() != null);
		// "end" means the backup reached onEnd rather than stopping or failing.
		assertEquals("end", backup.end.get());

		cr.delete(android.net.Uri.parse("content://sms"), null, null);
		assertTrue(DeviceData.smsBodies(cr).isEmpty());
		// a page holds as many records as asked for, and its key leads to the next page
		final AtomicReference<String> page = new AtomicReference<String>();
		module.loadRemoteList(new MessagePageListener() {
			@Override
			public void onMessagesPage(List<Message2> results, String cursor, boolean hasMore) {
				// Encodes the page as "<size> then <cursor>", so one assertion checks both the
				// record count and the next-page key.
				page.set(results.size() + " then " + cursor);
			}

			@Override
			public void onError(int code, String msg) {
				page.set("error " + code);
			}
		}, "", 0, 1);
		env.await("first page", () -> page.get() != null);
		// With a page size of 1, the first page holds one record and its cursor is "1".
		assertEquals("1 then 1", page.get());
		final AtomicReference<List<Message2>> remote = new AtomicReference<List<Message2>>();
		module.loadRemoteList(new MessagePageListener() {
			@Override
			public void onMessagesPage(List<Message2> results, String cursor, boolean hasMore) {
				remote.set(results);
			}

			@Override
			public void onError(int code, String msg) {
				remote.set(new ArrayList<Message2>());
			}
		}, "", 0, 50);
		env.await("server list", () -> remote.get() != null);
		assertEquals(2, remote.get().size());

		LightEvents recover = new LightEvents();
		module.addListener(recover);
		module.startRecover(remote.get());
		env.await("restore", () -> recover.end.get() != null);
		// Sorted before comparing, because the test does not fix the order in which the restore
		// writes the messages.
		List<String> restored = new ArrayList<String>(DeviceData.smsBodies(cr));
		Collections.sort(restored);
		assertEquals(Arrays.asList("hello", "world"), restored);
	}
}
