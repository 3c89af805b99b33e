/*
 * Progress-dialog listener that only clears RegisterDownSmsCaptchaView's requesting flag when the
 * dialog closes, leaving the dialog itself alone; cancel does nothing.
 */
package com.qihoo360.accounts.ui.view;

import android.app.Dialog;

class DownSmsCaptchaCloseListener implements LoadingDialog.ProgressListener {
	final RegisterDownSmsCaptchaView view;

	DownSmsCaptchaCloseListener(RegisterDownSmsCaptchaView view) {
		this.view = view;
	}

	@Override
	public void onDialogClosed(Dialog progress) {
		view.requesting = false;
	}

	@Override
	public void onCancel() {
	}

}
