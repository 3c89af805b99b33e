package com.qihoo360.accounts.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.qihoo360.accounts.R;

/**
 * The "working…" dialog of the account screens (qihoo_accounts_dialog_doing with a turning icon).
 * Cancelling it (back key) tells the ProgressListener.
 */
public class LoadingDialog extends Dialog {

    /** Told when the user cancels the dialog, and when it is closed. */
    public interface ProgressListener {
        void onCancel();

        void onDialogClosed(Dialog dialog);
    }

    Context context;
    ProgressListener progressListener;

    /**
     * textResId is a string resource shown beside the turning icon.
     */
    public LoadingDialog(Context context, int textResId) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.qihoo_accounts_dialog_doing);
        ((TextView) findViewById(R.id.dialog_rotate_text)).setText(textResId);
        findViewById(R.id.dialog_rotate_image).startAnimation(
                AnimationUtils.loadAnimation(context, R.anim.qihoo_accounts_logining_rotate));
        // A touch outside does not close it. Only the back key cancels it.
        setCanceledOnTouchOutside(false);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // onDialogClosed is called here only on cancel, not on a plain dismiss. With no
                // listener, a cancel just closes the dialog.
                if (progressListener != null) {
                    progressListener.onCancel();
                    progressListener.onDialogClosed(LoadingDialog.this);
                }
            }
        });
    }

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }
}
