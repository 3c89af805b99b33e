/*
 * Skeleton for running named commands asynchronously: each command is wrapped in an Invocation
 * task that, when run and not cancelled, calls the subclass's invoke with its name and arguments.
 * A ManagedRuntimeException thrown by invoke is turned into an event notification. handleRetry
 * resubmits a failed task to the shared TaskExecutor when the manager's error handler maps the
 * error to 1001.
 */
package com.qihoo.flexcloud.core.manager.util;

import com.qihoo.flexcloud.core.manager.FlexCloudCore;
import com.qihoo.flexcloud.core.manager.task.ArgsTask;
import com.qihoo.flexcloud.core.manager.task.TaskExecutor;
import com.qihoo.flexcloud.core.util.ManagedRuntimeException;

/**
 * 异步通知骨架类
 */
public abstract class ManagedInvoker extends Dispatcher2 {
	protected TaskExecutor executor;
	public FlexCloudCore manager;

	public ManagedInvoker(FlexCloudCore manager) {
		executor = TaskExecutor.getInstance();
		this.manager = manager;
	}

	protected abstract void invoke(Invocation inv, String command, Object... args);

	/**
	 * 异步通知类
	 */
	public class Invocation extends ArgsTask {
		private final String methodName;

		public Invocation(String name, Object... args) {
			super(args);
			methodName = name;
		}

		@Override
		public void execute(Object[] args) {
			// A cancelled invocation does nothing; its onComplete still runs from ArgsTask.run.
			if (isCancelled() == false) {
				try {
					invoke(this, methodName, args);
				} catch (ManagedRuntimeException e) {
					notifyEvent(65994753, e, methodName, args);
				}
			}
		}
	}

	/**
	 * 处理失败重试
	 */
	protected boolean handleRetry(ManagedRuntimeException e, String methodName, ArgsTask task) {

		if (manager != null && manager.services != null && manager.services.errorHandler != null) {
			int code = manager.services.errorHandler.resolveError(e);
			
			// Returns true for code 1001 even when no task is given or retries are spent.
			if (code == 0x3E9) {// 错误码为1001时重新提交任务，最多重试3次
				if (task != null) {
					// Post-increment compares the old count, so counts 0, 1 and 2 resubmit and the
					// fourth failure stops.
					if (task.retryCount++ < 3) {
						executor.execute(methodName, task);
					}		
				}
				
				return true;
			}
		}
		
		// False when the code differs or the manager, its services or error handler is null.
		return false;
	}
	
	@Override
	public void release() {
		super.release();
		
		// Cleared after the parent release, so handleRetry must not run after release.
		executor = null;
	}
}
