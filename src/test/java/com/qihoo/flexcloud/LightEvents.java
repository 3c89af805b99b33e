/*
 * Collects the end of one SMS or call-log backup or restore run into end; start and progress
 * events are ignored.
 */
package com.qihoo.flexcloud;

import com.qihoo.flexcloud.module.light.listener.BackupListener;
import com.qihoo.flexcloud.module.light.listener.RecoverListener;

import java.util.concurrent.atomic.AtomicReference;

/** Test support: records how an SMS / call-log backup or restore run ended. */
final class LightEvents implements BackupListener, RecoverListener {
	/**
	 * Stays null until the run ends, then holds "end", "stopped" or "error <code> <message>".
	 */
	final AtomicReference<String> end = new AtomicReference<String>();

	@Override
	public void onStart(int progress) {
	}

	@Override
	public void onProgress(int step, int progress) {
	}

	@Override
	public void onEnd(int count) {
		// The record count is dropped; only the fact that the run ended is kept.
		end.set("end");
	}

	@Override
	public void onStop() {
		end.set("stopped");
	}

	@Override
	public void onError(int code, String message) {
		end.set("error " + code + " " + message);
	}

	@Override
	public Object dispatch(int command, Object... args) {
		return null;
	}
}
