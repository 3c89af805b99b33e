package com.qihoo.flexcloud.core.manager.task;

/**
 * 可以被停止的机制
 *
 *@param <T> 唯一成任务的参数
 */
public interface Cancellable<T> {
    /**
     * 停止任务
     */
    void cancel();

    /**
     * 返回已经停止的标记
     */
    boolean isCancelled();
}
