/*
 * Runnable base that hands its constructor arguments to execute, logs and swallows any Throwable
 * it throws, then calls onComplete with the same arguments whether or not execute failed.
 */
package com.qihoo.flexcloud.core.manager.task;

import com.qihoo.flexcloud.core.common.AppLog;

/**
 * 可异步执行配带参数的任务
 */
public abstract class ArgsTask implements Runnable {

	/**
	 * Counts resubmissions of this task, and is read and incremented by retry logic elsewhere.
	 */
	public int retryCount;
	protected Object[] args;

	public ArgsTask() {}

	public ArgsTask(Object... args) {
		this.args = args;
	}

	@Override
	public void run() {
		try {
			execute(args);
		} catch (Throwable e) {
			e.printStackTrace();
			AppLog.logSerious("" + e.getMessage());
		}
		
		onComplete(args);
	}

	public abstract void execute(Object[] args);

	/**
	 * 运行结束
	 * @param args 参数
	 */
	public void onComplete(Object[] args) {}
}
