/*
 * Builds the whole test fixture. It clears the SDK singletons, grants contact, SMS and call-log
 * permissions, reports a connected Wi-Fi network, starts a CloudStorageServer and passes its
 * address through a system property. It also registers provider classes under the contacts, SMS,
 * MMS-SMS and call-log authorities, then initialises FlexCloudManager on a files subdirectory.
 * Tests get it from loggedIn() or started(), use await to pump the main looper while background
 * work finishes, and call stop() in teardown, which logs out, stops the server and clears the
 * singletons again. The other helpers turn callback APIs into blocking calls built on await.
 */
package com.qihoo.flexcloud;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.qihoo.flexcloud.core.manager.GlobalManager;
import com.qihoo.flexcloud.core.net.ApiClient;
import com.qihoo.flexcloud.module.ProgressCallback;
import com.qihoo.flexcloud.module.account.login.CloudAccount;
import com.qihoo.flexcloud.module.account.login.LoginCallback;
import com.qihoo.flexcloud.module.transfer.TransferJob;
import com.qihoo.flexcloud.module.transfer.TransferJobGroupListener;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.cloud.CloudStorageServer;
import stubs.providers.CallLogProviderStandIn;
import stubs.providers.ContactsProviderStandIn;
import stubs.providers.SmsProviderStandIn;

/**
 * Test support: the cloud stand-in server, the provider stand-ins, the SDK pointed at them and
 * signed in through FlexCloudManager.
 */
public final class CloudTestEnv {
	public final CloudStorageServer server;
	public final Application app;
	public final File dir;

	private CloudTestEnv() throws Exception {
		// Cleared first, so the initCore call at the end creates fresh instances even if an
		// earlier test never reached stop().
		resetSingletons();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS,
				android.Manifest.permission.WRITE_CONTACTS, android.Manifest.permission.READ_SMS,
				android.Manifest.permission.READ_CALL_LOG, android.Manifest.permission.WRITE_CALL_LOG);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports an active, connected Wi-Fi network through the shadowed ConnectivityManager.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		server = new CloudStorageServer().start();
		// The server setup, the host property and the provider registrations all happen before
		// initCore, so the SDK is initialised with them already in place.
		for (String method : CloudStorageServer.METHODS) {
			ApiClient.addNoPreferHttpsApi(method);
		}
		System.setProperty("flexcloud.server.host", server.getAddress());
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts");
		Robolectric.setupContentProvider(SmsProviderStandIn.class, "sms");
		// The same SmsProviderStandIn class serves both the sms and mms-sms authorities.
		Robolectric.setupContentProvider(SmsProviderStandIn.class, "mms-sms");
		Robolectric.setupContentProvider(CallLogProviderStandIn.class, "call_log");
		// Passed to initCore and also used by tests as a restore target.
		dir = new File(app.getFilesDir(), "flexcloud");
		FlexCloudManager.getInstance().initCore(app, dir.getPath());
	}

	/** Starts everything and logs in with a token. */
	public static CloudTestEnv loggedIn() throws Exception {
		CloudTestEnv env = new CloudTestEnv();
		env.login("token-of-test");
		return env;
	}

	/** Logs in through FlexCloudManager with a token and waits for the answer. */
	public void login(String token) {
		final AtomicReference<String> result = new AtomicReference<String>();
		CloudAccount account = new CloudAccount();
		account.token = token;
		FlexCloudManager.getInstance().getCloudModule().login(account, new LoginCallback() {
			@Override
			public void onLoginSuccess(CloudAccount a) {
				result.set("ok " + a.uid);
			}

			@Override
			public void onLoginError(int code, String msg) {
				result.set("error " + code + " " + msg);
			}
		}, null);
		// Waits at most 20 s; a timeout, or an answer that does not start with "ok", fails the
		// test with that text.
		await("login", () -> result.get() != null);
		if (!result.get().startsWith("ok")) {
			fail(result.get());
		}
	}

	/**
	 * Sets up everything except the login.
	 */
	public static CloudTestEnv started() throws Exception {
		return new CloudTestEnv();
	}

	/** Runs the main looper until the condition holds (20 s at most). */
	public void await(String what, BooleanSupplier condition) {
		// The deadline is wall-clock time. Each pass idles the main looper, checks the condition,
		// then sleeps 20 ms so background threads can post their results; a condition that turns
		// true on the third pass returns after about 40 ms of sleep.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// fail throws an AssertionError naming what was awaited.
		fail("timed out waiting for " + what);
	}

	/** The server's photo count as FlexCloudManager's photo module loads it (minus the error code on an error). */
	public int serverPhotoCount() {
		AtomicReference<Integer> count = new AtomicReference<Integer>();
		FlexCloudManager.getInstance().getPhotoModule().loadServerPhotoCount(new ProgressCallback() {
			@Override
			public void onProgress(int progress) {
				count.set(progress);
			}

			@Override
			public void onError(int code, String msg) {
				// A negated error code keeps errors apart from counts, for example error 3 becomes
				// -3.
				count.set(-code);
			}
		});
		await("count", () -> count.get() != null);
		return count.get();
	}

	/** The photo download job with this id (any one for -1) in the transfer manager's list, or null. */
	public TransferJob downloadJob(long jobId) {
		AtomicReference<TransferJob> found = new AtomicReference<TransferJob>();
		AtomicReference<Boolean> answered = new AtomicReference<Boolean>();
		// Builds an Invocation on the transfer manager and runs it at once; the answer still
		// arrives through the listener, hence the wait below.
		GlobalManager.getInstance().getTransferManager().new Invocation("load_download_jobs_by_type",
				new TransferJobGroupListener() {
					@Override
					public void onJobGroups(ArrayList<TransferJob> active, ArrayList<TransferJob> failed,
							ArrayList<TransferJob> done) {
						for (ArrayList<TransferJob> group : Arrays.asList(active, failed, done)) {
							for (TransferJob j : group) {
								// jobId -1 matches every job; when several match, the last one in
								// active, failed, done order wins.
								if (jobId == -1 || j.jobId == jobId) {
									found.set(j);
								}
							}
						}
						answered.set(true);
					}

					@Override
					public void onError(int code, String msg) {
						// An error still ends the wait, leaving found null.
						answered.set(true);
					}
				}, new int[] { 2, 3 }).run();
		await("job list", () -> answered.get() != null);
		return found.get();
	}

	public void stop() {
		// Catches Throwable, so teardown always reaches server.stop() and the singleton reset.
		try {
			GlobalManager.getInstance().logout(app, true);
			GlobalManager.getInstance().onFinish();
		} catch (Throwable ignored) {
			// a test that failed half way leaves the SDK in any state
		}
		server.stop();
		resetSingletons();
	}

	/** The SDK keeps process-wide singletons; each test starts from none. */
	private static void resetSingletons() {
		try {
			for (Class<?> cls : new Class<?>[] { FlexCloudManager.class, GlobalManager.class }) {
				Field f = cls.getDeclaredField("instance");
				f.setAccessible(true);
				f.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
