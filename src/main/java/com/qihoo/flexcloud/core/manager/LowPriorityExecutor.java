/*
 * Runs background jobs on its own three-thread TaskExecutor pool, named with a per-second
 * timestamp; once stopped it drops new jobs and shuts the pool down.
 */
package com.qihoo.flexcloud.core.manager;

import android.os.Handler;
import android.os.Looper;

import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.manager.task.TaskExecutor;
import com.qihoo.flexcloud.core.util.MiscUtils;
import com.qihoo.flexcloud.core.util.TaskListener;

import java.util.Date;

public class LowPriorityExecutor implements TaskListener {
	private String threadName;
	private Handler handler;
	boolean stopped = false;

	public LowPriorityExecutor(FlexCloudCore core) {
		// The timestamped name gives each executor its own pool; two executors built within the
		// same second would get the same name.
		this.threadName = ("pool-worker-low-priority-" + MiscUtils.secondFormat.format(new Date()));
		TaskExecutor.getInstance().createPool(this.threadName, 3);
		this.handler = new Handler(Looper.getMainLooper());
	}

	public void execute(Runnable runnable) {
		if (this.stopped) {
			AppLog.debug("pool", "Executor stopped, will not execute job");
			return;
		}
		try {
			// Each job is wrapped in LowPriorityTask; a failure to submit is printed and
			// swallowed, so callers never see it.
			TaskExecutor.getInstance().execute(this.threadName,
					new LowPriorityTask(this, runnable));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		this.stopped = true;
		TaskExecutor.getInstance().shutdownPool(this.threadName);
		this.handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onFinish() {
		// onStart reads both fields, so it has to run before this clears them.
		this.threadName = null;
		this.handler = null;
	}

	@Override
	public boolean isCancelled() {
		return this.stopped;
	}
}
