package com.qihoo.flexcloud.module.app;

import android.content.Context;

import com.qihoo.flexcloud.core.manager.AppManager;
import com.qihoo.flexcloud.core.manager.GlobalManager;
import com.qihoo.flexcloud.module.InvocationRunner;

import java.util.ArrayList;

/**
 * Facade of the app-list backup and restore (AppManager).
 */
public class AppModule {

	/**
	 * The auto-sync queue's view of a backup run: started, progress, cancelled, stopped (finished),
	 * failed; the engine's begin and finish events are passed on as onStart and onStop.
	 */
	public interface BackupCallback extends AppCallbacks.BackupCallback {
		void onStart();

		void onStop();
	}

	private AppManager engine() {
		// Looked up from GlobalManager on every call rather than kept.
		return GlobalManager.getInstance().getCleaner();
	}

	/** Listens to backup (AppCallbacks.BackupCallback) or restore (RestoreCallback) events. */
	public void setListener(com.qihoo.flexcloud.core.manager.util.Dispatcher listener) {
		engine().addListener(listener);
	}

	/** Whether the scheduled app backup is on for this account. */
	public boolean isSyncEnabled(Context context) {
		// context is not used; the answer is the engine's isServerReady flag.
		return engine().isServerReady();
	}

	/** Uploads the installed app list. */
	public void startSync() {
		engine().startBackup();
	}

	/** The apps backed up on the server. */
	public void loadServerApps(AppCallback callback) {
		// The command name must match what ManagedInvoker dispatches. The result reaches callback
		// from the pool thread's invocation.
		InvocationRunner.run(engine(), "get_remote_list", callback);
	}

	/** Downloads the given server apps into dir (restore); RestoreCallback listeners follow it. */
	public void restore(ArrayList<AppNode> nodes, String dir) {
		// Progress goes only to the listeners added through setListener; there is no callback
		// here.
		InvocationRunner.run(engine(), "async_recovery_list", nodes, dir);
	}
}
