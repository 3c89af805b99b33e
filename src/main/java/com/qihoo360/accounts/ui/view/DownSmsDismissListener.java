/*
 * When the progress dialog closes, this listener dismisses it and clears RegisterDownSmsView's
 * registering flag; cancel is ignored.
 */
package com.qihoo360.accounts.ui.view;

import android.app.Dialog;

class DownSmsDismissListener implements LoadingDialog.ProgressListener {
	final RegisterDownSmsView view;

	DownSmsDismissListener(RegisterDownSmsView view) {
		this.view = view;
	}

	@Override
	public void onDialogClosed(Dialog progress) {
		progress.dismiss();
		view.registering = false;
	}

	@Override
	public void onCancel() {
	}

}
