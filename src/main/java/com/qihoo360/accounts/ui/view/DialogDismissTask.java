/*
 * Runnable that dismisses a LoadingDialog only while its Activity is not finishing and the dialog
 * is showing, then notifies progressListener in every case.
 */
package com.qihoo360.accounts.ui.view;

import android.app.Activity;

class DialogDismissTask implements Runnable {
	final LoadingDialog dialog;

	DialogDismissTask(LoadingDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		if (!((Activity) dialog.context).isFinishing() && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (dialog.progressListener != null) {
			dialog.progressListener.onDialogClosed(dialog);
		}
	}

}
