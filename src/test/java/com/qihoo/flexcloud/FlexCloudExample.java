/*
 * Runs the cloud jobs one after another through FlexCloudManager against the test server held by
 * CloudTestEnv, printing each outcome with say instead of asserting it. The jobs are contacts
 * backup, history, duplicate merge and restore; SMS and call-log backup and restore; app list
 * backup and restore; one auto-sync queue entry; and download pause, resume and cancel. Each step
 * starts an asynchronous job, captures its result in an AtomicReference from a callback, and
 * blocks in env.await until that reference is set. The steps share env and the device providers,
 * so later steps see data left by earlier ones.
 */
package com.qihoo.flexcloud;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.pm.PackageInfo;

import com.qihoo.flexcloud.core.manager.GlobalManager;
import com.qihoo.flexcloud.core.manager.TransferManager;
import com.qihoo.flexcloud.module.PathListCallback;
import com.qihoo.flexcloud.module.app.AppCallback;
import com.qihoo.flexcloud.module.app.AppCallbacks;
import com.qihoo.flexcloud.module.app.AppModule;
import com.qihoo.flexcloud.module.app.AppNode;
import com.qihoo.flexcloud.module.contacts.ContactMerger;
import com.qihoo.flexcloud.module.contacts.ContactsModule;
import com.qihoo.flexcloud.module.contacts.ContactsSyncCallback;
import com.qihoo.flexcloud.module.contacts.PairListCallback;
import com.qihoo.flexcloud.module.contacts.listener.ContactRestoreListener;
import com.qihoo.flexcloud.module.contacts.model.AddressBookDevice;
import com.qihoo.flexcloud.module.light.LightModule;
import com.qihoo.flexcloud.module.light.Message2;
import com.qihoo.flexcloud.module.light.MessagePageListener;
import com.qihoo.flexcloud.module.photo.PhotoListListener;
import com.qihoo.flexcloud.module.photo.PhotoNode;
import com.qihoo.flexcloud.module.transfer.TransferJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The cloud SDK's jobs that the gallery doesn't call, driven through FlexCloudManager against the cloud stand-in
 * server and the provider stand-ins. Run: mvn -q test -Dtest=FlexCloudExample
 */
@RunWith(RobolectricTestRunner.class)
public class FlexCloudExample {
	/**
	 * Created at the start of run and read by every step; run stops it in its finally block.
	 */
	private CloudTestEnv env;

	/**
	 * Tags every printed line with "[example] " so the run's output can be told apart from the
	 * SDK's own logging.
	 */
	private static void say(String line) {
		System.out.println("[example] " + line);
	}

	@Test
	public void run() throws Exception {
		// Every job below needs a signed-in session, so the environment is built already logged
		// in.
		env = CloudTestEnv.loggedIn();
		// Grants the SMS, call-log and contacts permissions once, before any step runs, so every
		// later job sees them.
		shadowOf(env.app).grantPermissions(android.Manifest.permission.READ_SMS, android.Manifest.permission.SEND_SMS,
				android.Manifest.permission.READ_CALL_LOG, android.Manifest.permission.WRITE_CALL_LOG,
				android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS);
		say("Logged in: " + FlexCloudManager.getInstance().getCloudModule().isLoggedIn());
		// The steps run in this order and each waits for its own job to finish, so a step starts
		// only after the previous one has ended or its await has failed.
		try {
			contacts();
			light("SMS", FlexCloudManager.getInstance().getFileModule(), true);
			light("Call log", FlexCloudManager.getInstance().getBackupModule(), false);
			apps();
			autoSync();
			transfers();
		} finally {
			// Runs even when an await fails, so the environment is always stopped.
			env.stop();
		}
	}

	/**
	 * Backs contacts up twice, lists the history, merges duplicates, then wipes the device and
	 * restores the oldest listed version.
	 */
	private void contacts() {
		ContentResolver cr = env.app.getContentResolver();
		ContactsModule contacts = FlexCloudManager.getInstance().getPluginModule();
		DeviceData.addContact(cr, "Alice", "13800000001");
		DeviceData.addContact(cr, "Bob", "13800000002");
		// A null value means the sync is still running; the SyncEvents listener stores the
		// outcome, and the await polls for it.
		AtomicReference<String> sync = new AtomicReference<String>();
		contacts.setListener(new ContactsSyncTest.SyncEvents(sync));
		contacts.startSync();
		env.await("first contacts sync", () -> sync.get() != null);
		say("Contacts backed up: " + sync.get() + ", server holds " + env.server.contactCount());

		// A second Bob with the same number gives the device a duplicate pair for the merge below,
		// and Dave is a plainly new contact for the second sync.
		DeviceData.addContact(cr, "Bob", "13800000002");
		DeviceData.addContact(cr, "Dave", "13800000004");
		// Cleared so the next await waits for the second sync instead of returning on the first
		// sync's stored result.
		sync.set(null);
		contacts.startSync();
		env.await("second contacts sync", () -> sync.get() != null);
		say("Contacts changed and synced again: server holds " + env.server.contactCount());

		AtomicReference<ArrayList<AddressBookDevice>> history = new AtomicReference<ArrayList<AddressBookDevice>>();
		// Both callbacks set history, so the await ends on either path; on error the list is
		// empty.
		contacts.loadHistory("", 10, new ContactsSyncCallback() {
			@Override
			public void onSyncRequest(ArrayList<AddressBookDevice> versions, String latest, boolean current) {
				history.set(versions);
			}

			@Override
			public void onError(int code, String msg) {
				history.set(new ArrayList<AddressBookDevice>());
			}
		});
		env.await("history", () -> history.get() != null);
		for (AddressBookDevice v : history.get()) {
			say("Contacts history: version " + v.version + " with " + v.contactCount + " contacts");
		}

		AtomicReference<ArrayList<ContactMerger>> dups = new AtomicReference<ArrayList<ContactMerger>>();
		// Joins the by-name and by-phone groups into one list, so merge receives every group
		// found; on error the list is empty and there is nothing to merge.
		contacts.loadDuplicates(new PairListCallback() {
			@Override
			public void onPairs(ArrayList<ContactMerger> byName, ArrayList<ContactMerger> byPhone) {
				ArrayList<ContactMerger> all = new ArrayList<ContactMerger>(byName);
				all.addAll(byPhone);
				dups.set(all);
			}

			@Override
			public void onError(int code, String msg) {
				dups.set(new ArrayList<ContactMerger>());
			}
		});
		env.await("duplicates", () -> dups.get() != null);
		say("Contact duplicate groups: " + dups.get().size());
		AtomicReference<Boolean> merged = new AtomicReference<Boolean>();
		// onPaths is ignored; only onDone marks the merge as finished.
		contacts.merge(dups.get(), new PathListCallback() {
			@Override
			public void onPaths(ArrayList<String> paths) {
			}

			@Override
			public void onDone() {
				merged.set(true);
			}
		});
		env.await("merge", () -> merged.get() != null);
		say("After the merge the device lists " + DeviceData.contactNames(cr));

		// Takes the last entry of the history list. This needs at least one version, because the
		// empty list from the error path would make get(size() - 1) throw.
		String first = history.get().get(history.get().size() - 1).version;
		AtomicReference<String> restore = new AtomicReference<String>();
		// The restore listener turns each outcome into a string: "success", "paused" or "error
		// <code> <message>"; start and progress are ignored.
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
		// The caller_is_syncadapter=true parameter makes the platform contacts provider remove the
		// rows outright instead of flagging them deleted, so the device really holds no contacts
		// before the restore.
		cr.delete(android.provider.ContactsContract.RawContacts.CONTENT_URI.buildUpon()
				.appendQueryParameter("caller_is_syncadapter", "true").build(), null, null);
		say("Device emptied of contacts: " + DeviceData.contactNames(cr));
		// Restores the version picked above onto the now empty device.
		contacts.restore(first, false);
		env.await("restore", () -> restore.get() != null);
		say("Contacts restore of version " + first + ": " + restore.get() + ", device lists " + DeviceData.contactNames(cr));
	}

	/**
	 * Runs the same backup, list and restore flow for SMS or the call log. The sms flag picks the
	 * seed data, the server record type ("Sms" or "CallLog"), the provider URI to empty and the
	 * read-back helper.
	 */
	private void light(String job, LightModule module, boolean sms) {
		ContentResolver cr = env.app.getContentResolver();
		if (sms) {
			// Two messages with the same number, so both belong to one conversation.
			DeviceData.addSms(cr, "13800000001", "see you at eight", 1000000L, 1);
			DeviceData.addSms(cr, "13800000001", "fine", 1001000L, 2);
		} else {
			// Two calls to different numbers; the second has a duration of 0.
			DeviceData.addCall(cr, "13800000001", 1000000L, 30, 1);
			DeviceData.addCall(cr, "13800000002", 2000000L, 0, 3);
		}
		// A fresh LightEvents per run, so end starts out null and the await waits for this run
		// only.
		LightEvents backup = new LightEvents();
		module.addListener(backup);
		module.startSync();
		env.await(job + " backup", () -> backup.end.get() != null);
		say(job + " backup: " + backup.end.get() + ", server holds " + env.server.recordCount(sms ? "Sms" : "CallLog"));

		// Empties the device log so that the read-back after the restore shows only restored rows.
		cr.delete(sms ? android.net.Uri.parse("content://sms") : android.provider.CallLog.Calls.CONTENT_URI, null, null);
		AtomicReference<List<Message2>> remote = new AtomicReference<List<Message2>>();
		// The last argument is the page size; at 50 the seeded records fit in one page. An error
		// yields an empty list, which is then passed to startRecover.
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
		env.await(job + " list", () -> remote.get() != null);
		say(job + " server list: " + remote.get().size() + " conversations");
		LightEvents recover = new LightEvents();
		module.addListener(recover);
		// The records just fetched from the server are what gets written back to the device.
		module.startRecover(remote.get());
		env.await(job + " restore", () -> recover.end.get() != null);
		say(job + " restored: " + (sms ? DeviceData.smsBodies(cr) : DeviceData.callNumbers(cr)));
	}

	/**
	 * Installs an extra package, backs the app list up, lists it from the server and restores only
	 * that package into env.dir.
	 */
	private void apps() {
		PackageInfo extra = new PackageInfo();
		extra.packageName = "com.example.notes";
		extra.applicationInfo = new android.content.pm.ApplicationInfo();
		extra.applicationInfo.packageName = extra.packageName;
		extra.applicationInfo.sourceDir = "/data/app/notes.apk";
		// Registers the package with the Robolectric package manager, so the backup finds it among
		// the installed apps.
		shadowOf(env.app.getPackageManager()).installPackage(extra);
		AppModule apps = FlexCloudManager.getInstance().getAppModule();
		AtomicReference<String> backup = new AtomicReference<String>();
		// Records how the backup ended; begin and progress events are ignored.
		apps.setListener(new AppCallbacks.BackupCallback() {
			@Override
			public void onBegin() {
			}

			@Override
			public void onProgress(int total, int current) {
			}

			@Override
			public void onCancel() {
				backup.set("cancelled");
			}

			@Override
			public void onFinish() {
				backup.set("finished");
			}

			@Override
			public void onError(int code, String message) {
				backup.set("error " + code + " " + message);
			}

			@Override
			public Object dispatch(int command, Object... args) {
				return null;
			}
		});
		apps.startSync();
		env.await("app backup", () -> backup.get() != null);
		AtomicReference<ArrayList<AppNode>> list = new AtomicReference<ArrayList<AppNode>>();
		// Both callbacks set list, so the await ends even on error, which gives an empty list.
		apps.loadServerApps(new AppCallback() {
			@Override
			public void onApps(ArrayList<AppNode> nodes) {
				list.set(nodes);
			}

			@Override
			public void onError(int code, String msg) {
				list.set(new ArrayList<AppNode>());
			}
		});
		env.await("server app list", () -> list.get() != null);
		say("App list backup " + backup.get() + "; server lists " + list.get());
		AtomicReference<String> restored = new AtomicReference<String>();
		// Replaces the callback set for the backup; each per-node status is printed, and the run's
		// end state is stored in restored.
		apps.setListener(new AppCallbacks.RestoreCallback() {
			@Override
			public void onReady(ArrayList<AppNode> nodes) {
			}

			@Override
			public void onNodeProgress(int progress, AppNode node) {
			}

			@Override
			public void onNodeStatus(AppNode node, int status) {
				say("App restore: " + node.mPackageName + " status " + status);
			}

			@Override
			public void onChange(String packageName) {
			}

			@Override
			public void onCancel() {
				restored.set("cancelled");
			}

			@Override
			public void onFinish() {
				restored.set("finished");
			}

			@Override
			public void onError(int code, String message) {
				restored.set("error " + code + " " + message);
			}

			@Override
			public Object dispatch(int command, Object... args) {
				return null;
			}
		});
		// Keeps only the notes package from the server list; if the server did not list it, one is
		// empty and the restore has no nodes.
		ArrayList<AppNode> one = new ArrayList<AppNode>();
		for (AppNode node : list.get()) {
			if (node.mPackageName.equals("com.example.notes")) {
				one.add(node);
			}
		}
		apps.restore(one, env.dir.getPath());
		env.await("app restore", () -> restored.get() != null);
		// The restored package is read back from env.dir/app/com.example.notes.apk. File.length
		// reports 0 if that file was not written.
		File apk = new File(env.dir, "app/com.example.notes.apk");
		say("App restore " + restored.get() + ": " + apk.getName() + " " + apk.length() + " bytes");
	}

	/**
	 * Adds one SMS and queues module 3, the work the auto-sync timer would queue.
	 */
	private void autoSync() {
		ContentResolver cr = env.app.getContentResolver();
		// Taken first because earlier steps already put SMS on the server, so only a rise in the
		// count proves the queued run sent something.
		int before = env.server.recordCount("Sms");
		DeviceData.addSms(cr, "13800000005", "running late", 3000000L, 1);
		// what the auto-sync timer queues: 1 contacts, 3 SMS, 4 call log, 5 apps
		FlexCloudManager.getInstance().getSyncModule().enqueue(3);
		env.await("queued SMS backup", () -> env.server.recordCount("Sms") > before);
		say("Auto-sync queue backed up the new SMS: server holds " + env.server.recordCount("Sms"));
	}

	/**
	 * Puts a 1,572,864-byte photo (3 × 524288) on the server, queues its download into
	 * env.dir/restore, then pauses, resumes and cancels that download job.
	 */
	private void transfers() {
		byte[] big = new byte[3 * 524288];
		String nid = env.server.putPhoto("/Camera/large.jpg", big, 3000);
		AtomicReference<ArrayList<PhotoNode>> nodes = new AtomicReference<ArrayList<PhotoNode>>();
		// Looks up the node for the new nid so it can be handed to backupPhotos; an error gives an
		// empty list.
		FlexCloudManager.getInstance().getPhotoModule().loadPhotosByPaths(new PhotoListListener() {
			@Override
			public void onPhotosLoaded(ArrayList<PhotoNode> results, String cursor, boolean hasMore) {
				nodes.set(results);
			}

			@Override
			public void onError(int code, String msg) {
				nodes.set(new ArrayList<PhotoNode>());
			}
		}, new ArrayList<String>(Arrays.asList(nid)), 1);
		env.await("node", () -> nodes.get() != null);
		// Despite its name, this call is what makes the download job appear in the list polled
		// below.
		FlexCloudManager.getInstance().getPhotoModule().backupPhotos(nodes.get(), new File(env.dir, "restore").getPath());
		AtomicReference<TransferJob> job = new AtomicReference<TransferJob>();
		// Each poll stores its result, so the job is kept once a poll returns one.
		env.await("download job listed", () -> {
			job.set(env.downloadJob(-1));
			return job.get() != null;
		});
		// The job id is reused for the dispatch calls and for every later lookup through
		// env.downloadJob.
		Long id = Long.valueOf(job.get().jobId);
		TransferManager downloads = GlobalManager.getInstance().getDownloadDisk();
		// Command 4 pauses; the await expects status 1000 afterwards. The job must still be
		// listed, or env.downloadJob(id).status would throw.
		downloads.dispatch(4, id);
		env.await("paused", () -> env.downloadJob(id).status == 1000);
		say("Paused download job " + id + " (" + job.get().remotePath + "), status 1000");
		// Command 3 resumes; any status other than 1000 counts as resumed.
		downloads.dispatch(3, id);
		env.await("resumed", () -> env.downloadJob(id).status != 1000);
		say("Resumed download job " + id + ", status " + env.downloadJob(id).status);
		// Command 5 cancels; success means the job is no longer in the download list.
		downloads.dispatch(5, id);
		env.await("cancelled", () -> env.downloadJob(id) == null);
		say("Cancelled download job " + id + ": gone from the download list");
	}
}
