/*
 * Runs its task after setting the Android thread priority, clamped between -2 and
 * THREAD_PRIORITY_LOWEST: for example 10 stays 10, while -8 becomes -2.
 */
package com.qihoo.utils.thread;

import android.os.Process;

final class PriorityThread extends Thread {
    final int priority;

    PriorityThread(Runnable r, String name, int priority) {
        super(r, name);
        this.priority = priority;
    }

    @Override
    public void run() {
        int p = priority;
        if (p > Process.THREAD_PRIORITY_LOWEST) {
            p = Process.THREAD_PRIORITY_LOWEST;
        }
        if (p < -2) {
            p = -2;
        }
        android.os.Process.setThreadPriority(p);
        super.run();
    }

}
