package com.qihoo.flexcloud.module.app;

import android.content.Context;

import com.qihoo.flexcloud.core.manager.AppManager;
import com.qihoo.flexcloud.core.manager.GlobalManager;
import com.qihoo.flexcloud.module.CompleteCallback;
import com.qihoo.flexcloud.module.InvocationRunner;
import com.qihoo.flexcloud.module.ProgressCallback;

import java.util.ArrayList;

/**
 * Facade of the app-list backup and restore (AppManager).
 */
public class AppModule {

	/**
	 * The auto-sync queue's view of a backup run: started, progress, cancelled, stopped (finished),
	 * failed. The engine's begin and finish events arrive as onStart and onStop.
	 */
	public interface BackupCallback extends AppCallbacks.BackupCallback {
		void onStart();

		void onStop();

		@Override
		default void onBegin() {
			onStart();
		}

		@Override
		default void onFinish() {
			onStop();
		}
	}

	private AppManager engine() {
		return GlobalManager.getInstance().getCleaner();
	}

	/** Listens to backup (AppCallbacks.BackupCallback) or restore (RestoreCallback) events. */
	public void setListener(com.qihoo.flexcloud.core.manager.util.Dispatcher listener) {
		engine().addListener(listener);
	}

	public void removeListener(com.qihoo.flexcloud.core.manager.util.Dispatcher listener) {
		engine().removeListener(listener);
	}

	/** Whether the scheduled app backup is on for this account. */
	public boolean isSyncEnabled(Context context) {
		return engine().isServerReady();
	}

	public void setSyncEnabled(boolean enabled) {
		engine().setScheduleEnabled(enabled);
	}

	/** Uploads the installed app list. */
	public void startSync() {
		engine().startBackup();
	}

	/** The apps backed up on the server. */
	public void loadServerApps(AppCallback callback) {
		InvocationRunner.run(engine(), "get_remote_list", callback);
	}

	public void loadServerCount(ProgressCallback callback) {
		InvocationRunner.run(engine(), "get_server_count", callback);
	}

	/** The installed apps; checked marks those already backed up. */
	public void loadLocalApps(AppCallback callback, boolean checked) {
		InvocationRunner.run(engine(), "get_local_list", callback, checked);
	}

	/** Downloads the given server apps into dir (restore); RestoreCallback listeners follow it. */
	public void restore(ArrayList<AppNode> nodes, String dir) {
		InvocationRunner.run(engine(), "async_recovery_list", nodes, dir);
	}

	public void pauseRestore(ArrayList<AppNode> nodes) {
		InvocationRunner.run(engine(), "pause_jobs", nodes);
	}

	public void resumeRestore(ArrayList<AppNode> nodes) {
		InvocationRunner.run(engine(), "resume_jobs", nodes);
	}

	public void loadRestoringApps(AppCallback callback) {
		InvocationRunner.run(engine(), "get_run_list", callback);
	}

	public void deleteServerApps(ArrayList<AppNode> nodes, CompleteCallback callback) {
		InvocationRunner.run(engine(), "delete_node", nodes, callback);
	}
}
