/*
 * Runs as a background-priority thread that takes save tasks from a shared blocking deque one at a
 * time and writes them. take blocks while the deque is empty. An interrupt is swallowed and the
 * loop waits again, so the thread never ends.
 */
package com.qihoo.gallery.thumbnail;

import android.os.Process;

import java.util.concurrent.BlockingDeque;

public class SaveWorker extends Thread {
    private BlockingDeque<ThumbnailCacheManager.SaveTask> tasks;

    public SaveWorker(BlockingDeque<ThumbnailCacheManager.SaveTask> tasks) {
        this.tasks = tasks;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        while (true) {
            try {
                ThumbnailCacheManager.SaveTask task = tasks.take();
                task.save();
            } catch (InterruptedException e) {
            }
        }
    }
}
