/*
 * Defers callback calls to a Dispatcher2 by wrapping each one in a small Runnable that invokes the
 * callback when the dispatcher runs it. PosterBase provides the error path, and both subclasses
 * inherit it while adding completion and start/end posting.
 */
package com.qihoo.flexcloud.core.util;

import com.qihoo.flexcloud.core.manager.util.Dispatcher2;
import com.qihoo.flexcloud.module.CompleteCallback;
import com.qihoo.flexcloud.module.ErrorCallback;
import com.qihoo.flexcloud.module.StateCallback;

public class CallbackPoster {
	
	public static class EventPoster extends PosterBase {
		public static void postSignal(Dispatcher2 poster, CompleteCallback callback) {
			poster.post(new StatusRunnable(callback));
		}
	}

	public static class ProgressPoster extends PosterBase {
		
		public static void postProgress(Dispatcher2 poster, StateCallback callback, int progress) {
			poster.post(new ProgressRunnable(callback, progress));
		}

		/**
		 * The runnable built here calls onEnd with res, while the one built by postProgress calls
		 * onStart.
		 */
		public static void postResult(Dispatcher2 poster, StateCallback callback, int res) {
			poster.post(new SecondaryProgressRunnable(callback, res));
		}
		
	}
	
	public static class PosterBase {
		public static void postCallback(Dispatcher2 poster, ErrorCallback callback, int code, final String message) {
			poster.post(new CallbackRunnable(callback, code, message));
		}
	}
}
