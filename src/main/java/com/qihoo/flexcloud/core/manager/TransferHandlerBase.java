package com.qihoo.flexcloud.core.manager;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.qihoo.flexcloud.core.manager.util.Dispatcher;
import com.qihoo.flexcloud.core.util.TaskListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A thread with its own looper that handles the messages sent to it (what + Object[] args in
 * obj) and hands events on to the listeners registered for their codes. onStart stops it.
 */
public abstract class TransferHandlerBase extends HandlerThread implements Handler.Callback, TaskListener {
	protected Handler handler;
	private volatile boolean stopped;
	private final Map<Dispatcher, int[]> listeners = new HashMap<Dispatcher, int[]>();

	public TransferHandlerBase(String name) {
		super(name);
	}

	@Override
	protected void onLooperPrepared() {
		createHandler();
	}

	/** The handler of this thread; waits until the looper runs. */
	public synchronized Handler createHandler() {
		if (handler == null) {
			handler = new Handler(getLooper(), this);
		}
		return handler;
	}

	public boolean isStopped() {
		return stopped;
	}

	public void sendMessage(int what, Object... args) {
		sendMessage(what, 0, 0, 0, args);
	}

	/** Sends what with args after delayMs. */
	public void sendMessage(int what, int delayMs, int arg1, int arg2, Object... args) {
		if (stopped) {
			return;
		}
		Handler h = createHandler();
		Message message = h.obtainMessage(what, arg1, arg2, args);
		h.sendMessageDelayed(message, delayMs);
	}

	public void sendMessageDelayed(int what, int delayMs, int arg1, int arg2, Object... args) {
		sendMessage(what, delayMs, arg1, arg2, args);
	}

	public void sendEmptyMessageDelayed(int what, int delayMs) {
		sendMessage(what, delayMs, 0, 0, new Object[0]);
	}

	public void removeMessages(int what) {
		createHandler().removeMessages(what);
	}

	public void dispatch(int what, Object... args) {
		sendMessage(what, args);
	}

	public void dispatch(int what, int arg1, int arg2, Object... args) {
		sendMessage(what, 0, arg1, arg2, args);
	}

	public void postMessage(int code, Object... args) {
		notifyListeners(code, args);
	}

	/** Registers a listener for the given event codes (all codes when null). */
	public void registerListener(Dispatcher listener, int[] codes) {
		synchronized (listeners) {
			listeners.put(listener, codes);
		}
	}

	public void unregisterListener(Dispatcher listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/** Calls dispatch(code, args) on every listener registered for code, on this thread. */
	public void notifyListeners(int code, Object... args) {
		List<Dispatcher> targets = new ArrayList<Dispatcher>();
		synchronized (listeners) {
			for (Map.Entry<Dispatcher, int[]> entry : listeners.entrySet()) {
				if (wants(entry.getValue(), code)) {
					targets.add(entry.getKey());
				}
			}
		}
		for (Dispatcher target : targets) {
			target.dispatch(code, args);
		}
	}

	public void notifyEvent(int code, Object... args) {
		notifyListeners(code, args);
	}

	private static boolean wants(int[] codes, int code) {
		if (codes == null) {
			return true;
		}
		for (int c : codes) {
			if (c == code) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean handleMessage(Message message) {
		return false;
	}

	/** Stops: no more messages are sent and the looper quits. */
	@Override
	public void onStart() {
		stopped = true;
		quit();
	}

	@Override
	public boolean isCancelled() {
		return stopped;
	}

	@Override
	public void onFinish() {
		synchronized (listeners) {
			listeners.clear();
		}
	}

	public void stopWorker() {
		onStart();
	}

	public void release() {
		onFinish();
	}

	public void shutdown() {
		onStart();
		onFinish();
	}
}
