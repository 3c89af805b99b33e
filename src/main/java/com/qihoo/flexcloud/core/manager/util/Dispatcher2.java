package com.qihoo.flexcloud.core.manager.util;

import android.os.Handler;
import android.os.Looper;

import com.qihoo.flexcloud.core.util.TaskListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Event hub of the SDK engines: keeps the registered listeners and fans events out to them on
 * the main thread through the per-listener hook notifyListener. onStart stops it; onFinish
 * releases it.
 *
 * Subclasses name their hook and their release step in different ways, so the default of each
 * name hands on to the next one: notifyListener, onDispatch, dispatch(Dispatcher, ...), which
 * finally calls the listener's own dispatch; release, shutdown, destroy, cancelTask.
 */
public class Dispatcher2 implements Dispatcher, TaskListener {
	private final List<Dispatcher> listeners = new ArrayList<Dispatcher>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean cancelled;
	private volatile boolean released;

	public void addListener(Dispatcher listener) {
		synchronized (listeners) {
			if (listener != null && !listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public void removeListener(Dispatcher listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public void register(Dispatcher listener) {
		addListener(listener);
	}

	public void unregister(Dispatcher listener) {
		removeListener(listener);
	}

	/** Runs the runnable on the main thread, unless released. */
	public void post(Runnable runnable) {
		if (!released) {
			mainHandler.post(runnable);
		}
	}

	/** Sends the event to every listener on the main thread. */
	public void broadcast(final int code, final Object... args) {
		final List<Dispatcher> targets;
		synchronized (listeners) {
			targets = new ArrayList<Dispatcher>(listeners);
		}
		post(new Runnable() {
			@Override
			public void run() {
				for (Dispatcher target : targets) {
					notifyListener(target, code, args);
				}
			}
		});
	}

	@Override
	public Object dispatch(int code, Object... args) {
		broadcast(code, args);
		return null;
	}

	public void notifyEvent(int code, Object... args) {
		broadcast(code, args);
	}

	public void postEvent(int code, Object... args) {
		broadcast(code, args);
	}

	public void sendEvent(int code, Object... args) {
		broadcast(code, args);
	}

	public void sendMessage(int code, Object... args) {
		broadcast(code, args);
	}

	protected void notifyListener(Dispatcher listener, int code, Object... args) {
		onDispatch(listener, code, args);
	}

	protected void onDispatch(Dispatcher listener, int code, Object... args) {
		dispatch(listener, code, args);
	}

	protected void dispatch(Dispatcher listener, int code, Object... args) {
		listener.dispatch(code, args);
	}

	@Override
	public void onStart() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void onFinish() {
		release();
	}

	/** Releases once; later calls do nothing. */
	public void release() {
		if (!released) {
			shutdown();
		}
	}

	public void shutdown() {
		destroy();
	}

	public void destroy() {
		cancelTask();
	}

	public void cancelTask() {
		released = true;
		synchronized (listeners) {
			listeners.clear();
		}
		mainHandler.removeCallbacksAndMessages(null);
	}

	public boolean isReleased() {
		return released;
	}

	public boolean isDestroyed() {
		return released;
	}
}
