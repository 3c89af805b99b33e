package com.qihoo.flexcloud.core.manager;

/**
 * A job of the LowPriorityExecutor; skipped when the executor has been stopped meanwhile.
 */
class LowPriorityTask implements Runnable {
	private final LowPriorityExecutor executor;
	private final Runnable runnable;

	LowPriorityTask(LowPriorityExecutor executor, Runnable runnable) {
		this.executor = executor;
		this.runnable = runnable;
	}

	@Override
	public void run() {
		if (!executor.isCancelled()) {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			runnable.run();
		}
	}
}
