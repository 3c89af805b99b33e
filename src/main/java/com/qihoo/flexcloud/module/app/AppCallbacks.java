package com.qihoo.flexcloud.module.app;

import com.qihoo.flexcloud.core.manager.util.Dispatcher;

import java.util.ArrayList;

/**
 * Listener types of the app module.
 */
public class AppCallbacks {

	/** Events of an app-list backup. */
	public interface BackupCallback extends Dispatcher {
		void onBegin();

		/**
		 * current of total apps handled so far in this run.
		 */
		void onProgress(int total, int current);

		void onCancel();

		void onFinish();

		void onError(int code, String message);
	}

	/** Events of an app restore (downloads of the backed-up apps). */
	public interface RestoreCallback extends Dispatcher {
		void onReady(ArrayList<AppNode> nodes);

		/**
		 * Download progress of the single node given.
		 */
		void onNodeProgress(int progress, AppNode node);

		void onNodeStatus(AppNode node, int status);

		/**
		 * The package name of the app whose state changed.
		 */
		void onChange(String packageName);

		void onCancel();

		void onFinish();

		void onError(int code, String message);
	}
}
