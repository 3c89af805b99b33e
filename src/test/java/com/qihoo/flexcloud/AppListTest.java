/*
 * Signs in through CloudTestEnv and registers one package with Robolectric's package manager. It
 * then drives AppModule through a backup with startSync, a server listing with loadServerApps and
 * a restore of that package into the env's directory. A single Events object listens to both
 * phases and tells them apart by whether backup already holds an outcome, so the backup must end
 * before the restore begins. tearDown stops the env even when a test fails halfway.
 */
package com.qihoo.flexcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.qihoo.flexcloud.module.app.AppCallback;
import com.qihoo.flexcloud.module.app.AppCallbacks;
import com.qihoo.flexcloud.module.app.AppModule;
import com.qihoo.flexcloud.module.app.AppNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** The installed-app list is backed up, listed from the server and an app restored (downloaded). */
@RunWith(RobolectricTestRunner.class)
public class AppListTest {
	/**
	 * Stays null if CloudTestEnv.loggedIn() throws, in which case tearDown skips stop().
	 */
	private CloudTestEnv env;

	@After
	public void tearDown() {
		if (env != null) {
			env.stop();
		}
	}

	@Test
	public void backsUpListsAndRestoresAnApp() throws Exception {
		env = CloudTestEnv.loggedIn();
		// Only the package name is filled in, on both the PackageInfo and its ApplicationInfo.
		PackageInfo notes = new PackageInfo();
		notes.packageName = "com.example.notes";
		notes.applicationInfo = new ApplicationInfo();
		notes.applicationInfo.packageName = notes.packageName;
		shadowOf(env.app.getPackageManager()).installPackage(notes);
		AppModule apps = FlexCloudManager.getInstance().getAppModule();
		Events events = new Events();
		// The listener is set before startSync, so the backup's callbacks reach it.
		apps.setListener(events);

		apps.startSync();
		env.await("app backup", () -> events.backup.get() != null);
		assertEquals("finished", events.backup.get());

		AtomicReference<ArrayList<AppNode>> list = new AtomicReference<ArrayList<AppNode>>();
		apps.loadServerApps(new AppCallback() {
			@Override
			public void onApps(ArrayList<AppNode> nodes) {
				list.set(nodes);
			}

			@Override
			public void onError(int code, String msg) {
				// An error yields an empty list, which ends the wait and then fails the size check
				// instead of timing out.
				list.set(new ArrayList<AppNode>());
			}
		});
		env.await("server list", () -> list.get() != null);
		ArrayList<AppNode> wanted = new ArrayList<AppNode>();
		// Keeps only the nodes for the installed package; exactly one is expected.
		for (AppNode node : list.get()) {
			if (node.mPackageName.equals("com.example.notes")) {
				wanted.add(node);
			}
		}
		assertEquals(1, wanted.size());

		// The restore target is env.dir, where the package is expected as app/<package>.apk with
		// at least one byte.
		apps.restore(wanted, env.dir.getPath());
		env.await("restore", () -> events.restore.get() != null);
		assertEquals("finished", events.restore.get());
		assertTrue(new File(env.dir, "app/com.example.notes.apk").length() > 0);
	}

	/**
	 * Records one outcome string per phase. onCancel, onFinish and onError set a value, the other
	 * callbacks do nothing, and dispatch answers null.
	 */
	static final class Events implements AppCallbacks.BackupCallback, AppCallbacks.RestoreCallback {
		final AtomicReference<String> backup = new AtomicReference<String>();
		final AtomicReference<String> restore = new AtomicReference<String>();

		@Override
		public void onBegin() {
		}

		@Override
		public void onProgress(int total, int current) {
		}

		@Override
		public void onReady(ArrayList<AppNode> nodes) {
		}

		@Override
		public void onNodeProgress(int progress, AppNode node) {
		}

		@Override
		public void onNodeStatus(AppNode node, int status) {
		}

		@Override
		public void onChange(String packageName) {
		}

		@Override
		public void onCancel() {
			// A cancel sets both values, so whichever wait is running ends.
			backup.set("cancelled");
			restore.set("cancelled");
		}

		@Override
		public void onFinish() {
			// The first finish belongs to the backup and any later one to the restore: once the
			// backup has stored "finished", the restore's finish finds it set and writes to
			// restore instead.
			if (backup.get() == null) {
				backup.set("finished");
			} else {
				restore.set("finished");
			}
		}

		@Override
		public void onError(int code, String message) {
			// Routed by the same rule as onFinish, with the code and message kept in the string.
			if (backup.get() == null) {
				backup.set("error " + code + " " + message);
			} else {
				restore.set("error " + code + " " + message);
			}
		}

		@Override
		public Object dispatch(int command, Object... args) {
			return null;
		}
	}
}
