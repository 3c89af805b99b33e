/*
 * Shows a toast when run and reuses the single Toast held in ToastUtils.toast. The first run
 * creates it, and later runs change its text and duration, so a new message replaces the one
 * already shown.
 */
package com.qihoo.utils;

import android.content.Context;
import android.widget.Toast;

final class ToastRunnable implements Runnable {
    final Context context;
    final CharSequence message;
    final int duration;

    ToastRunnable(Context context, final CharSequence message, final int duration) {
        this.context = context;
        this.message = message;
        this.duration = duration;
    }

    @Override
    public void run() {
        if (ToastUtils.toast == null) {
            // Uses the application context so the shared toast does not keep the caller's context
            // alive.
            ToastUtils.toast = Toast.makeText(context.getApplicationContext(), message, duration);
        } else {
            ToastUtils.toast.setDuration(duration);
            ToastUtils.toast.setText(message);
        }
        ToastUtils.toast.show();
    }
}
