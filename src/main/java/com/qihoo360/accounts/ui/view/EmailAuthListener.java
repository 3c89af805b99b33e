/*
 * Routes email-registration outcomes to RegisterEmailView. Each callback clears registering, and
 * every callback except success dismisses the progress dialog. Both captcha outcomes request a new
 * captcha, and the email-active case opens a mail page in the browser.
 */
package com.qihoo360.accounts.ui.view;

import android.text.TextUtils;

import com.qihoo360.accounts.api.auth.callback.RegisterCallback;
import com.qihoo360.accounts.api.auth.model.AuthResult;
import com.qihoo360.accounts.ui.utils.AccountUiUtils;

class EmailAuthListener implements RegisterCallback {
	final RegisterEmailView view;

	EmailAuthListener(RegisterEmailView view) {
		this.view = view;
	}

	@Override
	public void onSuccess(AuthResult ar) {
		view.registering = false;
		view.handleRegisterError(ar);
	}

	@Override
	public void onError(int ret, int subcode, String data) {
		view.registering = false;
		view.dismissProgressDialog();
		view.handleRegisterResult(ret, subcode, data);
	}

	@Override
	public void onNeedCaptcha() {
		view.registering = false;
		view.dismissProgressDialog();
		view.requestCaptcha();
	}

	@Override
	public void onCaptchaError(int ret, int subcode, String data) {
		view.registering = false;
		view.dismissProgressDialog();
		view.requestCaptcha();
		// The toast is shown only when data is non-empty.
		if (!TextUtils.isEmpty(data)) {
			AccountUiUtils.showErrorToast(view.context, 2, ret, subcode, data);
		}
	}

	@Override
	public void onNeedEmailActive(String data) {
		if (TextUtils.isEmpty(data)) {
			String account = view.accountEdit.getText().toString();
			data = "http://mail."
					+ account.substring(account.indexOf("@") + 1,
							account.length());
		}
		AccountUiUtils.openBrowser(view.context, data);
		view.registering = false;
		view.dismissProgressDialog();
		view.updateEmailInfo();
	}

}
