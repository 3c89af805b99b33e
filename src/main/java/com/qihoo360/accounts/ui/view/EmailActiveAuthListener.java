/*
 * Receives the result of an email activation check. Both outcomes clear requesting and dismiss the
 * progress dialog; success then calls the view's submit, and an error shows an error toast.
 */
package com.qihoo360.accounts.ui.view;

import com.qihoo360.accounts.api.auth.callback.EmailActiveCallback;
import com.qihoo360.accounts.ui.utils.AccountUiUtils;

class EmailActiveAuthListener implements EmailActiveCallback {
	final RegisterEmailActiveView view;

	EmailActiveAuthListener(RegisterEmailActiveView view) {
		this.view = view;
	}

	@Override
	public void onSuccess() {
		view.requesting = false;
		view.dismissProgressDialog();
		view.submit();
	}

	@Override
	public void onError(int ret, int subcode, String data) {
		view.requesting = false;
		view.dismissProgressDialog();
		AccountUiUtils.showErrorToast(view.context, 5, ret,
				subcode, data);
	}

}
