/*
 * Runs on a separate thread started by NetworkRetryTask; it re-detects the network type and passes
 * it, with the retry task's context and policy, to NetworkChangeHandler.notifyListeners.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.core.beans.User;
import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.manager.util.NetworkMonitor;

class ConfigRefreshThread extends Thread {
    final NetworkRetryTask task;

    ConfigRefreshThread(NetworkRetryTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            if (!task.owner.isCancelled()) {
                User user = task.owner.session.user;
            }
        } catch (Exception e) {
            AppLog.debug("eventf", "Update user config failed.");
            e.printStackTrace();
        }

        // Detection sits after the try block, so an exception in the user step is logged and
        // printed, and listeners are still notified.
        String type = NetworkMonitor.detectNetworkType(task.context);
        task.owner.notifyListeners(task.context, type, task.result);
    }
}
