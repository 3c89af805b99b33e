/*
 * Checks that login starts the auto-sync service and that the service registers content observers
 * for contacts, SMS and the call log. It then checks that contact and SMS changes lead to a
 * contact sync and an SMS backup once 61 seconds of looper time have passed, and that a boot
 * broadcast starts the service again. nextAutoSyncStart drains Robolectric's queue of started
 * services, so each call sees only the starts made since the previous one.
 */
package com.qihoo.flexcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.ContentObserver;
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
import java.util.concurrent.atomic.AtomicReference;

/**
 * Login starts the auto-sync service, the boot receiver starts it, and the service's observers
 * turn a new SMS into a backup after the quiet minute.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncTest {
	/**
	 * Stays null if login throws, in which case tearDown skips stop().
	 */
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
		// The start must already have been queued by the login inside loggedIn(); the returned
		// intent is used to start the service below.
		Intent started = nextAutoSyncStart(app);
		assertNotNull(started);

		// Builds the service with that intent and runs onCreate and one start command with flags 0
		// and start id 1.
		AutoSyncService service = Robolectric.buildService(AutoSyncService.class, started).create().startCommand(0, 1).get();
		for (Uri uri : new Uri[] { ContactsContract.Contacts.CONTENT_URI, Uri.parse("content://sms"), CallLog.Calls.CONTENT_URI }) {
			assertFalse(uri.toString(), shadowOf(env.app.getContentResolver()).getContentObservers(uri).isEmpty());
		}

		FlexCloudManager.getInstance().getPhotoModule().setBackupEnabled(env.app, true);
		AtomicReference<String> contactSync = new AtomicReference<String>();
		// This listener writes the contact sync's outcome into contactSync, which the wait below
		// checks.
		FlexCloudManager.getInstance().getPluginModule().setListener(new ContactsSyncTest.SyncEvents(contactSync));
		DeviceData.addContact(env.app.getContentResolver(), "Alice", "13800000001");
		// Android tells observers of sub-uris of a changed provider root; Robolectric doesn't
		for (ContentObserver o : shadowOf(env.app.getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI)) {
			o.dispatchChange(false, null);
		}
		DeviceData.addSms(env.app.getContentResolver(), "13800000003", "on my way", 3000000L, 1);
		// 61 seconds of main-looper time goes past the one-minute quiet period that follows the
		// last change.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		// Exactly one SMS record is expected on the server, matching the single SMS inserted
		// above.
		env.await("SMS backup after the change", () -> env.server.recordCount("Sms") == 1);
		env.await("contacts sync after the change", () -> contactSync.get() != null);
		assertEquals("success", contactSync.get());
		assertEquals(1, env.server.contactCount());
		// The service is destroyed before the boot broadcast, so the next queued start comes from
		// the receiver.
		service.onDestroy();

		env.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling the main looper delivers the broadcast to the boot receiver.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotNull(nextAutoSyncStart(app));
	}

	/**
	 * The next start of the auto-sync service (CoreEnv.serviceClass, which the app may set to its
	 * subclass) among the services started so far, or null.
	 */
	private static Intent nextAutoSyncStart(ShadowApplication app) {
		// Falls back to AutoSyncService when CoreEnv.serviceClass is null.
		Class<?> service = CoreEnv.serviceClass != null ? CoreEnv.serviceClass : AutoSyncService.class;
		// getNextStartedService removes each intent it returns, so starts that don't match are
		// dropped; null ends the loop.
		for (Intent i = app.getNextStartedService(); i != null; i = app.getNextStartedService()) {
			// Intents with no component are skipped, and a match is by fully qualified class name.
			if (i.getComponent() != null && service.getName().equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		return null;
	}
}
