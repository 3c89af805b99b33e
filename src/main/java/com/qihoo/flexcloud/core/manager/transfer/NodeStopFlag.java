/*
 * Cancellation flag exposed through TaskListener. Calling onStart marks the task stopped, after
 * which isCancelled returns true, and nothing clears the flag again. onFinish drops the held
 * database holder reference.
 */
package com.qihoo.flexcloud.core.manager.transfer;

import com.qihoo.flexcloud.core.beans.Node;
import com.qihoo.flexcloud.core.db.ManagedDatabaseHolder;
import com.qihoo.flexcloud.core.util.TaskListener;

public class NodeStopFlag implements TaskListener {
    private ManagedDatabaseHolder task;
    private boolean stopped;

    public void checkNode(Node node) {
        if (stopped) {
            return;
        }
        if (node == null) {
            return;
        }
    }

    @Override
    public void onStart() {
        stopped = true;
    }

    @Override
    public boolean isCancelled() {
        return stopped;
    }

    @Override
    public void onFinish() {
        this.task = null;
    }

}
