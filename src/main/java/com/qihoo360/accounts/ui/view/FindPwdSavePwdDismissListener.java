/*
 * Closing the progress dialog dismisses it and clears FindPwdByMobileSavePwdView's saving flag;
 * cancel does nothing.
 */
package com.qihoo360.accounts.ui.view;

import android.app.Dialog;

class FindPwdSavePwdDismissListener implements LoadingDialog.ProgressListener {
	final FindPwdByMobileSavePwdView view;

	FindPwdSavePwdDismissListener(FindPwdByMobileSavePwdView view) {
		this.view = view;
	}

	@Override
	public void onDialogClosed(Dialog progress) {
		progress.dismiss();
		view.saving = false;
	}

	@Override
	public void onCancel() {
	}

}
