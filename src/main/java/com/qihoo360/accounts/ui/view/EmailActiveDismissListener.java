/*
 * Closing the progress dialog dismisses it and clears RegisterEmailActiveView's requesting flag;
 * cancel does nothing.
 */
package com.qihoo360.accounts.ui.view;

import android.app.Dialog;

class EmailActiveDismissListener implements LoadingDialog.ProgressListener {
	final RegisterEmailActiveView view;

	EmailActiveDismissListener(RegisterEmailActiveView view) {
		this.view = view;
	}

	@Override
	public void onDialogClosed(Dialog progress) {
		progress.dismiss();
		view.requesting = false;
	}

	@Override
	public void onCancel() {
	}

}
