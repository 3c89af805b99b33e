/*
 * Receives network change events and relays them as commands to up to two transfer managers, the
 * upload worker and the download manager, gathered fresh on each call. Each change cancels any
 * pending delayed retry; unless stopped, mobile networks get command 1020, then a disconnect sends
 * 1010 while any other state schedules a NetworkRetryTask after 10 seconds, which later calls
 * notifyListeners with the policy. onStart sets the stopped flag that isCancelled reports, and
 * onFinish drops all references.
 */
package com.qihoo.flexcloud.core.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.flexcloud.core.manager.util.NetworkChangeListener;
import com.qihoo.flexcloud.core.manager.util.NetworkMonitor;
import com.qihoo.flexcloud.core.net.NetworkPolicy;
import com.qihoo.flexcloud.core.util.TaskListener;

import java.util.ArrayList;
import java.util.Iterator;

public class NetworkChangeHandler implements NetworkChangeListener, TaskListener {
    public UploadWorker primaryListener;
    public DownloadManager2 secondaryListener;
    /**
     * Set by onStart and returned by isCancelled; once true, onNetworkChanged returns right after
     * cancelling the pending retry.
     */
    private boolean stopped = false;
    /**
     * Pending delayed NetworkRetryTask, kept so a newer change or onStart can remove it; null when
     * none is scheduled.
     */
    private Runnable timeoutTask;
    private Handler handler;
    FlexCloudCore session;

    public NetworkChangeHandler(FlexCloudCore session) {
        this.session = session;
        // Bound to the main looper, so the delayed retry runs on the main thread; the retry then
        // starts its own ConfigRefreshThread.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onNetworkChanged(Context context, String s, NetworkPolicy networkPolicy) {
        // Cancelling first means a burst of changes leaves only the newest retry scheduled.
        handler.removeCallbacks(timeoutTask);
        timeoutTask = null;

        if (isCancelled()) {
            return;
        } else {
            notifyNetworkUp(context,s,networkPolicy);
        }

        if ("not-connected".equals(s)) {
            notifyDisconnected(context,s,networkPolicy);
        } else {
            // re-check the network state after a short delay
            timeoutTask = new NetworkRetryTask(this, context, networkPolicy);
            handler.postDelayed(timeoutTask, 10000);
        }
    }

    private void notifyNetworkUp(Context context, String s, NetworkPolicy networkPolicy) {
        ArrayList<TransferManager> listeners = this.collectListeners();
        Iterator iterator = listeners.iterator();

        while (iterator.hasNext()) {
            TransferManager listener = (TransferManager) iterator.next();
            // The check looks at the context's current network rather than the state string, and
            // is repeated for each listener.
            if (NetworkMonitor.isMobile(context)) {
                listener.sendIntCommand(1020);
            }

        }
    }

    /**
     * Called from ConfigRefreshThread: every listener receives the policy, and when the
     * re-detected state is exactly "wifi" also the commands 1010 and 1020 together in one array.
     */
    final void notifyListeners(Context context, String state, NetworkPolicy policy) {
        ArrayList<TransferManager> listeners = collectListeners();

        for (TransferManager listener : listeners) {
            listener.sendNetworkPolicy(policy);
            if (state.equals("wifi")) {
                listener.sendIntArray(new int[]{1010, 1020});
            }
        }
    }

    private void notifyDisconnected(Context context, String s, NetworkPolicy networkPolicy) {
        ArrayList<TransferManager> listeners = this.collectListeners();
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            TransferManager listener = (TransferManager) iterator.next();
            listener.sendIntCommand(1010);
        }
    }

    /**
     * Builds a new list on each call, so listeners set or cleared between calls are picked up;
     * empty when both fields are null.
     */
    private ArrayList<TransferManager> collectListeners() {
        ArrayList<TransferManager> list = new ArrayList<TransferManager>();
        if (primaryListener != null) {
            list.add(primaryListener);
        }

        if (secondaryListener != null) {
            list.add(secondaryListener);
        }
        return list;
    }

    /**
     * Marks the handler stopped and removes the pending retry, ending handling of later network
     * changes.
     */
    @Override
    public void onStart() {
        stopped = true;
        handler.removeCallbacks(timeoutTask);
    }

    @Override
    public boolean isCancelled() {
        return stopped;
    }

    /**
     * Once this runs, onNetworkChanged must not be called again, because handler is null and
     * removeCallbacks would throw NullPointerException.
     */
    @Override
    public void onFinish() {
        primaryListener = null;
        secondaryListener = null;
        session = null;
        handler = null;
        timeoutTask = null;
    }
}
