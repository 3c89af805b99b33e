/*
 * When the progress dialog closes, this listener only clears RegisterEmailView's registering flag;
 * it does not dismiss the dialog, and cancel is ignored.
 */
package com.qihoo360.accounts.ui.view;

import android.app.Dialog;

class EmailDismissListener implements LoadingDialog.ProgressListener {
	final RegisterEmailView view;

	EmailDismissListener(RegisterEmailView view) {
		this.view = view;
	}

	@Override
	public void onDialogClosed(Dialog progress) {
		view.registering = false;
	}

	@Override
	public void onCancel() {
	}

}
