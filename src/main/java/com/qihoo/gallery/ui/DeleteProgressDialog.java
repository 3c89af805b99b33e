/*
 * Shows a progress dialog while a list of gallery items is deleted on a background thread. show()
 * opens the dialog and starts a DeleteTask, unless data is still loading, in which case it shows a
 * toast instead. The task reads items and the cancelled flag and reports progress through
 * ProgressHandler messages: what 0 sets the bar maximum and what 1 updates the bar and text. It
 * finishes by calling onDeleteFinished, which dismisses the dialog and hands the processed items
 * to DataManager. Both the cancel button and the back key only set cancelled, and the loop stops
 * before its next item.
 */
package com.qihoo.gallery.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norretro.dialog.ChameleonDialog;
import com.qihoo.gallery.R;
import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.bucket.DataManager;
import com.qihoo.gallery.data.loader.DataLoadingState;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.ToastUtils;
import com.qihoo.utils.thread.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class DeleteProgressDialog<T extends BaseMode> {
    private Context context;
    private ChameleonDialog dialog;
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * Written by the cancel paths and polled by DeleteTask on its worker thread between items.
     */
    boolean cancelled = false;
    List<T> items;

    public DeleteProgressDialog(Context context, List<T> items) {
        this.context = context;
        // Copied so later changes to the caller's list do not affect this delete run.
        this.items = new ArrayList<T>(items);
        createDialog();
    }

    private void createDialog() {
        dialog = new ChameleonDialog.Builder(context)
                .setButtonListener(new DeleteDialogCallback(this))
                .setNegativeText(context.getString(R.string.cancel))
                .hidePositiveButton()
                .setOnCancelListener(new DeleteCancelListener(this))
                .create();
        dialog.setCustomContent(createProgressView());
        dialog.setOnKeyListener(new DeleteKeyListener(this));
    }

    public void show() {
        // With no items, neither the dialog nor the task starts.
        if(items == null || items.size() == 0) return;
        dialog.show();
        startDelete();
    }

    private void startDelete() {
        // No deletion happens while data loading is in progress; the user only gets a toast.
        if(DataLoadingState.isLoading()) {
            ToastUtils.showShort(AppContext.getAppContext(), AppContext.getAppContext().getString(R.string.data_is_loading));
        } else {
            ThreadUtils.executeAsync(new DeleteTask(this));
        }
    }

    final void onCancelled() {
        cancelled = true;
    }

    /**
     * Holds only the items processed before cancellation, for example 3 of 10 if the user
     * cancelled after the third.
     */
    final void onDeleteFinished(List<T> deleted) {
        dismissDialog();
        DataManager.getInstance().dispatchListData(deleted);
    }

    private void dismissDialog() {
        dialog.dismiss();
    }

    private View createProgressView() {
        View rootView = LayoutInflater.from(context).inflate(R.layout.photo_delete_progress_dlg, null);
        progressBar = (ProgressBar) rootView.findViewById(R.id.photo_delete_progress_bar);
        progressText = (TextView) rootView.findViewById(R.id.photo_delete_progress_title);
        return rootView;
    }
    /**
     * Receives progress from DeleteTask, with arg1 carrying the total and arg2 the number done.
     */
    ProgressHandler handler = new ProgressHandler();
    class ProgressHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int total; int current;
            switch (msg.what) {
                case 0:
                    //max
                    total = msg.arg1;
                    progressBar.setMax(total);
                    break;
                case 1:
                    // progress
                    total = msg.arg1;
                    current = msg.arg2;
                    progressBar.setProgress(current);
                    String progressTitle
                            = context.getString(R.string.photo_delete_progress, current, total);
                    progressText.setText(progressTitle);
                    break;
            }
        }
    }
}
