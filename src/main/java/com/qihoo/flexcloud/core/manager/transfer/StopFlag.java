/*
 * Minimal TaskListener stop flag: onStart sets it, isCancelled reports it from then on, and
 * nothing clears it.
 */
package com.qihoo.flexcloud.core.manager.transfer;

import com.qihoo.flexcloud.core.util.TaskListener;

public class StopFlag implements TaskListener {
    private boolean stopped = false;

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

    }
}
