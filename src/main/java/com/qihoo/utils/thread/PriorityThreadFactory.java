/*
 * Builds threads that set an Android thread priority when they start. Factory threads read the
 * shared priority field and are numbered from zero, so prefix io gives PriorityThreadFactory-io-0,
 * then -1; the static create methods build a single clamped thread instead.
 */
package com.qihoo.utils.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A very simple thread factory which produces threads which have a priority.
 */
public class PriorityThreadFactory implements ThreadFactory {
    private final AtomicInteger threadCounter = new AtomicInteger();
    private final String namePrefix;
    int priority;

    public PriorityThreadFactory(String namePrefix, int priority) {
        this.namePrefix = namePrefix;
        this.priority = priority;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new FactoryThread(this, runnable,
                ("PriorityThreadFactory-" + namePrefix + "-") + threadCounter.getAndIncrement());
    }

    public static Thread create(String name, Runnable runnable) {
        return create(name, 10, runnable);
    }

    public static Thread create(String name, int priority, Runnable runnable) {
        // Returns the thread unstarted; the caller must call start.
        return new PriorityThread(runnable, "PriorityThreadFactory-" + name, priority);
    }
}
