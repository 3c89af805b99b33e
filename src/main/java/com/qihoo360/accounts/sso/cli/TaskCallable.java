/*
 * Runs on a worker thread for SafeAsyncTask: it marks the task as invoked, drops to background
 * priority, runs doInBackground with the inherited params and returns whatever postResult returns.
 */
package com.qihoo360.accounts.sso.cli;

import android.os.Process;

class TaskCallable extends SafeAsyncTask.ParamsCallable {

    final SafeAsyncTask task;

    TaskCallable(SafeAsyncTask task) {
        super();
        this.task = task;
    }

    @Override
    public Object call() throws Exception {
        task.taskInvoked.set(true);
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        return task.postResult(task.doInBackground(params));
    }

}
