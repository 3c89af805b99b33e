/*
 * When the progress dialog closes, this listener only clears RegisterUpSmsView's registering flag
 * without dismissing the dialog; cancel is ignored.
 */
package com.qihoo360.accounts.ui.view;

import android.app.Dialog;

class UpSmsDismissListener implements LoadingDialog.ProgressListener {
	final RegisterUpSmsView view;

	UpSmsDismissListener(RegisterUpSmsView view) {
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
