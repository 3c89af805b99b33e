package com.qihoo.flexcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.qihoo.flexcloud.core.init.CoreEnv;
import com.qihoo.flexcloud.module.sync.AutoSyncService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

/**
 * F9: login starts the auto-sync service, the boot receiver starts it, and the service's observers
 * turn a new SMS into a backup after the quiet minute.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncTest {
	private CloudTestEnv env;

	@After
	public void tearDown() {
		if (env != null) {
			env.stop();
		}
	}

	@Test
	public void serviceObserversAndBootReceiverStartSyncs() throws Exception {
		env = CloudTestEnv.loggedIn();
		ShadowApplication app = shadowOf(env.app);
		Intent started = app.getNextStartedService();
		while (started != null && !started.getComponent().getClassName().equals(CoreEnv.serviceClass.getName())) {
			started = app.getNextStartedService(); // the account SDK's own service, started by the app
		}
		assertEquals(CoreEnv.serviceClass, Class.forName(started.getComponent().getClassName()));
		assertTrue(AutoSyncService.class.isAssignableFrom(CoreEnv.serviceClass));

		AutoSyncService service = Robolectric.buildService(AutoSyncService.class, started).create().startCommand(0, 1).get();
		for (Uri uri : new Uri[] { ContactsContract.Contacts.CONTENT_URI, Uri.parse("content://sms"), CallLog.Calls.CONTENT_URI }) {
			assertFalse(uri.toString(), shadowOf(env.app.getContentResolver()).getContentObservers(uri).isEmpty());
		}

		DeviceData.addSms(env.app.getContentResolver(), "13800000003", "on my way", 3000000L, 1);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		env.await("SMS backup after the change", () -> env.server.recordCount("Sms") == 1);
		service.onDestroy();

		env.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(CoreEnv.serviceClass.getName(), app.getNextStartedService().getComponent().getClassName());
	}
}
