/*
 * Routes each down-SMS registration outcome back to RegisterDownSmsView. Every callback first
 * clears the view's registering flag so another attempt can start. All outcomes except success
 * also dismiss the progress dialog, and the two captcha outcomes open the captcha view.
 */
package com.qihoo360.accounts.ui.view;

import com.qihoo360.accounts.api.auth.callback.DownSmsRegisterCallback;
import com.qihoo360.accounts.api.auth.model.AuthResult;

class DownSmsAuthListener implements DownSmsRegisterCallback {
	final RegisterDownSmsView view;

	DownSmsAuthListener(RegisterDownSmsView view) {
		this.view = view;
	}

	@Override
	public void onSuccess(AuthResult ar) {
		// Success does not dismiss the progress dialog here; the result goes straight to
		// handleRegisterError.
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
	public void onNeedVerify() {
		view.registering = false;
		view.dismissProgressDialog();
	}

	@Override
	public void onVerifyError(int ret, int subcode, String data) {
		view.registering = false;
		view.dismissProgressDialog();
	}

	@Override
	public void onNeedCaptcha() {
		view.registering = false;
		view.dismissProgressDialog();
		view.showCaptchaView();
	}

	@Override
	public void onCaptchaError(boolean is_reenter) {
		view.registering = false;
		view.dismissProgressDialog();
		view.showCaptchaView();
	}

}
