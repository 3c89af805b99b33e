/*
 * Abstract base for a transfer manager that takes commands as handler messages and routes each one
 * to an abstract hook that a subclass implements. The public send methods pack their arguments and
 * dispatch them under a message code. handleMessage reads message.obj as an Object[] and calls the
 * matching hook, returning false for unknown codes or once the manager is stopped. Construction
 * registers a dedicated thread pool under a timestamped name and creates a LowPriorityExecutor
 * session that follows onStart and onFinish. Through TransferContext the manager hands transfer
 * code its core, network policy, error handler and itself as the stop flag.
 */
package com.qihoo.flexcloud.core.manager;

import android.os.Handler;
import android.os.Message;

import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.manager.task.Cancellable;
import com.qihoo.flexcloud.core.manager.task.NamedThreadFactory;
import com.qihoo.flexcloud.core.manager.task.TaskExecutor;
import com.qihoo.flexcloud.core.manager.transfer.TransferContext;
import com.qihoo.flexcloud.core.manager.util.Dispatcher2;
import com.qihoo.flexcloud.core.net.NetworkPolicy;
import com.qihoo.flexcloud.core.util.MiscUtils;
import com.qihoo.flexcloud.core.util.TaskListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class TransferManager extends TransferHandlerBase implements TransferContext {
    protected FlexCloudCore context;
    /**
     * Starts as the network monitor's active connection at construction time; only
     * applyNetworkPolicy replaces it afterwards.
     */
    protected NetworkPolicy networkPolicy;
    protected Dispatcher2 dispatcher;
    protected TaskExecutor threadPools;
    /**
     * Tasks that cancelTasksOfType can cancel; a HashSet with no locking of its own.
     */
    private HashSet<Cancellable<?>> pendingTasks;

    /**
     * The constructor's name plus a seconds-formatted timestamp, joined by a dash. This string
     * keys the thread pool in TaskExecutor and is passed to NamedThreadFactory.
     */
    protected String name;
    protected LowPriorityExecutor session;

    public TransferManager(String name, FlexCloudCore context) {
        super(name);
        this.context = context;
        this.networkPolicy = context.services.networkMonitor.getActiveConnection();
        this.dispatcher = new Dispatcher2();
        this.threadPools = TaskExecutor.getInstance();
        this.pendingTasks = new HashSet<>();
        this.name = name + "-" + MiscUtils.secondFormat.format(new Date());
        this.session = new LowPriorityExecutor(context);
        // With zero core threads, at most 40 threads and a SynchronousQueue, nothing waits in a
        // queue: each task needs an idle or new thread. A 41st concurrent task goes to the
        // executor's rejection handler, and threads idle for 60 seconds exit.
        threadPools.register(this.name, new ThreadPoolExecutor(
                0,
                40,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                new NamedThreadFactory(this.name)));
    }

    /**
     * Matches the exact runtime class, so subclasses of clazz are left alone. Matches are
     * collected first and removed after the loop, because removing from the HashSet while
     * iterating it would throw ConcurrentModificationException.
     */
    protected void cancelTasksOfType(Class<? extends Cancellable<?>> clazz) {
        ArrayList<Cancellable<?>> removeList = new ArrayList<>();
        for (Cancellable<?> task : pendingTasks) {
            if (task.getClass().equals(clazz)) {
                task.cancel();
                removeList.add(task);
            }
        }
        for (Cancellable task : removeList) {
            pendingTasks.remove(task);
        }
    }

    protected void removeTask(Cancellable<?> task) {
        pendingTasks.remove(task);
    }

    @Override
    public Handler getHandler() {
        return createHandler();
    }

    @Override
    public FlexCloudCore getScheduler() {
        return context;
    }

    @Override
    public NetworkPolicy getTransferStatus() {
        return networkPolicy;
    }

    /**
     * The manager itself serves as the TaskListener that transfer code polls for stopping.
     */
    @Override
    public TaskListener getStopFlag() {
        return this;
    }

    @Override
    public ErrorHandler getErrorHandler() {
        return context.services.errorHandler;
    }

    /**
     * Removing a reload that is still queued keeps it from running twice.
     */
    public void refresh() {
        removeMessages(4444);
        dispatch(4444);
    }

    /**
     * Boxes the int into a one-element array under code 36; handleMessage unboxes args[0] and
     * calls handleIntFlag, so sendIntCommand(1000) ends in handleIntFlag(1000).
     */
    public void sendIntCommand(int i) {
        dispatch(36, 0, 0, (Object[]) MiscUtils.asArray(i));
    }

    public void sendDefaultDelay() {
        sendIntCommand(1000);
    }

    /**
     * Sends all three values as a single int[] under code 37, so handleIntList receives them in
     * one call rather than three.
     */
    public void setDefaultRanges() {
        sendIntArray(1000, 1010, 1020);
    }

    public void sendString(String text) {
        dispatch(27, text);
    }

    public void sendDefaultRetry() {
        sendIntCommand(1010);
    }

    public void sendNetworkPolicy(NetworkPolicy policy) {
        dispatch(29, policy);
    }

    public void sendIntArray(int... ids) {
        dispatch(37, ids);
    }

    /**
     * Runs for every dispatched message. When a message arrives after a stop, it is logged and
     * reported as unhandled.
     */
    @Override
    public boolean handleMessage(Message message) {
        boolean handled;
        if (isStopped()) {
            AppLog.debug("TransferManager", this.getClass().getSimpleName() + " is stopped, will not handle message: " + message);
            return false;
        }

        // Codes 36, 27, 29, 37, 3, 5, 4, 42 and 41 read this array. Each expects a set type in its
        // slots: Long for 3, 5 and 4; Integer and int[] for 41. A mismatch throws
        // ClassCastException.
        Object[] args = (Object[]) message.obj;

        switch (message.what) {
            case 4444:
                reloadAll();
                handled = true;
                break;
            case 24:
                pauseAll();
                handled = true;
                break;
            case 28:
                resumeAll();
                handled = true;
                break;
            case 35:
                stopAll();
                handled = true;
                break;
            case 38:
                clearAll();
                handled = true;
                break;
            case 36:
                handleIntFlag(((Integer) args[0]).intValue());
                handled = true;
                break;
            case 27:
                handleString((String) args[0]);
                handled = true;
                break;
            case 29:
                applyNetworkPolicy((NetworkPolicy) args[0]);
                handled = true;
                break;
            case 37:
                handleIntList((int[]) args[0]);
                handled = true;
                break;
            case 3:
                startById(((Long) args[0]).longValue());
                handled = true;
                break;
            case 5:
                pauseById(((Long) args[0]).longValue());
                handled = true;
                break;
            case 4:
                cancelById(((Long) args[0]).longValue());
                handled = true;
                break;
            case 49:
                flushAll();
                handled = true;
                break;
            case 42:
                handleNetworkMode(((Integer) args[0]).intValue());
                handled = true;
                break;
            case 41:
                handleCodeAndIds(((Integer) args[0]).intValue(), (int[]) args[1]);
                handled = true;
                break;
            // Unknown codes return false and are left for whoever handles unclaimed messages.
            default:
                handled = false;
                break;
        }
        return handled;
    }

    protected abstract void reloadAll();

    protected abstract void pauseAll();

    protected abstract void resumeAll();

    protected abstract void stopAll();

    protected abstract void clearAll();

    protected abstract void handleIntFlag(int code);

    protected abstract void handleString(String text);

    /**
     * Needs a non-null policy, because it is logged through toString. The refresh afterwards
     * queues a fresh reload, so reloadAll runs under the new policy.
     */
    protected void applyNetworkPolicy(NetworkPolicy policy) {
        networkPolicy = policy;
        AppLog.debug("networkf", this.getName() + " 更换新的网络策略: " + policy.toString());
        refresh();
    }

    protected abstract void handleIntList(int... ids);

    protected abstract void startById(long id);

    protected abstract void pauseById(long id);

    protected abstract void cancelById(long id);

    protected abstract void flushAll();

    protected abstract void handleNetworkMode(int mode);

    protected abstract void handleCodeAndIds(int code, int... ids);

    /**
     * The base class starts before the session, so the handler side is running by the time the
     * session begins.
     */
    @Override
    public void onStart() {
        super.onStart();
        session.onStart();
    }

    /**
     * Drops the pool reference and name, then finishes and nulls the session. Because session is
     * null afterwards, a later onStart or onFinish would throw NullPointerException, so this must
     * be the last lifecycle call.
     */
    @Override
    public void onFinish() {
        threadPools = null;
        name = null;
        session.onFinish();
        session = null;
    }

}
