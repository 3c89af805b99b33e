/*
 * Wraps the default thread factory and renames each thread "prefix-pool-thread-N", with N counting
 * up from 0 in creation order, so the prefix "sync" yields sync-pool-thread-0, then
 * sync-pool-thread-1.
 */
package com.qihoo.flexcloud.core.manager.task;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {
	private int threadCount = 0;
    private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    private final String prefix;
 
    public NamedThreadFactory(String name) {
        prefix = name;
    }
 
    @Override
    public Thread newThread(Runnable r) {
        final Thread t = defaultFactory.newThread(r);
        t.setName(prefix + "-pool-thread-" + threadCount++);
        return t;
    }
}
