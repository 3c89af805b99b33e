package com.qihoo.flexcloud.core.manager.task;

/**
 * Abstract class that implements cancellation APIs
 *
 *@param <T> Parameter identifying task
 *
 */
public abstract class AbstractCancellable<T> implements Cancellable<T> {
    // Cancellation flag
    private boolean cancelled = false;

    @Override
    public void cancel() {
        // The flag is not volatile, so a cancel from another thread is not guaranteed to be seen
        // by a running task.
        this.cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
