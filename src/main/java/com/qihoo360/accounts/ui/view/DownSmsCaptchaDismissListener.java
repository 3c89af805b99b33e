/*
 * When the progress dialog closes, this listener dismisses it and clears
 * RegisterDownSmsCaptchaView's dialogShowing flag; cancel is ignored.
 */
package com.qihoo360.accounts.ui.view;

import android.app.Dialog;

class DownSmsCaptchaDismissListener implements LoadingDialog.ProgressListener {
	final RegisterDownSmsCaptchaView view;

	DownSmsCaptchaDismissListener(RegisterDownSmsCaptchaView view) {
		this.view = view;
	}

	@Override
	public void onDialogClosed(Dialog progress) {
		progress.dismiss();
		view.dialogShowing = false;
	}

	@Override
	public void onCancel() {
	}

}
