package com.qihoo.flexcloud.core.manager.task;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The SDK's thread pools, each under the name of the component that runs tasks on it.
 */
public class TaskExecutor {
	private static final TaskExecutor INSTANCE = new TaskExecutor();
	private final Map<String, ExecutorService> pools = new HashMap<String, ExecutorService>();

	public static TaskExecutor getInstance() {
		return INSTANCE;
	}

	public synchronized void register(String name, ExecutorService pool) {
		pools.put(name, pool);
	}

	public void registerPool(String name, ExecutorService pool) {
		register(name, pool);
	}

	public void createPool(String name, int threads) {
		register(name, Executors.newFixedThreadPool(threads, new NamedThreadFactory(name)));
	}

	private synchronized ExecutorService pool(String name) {
		ExecutorService pool = pools.get(name);
		if (pool == null) {
			throw new IllegalStateException("No thread pool named " + name);
		}
		return pool;
	}

	public Future<?> submit(String name, Runnable task) {
		return pool(name).submit(task);
	}

	public void execute(String name, Runnable task) {
		pool(name).execute(task);
	}

	/** Removes the pool; tasks already given to it still run. */
	public synchronized void unregister(String name) {
		ExecutorService pool = pools.remove(name);
		if (pool != null) {
			pool.shutdown();
		}
	}

	public void remove(String name) {
		unregister(name);
	}

	public void shutdown(String name) {
		unregister(name);
	}

	public void shutdownPool(String name) {
		unregister(name);
	}

	/** Removes the pool and interrupts its running tasks. */
	public synchronized void cancel(String name) {
		ExecutorService pool = pools.remove(name);
		if (pool != null) {
			pool.shutdownNow();
		}
	}
}
