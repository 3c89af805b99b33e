/*
 * Shows toast messages by posting a ToastRunnable through ThreadUtils.runOnMainThread, where the
 * one shared toast is created or updated. Resource ids are turned into strings on the calling
 * thread before posting.
 */
package com.qihoo.utils;

import android.content.Context;
import android.widget.Toast;

import com.qihoo.utils.thread.ThreadUtils;

public class ToastUtils {

    /**
     * Read and written only inside ToastRunnable.run, which this class always posts through
     * runOnMainThread.
     */
    static Toast toast = null;

    public static void showShort(Context context, CharSequence message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showShort(Context context, int messageResId) {
        showToast(context, context.getString(messageResId), Toast.LENGTH_SHORT);
    }

    public static void showLong(Context context, CharSequence message) {
        showToast(context, message, Toast.LENGTH_LONG);
    }

    public static void show(Context context, CharSequence message, int duration) {
        showToast(context, message, duration);
    }

    public static void show(Context context, int messageResId, int duration) {
        showToast(context, context.getString(messageResId), duration);
    }

    private static void showToast(final Context context, final CharSequence message, final int duration) {
        // Each call posts its own runnable, so rapid calls update the same toast one after another
        // in posting order.
        ThreadUtils.runOnMainThread(new ToastRunnable(context, message, duration));
    }

}
