/*
 * Adapts a Runnable to AsyncTask: doInBackground runs it on AsyncTask's worker thread and returns
 * no result.
 */
package com.qihoo.utils.thread;

import android.os.AsyncTask;

final class BackgroundTask extends AsyncTask<Void, Void, Void> {
    final Runnable runnable;

    BackgroundTask(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    protected Void doInBackground(Void... params) {
        runnable.run();
        return null;
    }
}
