/*
 * Base class for transfer steps that run as Runnables. run calls execute, and a false result or a
 * thrown error ends in the subclass's onError. When an ErrorHandler is present, resolveError picks
 * the outcome: 1000 drops the error, 1001 runs execute once more, and any other value reports at
 * once. Steps report back by posting Messages to the context's Handler. Each step is its own
 * NetworkProvider: it supplies the context's policy and traffic meter and names itself as the
 * cancellation tracker.
 */
package com.qihoo.flexcloud.core.manager.transfer.step;

import android.os.Message;

import com.qihoo.flexcloud.core.beans.job.TransferJob;
import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.manager.ErrorHandler;
import com.qihoo.flexcloud.core.manager.transfer.TransferContext;
import com.qihoo.flexcloud.core.net.NetworkPolicy;
import com.qihoo.flexcloud.core.net.NetworkProvider;
import com.qihoo.flexcloud.core.net.ProgressListener;
import com.qihoo.flexcloud.core.util.TaskListener;
import com.qihoo.flexcloud.core.util.TrafficMeter;

/**
 * Define basic behavior of each step, all step should be retriable and should
 * not have internal state.
 * 
 */
public abstract class TransferStep implements NetworkProvider, TaskListener, Runnable {
    protected TransferJob job;
    protected TransferContext manager;

    public TransferStep(TransferJob job, TransferContext manager) {
        this.job = job;
        this.manager = manager;
    }

    public abstract boolean execute() throws Throwable;

    public abstract void onError(Throwable e);

    // sub class will always report back through messages,
    // so we can define run command in an basic class.
    @Override
    public void run() {
        try {
            boolean success;
            success = execute();
            if (!success) {
                // A null error marks a plain failure that has no exception.
                onError(null);
            }
        } catch (Throwable e) {
            ErrorHandler handler = manager.getErrorHandler();
            // Without a handler, every exception is reported.
            if (handler == null) {
                onError(e);
            } else {
                int errorBehavior = handler.resolveError(e);
                switch (errorBehavior) {
                case 1000: // drop the error
                    // Returns without calling onError, so no failure message is posted.
                    return;
                case 1001: // retry once
                    // A failed execute is retried once; a false from the retry falls through to
                    // default and the original error is reported.
                    try {
                        if (execute()) {
                            return;
                        }
                    } catch (Throwable retryError) {
                        // A retry that throws is only logged. Control then falls into default,
                        // which reports the first error e, not retryError.
                        AppLog.logToFile("eventf",
                            "### FATAL, can not handle this exception in step " + this.getClass().getSimpleName(), retryError);
                    }
                default:
                    onError(e);
                }
            }
        }
    }

    /**
     * The message is dropped when the context has no stop flag or the flag is set. With a varargs
     * call such as sendMessage(2000, job), obj is new Object[]{job}. When an Object[] is passed,
     * that array itself becomes obj.
     */
    protected void sendMessage(int what, int arg1, int arg2, Object... data) {
        TaskListener stopFlag = manager.getStopFlag();
        if (stopFlag == null || stopFlag.isCancelled()) {
            AppLog.debug("step", "Assoicated manager is stopped, will not deliver message: " + what);
        } else {
            Message msg = manager.getHandler().obtainMessage(what, arg1, arg2, data);
            msg.sendToTarget();
        }
    }

    protected void sendMessage(int what, Object... data) {
        // arg1 and arg2 are always 0 on this path.
        sendMessage(what, 0, 0, data);
    }

    @Override
    public NetworkPolicy getPolicy() {
        // The network policy comes from the context's getTransferStatus.
        return manager.getTransferStatus();
    }

    @Override
    public TrafficMeter getSettings() {
        return manager.getExecutor();
    }

    @Override
    public TaskListener getTracker() {
        // Network calls check this step's own isCancelled below.
        return this;
    }

    @Override
    public ProgressListener getProgressListener() {
        // No progress reporting by default; BlockDownloadStep overrides this.
        return null;
    }

    @Override
    public boolean isCancelled() {
        // Starts out stopped: a null job, a job in error or a set stop flag all count as
        // cancelled. A missing stop flag alone does not count.
        boolean stopped = true;
        if (job != null && !job.isError()) {
            TaskListener stopFlag = manager.getStopFlag();
            if (stopFlag == null || !stopFlag.isCancelled()) {
                stopped = false;
            }
        }
        return stopped;
    }

    @Override
    public void onStart() {
        // Steps are never started or finished through TaskListener, so these callbacks throw if
        // invoked.
        throw new UnsupportedOperationException();
    }

    @Override
    public void onFinish() {
        throw new UnsupportedOperationException();
    }
}
