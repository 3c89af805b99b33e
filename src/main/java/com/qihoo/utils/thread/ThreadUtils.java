/*
 * Small helpers for running work off or on the Android main thread and for reading thread
 * identities.
 */
package com.qihoo.utils.thread;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {

	/*
	 异步操作的handle，持有对应的AsyncTask
	 */
	public static class TaskHandle {
		private AsyncTask task;

		private TaskHandle(AsyncTask task) {
			this.task = task;
		}
	}

	public static TaskHandle executeAsync(Runnable runnable) {

		TaskHandle ret = null;
		// A null runnable starts nothing and returns a null handle.
		if (runnable != null) {
			AsyncTask<Void, Void, Void> task = new BackgroundTask(runnable).execute();
			ret = new TaskHandle(task);
		}
		return ret;

	}

	public static long getCurrentThreadId() {
		return Thread.currentThread().getId();
	}

	public static long getMainThreadId() {
		return Looper.getMainLooper().getThread().getId();
	}

	public static String getCurrentThreadName() {
		String name = Thread.currentThread().getName();
		return name != null ? name : "";
	}

	public static void runOnMainThread(Runnable r) {
		// Comparing thread ids picks between running inline on the main thread and posting to its
		// looper, where the runnable runs later and this call returns at once.
		if (getCurrentThreadId() == getMainThreadId()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}

}
