package com.qihoo.flexcloud.module.contacts;

import android.content.Context;

import com.qihoo.flexcloud.core.manager.ContactManager;
import com.qihoo.flexcloud.core.manager.GlobalManager;
import com.qihoo.flexcloud.core.manager.util.Dispatcher;
import com.qihoo.flexcloud.module.InvocationRunner;
import com.qihoo.flexcloud.module.PathListCallback;
import com.qihoo.flexcloud.module.contacts.listener.ContactSyncListener;

import java.util.ArrayList;

/**
 * Facade of the contacts cloud sync (ContactManager): two-way sync, restore of a server version,
 * backup history and snapshots, and merging of duplicate device contacts.
 */
public class ContactsModule {

	/**
	 * The auto-sync queue's view of a sync run; a successful end (onSuccess) is passed on as onStop
	 * with the local and remote counts.
	 */
	public interface ContactsListener extends ContactSyncListener {
		/**
		 * Receives the same two counts that ContactSyncListener.onSuccess reports.
		 */
		void onStop(int localCount, int remoteCount);
	}

	/**
	 * Looked up on every call, so each call goes to whatever ContactManager GlobalManager holds at
	 * that moment.
	 */
	private ContactManager engine() {
		return GlobalManager.getInstance().getIndexManager();
	}

	/** Listens to sync (ContactSyncListener) or restore (ContactRestoreListener) events. */
	public void setListener(Dispatcher listener) {
		engine().register(listener);
	}

	/**
	 * The context argument is not used; the answer comes from the engine alone.
	 */
	public boolean isSyncEnabled(Context context) {
		return engine().isSyncEnabled();
	}

	/** Uploads the device's changes and applies the server's. */
	public void startSync() {
		engine().submitSyncContact();
	}

	/**
	 * Restore progress only; sync progress arrives through the listener's onProgress.
	 */
	public int getProgress() {
		return engine().getRestoreProgress();
	}

	/** Replaces the device contacts by server version, or only adds what is missing. */
	public void restore(String version, boolean addOnly) {
		// The operation is dispatched by name through InvocationRunner, with the arguments in the
		// order given here; the same holds for the methods below.
		InvocationRunner.run(engine(), "contact-restore-version", version, addOnly);
	}

	/** Backup versions newest first; the one at index is reported as the latest. */
	public void loadHistory(String version, int index, ContactsSyncCallback callback) {
		InvocationRunner.run(engine(), "contact-history", version, index, callback);
	}

	/** The contacts and groups of one server version ("" for the current one). */
	public void loadSnapshot(String version, ContactsCallback callback) {
		InvocationRunner.run(engine(), "contact-snapshot", version, callback);
	}

	/** Groups of device contacts that look like the same person. */
	public void loadDuplicates(PairListCallback callback) {
		InvocationRunner.run(engine(), "load-needmerger-list", callback);
	}

	/** Merges each group into one contact. */
	public void merge(ArrayList<ContactMerger> groups, PathListCallback callback) {
		InvocationRunner.run(engine(), "local-do-merge", groups, callback);
	}
}
