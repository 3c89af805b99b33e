package com.qihoo.flexcloud.module;

import com.qihoo.flexcloud.core.manager.util.ManagedInvoker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs an engine command (ManagedInvoker.invoke by name) off the caller's thread, for the module
 * facades whose commands the engines do not submit themselves. Results come back through the
 * callbacks passed as arguments, which the engines post to the main thread.
 */
public final class InvocationRunner {
	/**
	 * A cached pool runs each command at once on a free or new thread, so commands can overlap and
	 * finish in any order.
	 */
	private static final ExecutorService POOL = Executors.newCachedThreadPool();

	private InvocationRunner() {
	}

	public static void run(ManagedInvoker target, String command, Object... args) {
		// Invocation is an inner class and is bound to this target.
		POOL.execute(target.new Invocation(command, args));
	}
}
