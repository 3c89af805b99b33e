/*
 * When the progress dialog closes, this listener dismisses it and clears
 * FindPwdByMobileCaptchaView's sending flag; cancel is ignored.
 */
package com.qihoo360.accounts.ui.view;

import android.app.Dialog;

class FindPwdDismissListener implements LoadingDialog.ProgressListener {
	final FindPwdByMobileCaptchaView view;

	FindPwdDismissListener(FindPwdByMobileCaptchaView view) {
		this.view = view;
	}

	@Override
	public void onDialogClosed(Dialog progress) {
		progress.dismiss();
		view.sending = false;
	}

	@Override
	public void onCancel() {
	}

}
