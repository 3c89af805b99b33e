/*
 * Second registration callback for RegisterDownSmsCaptchaView that tracks the request through the
 * view's requesting flag instead of dialogShowing. Success goes to onRegisterSuccess. The error,
 * verify and need-captcha outcomes close the register dialog, and onError also shows the error. A
 * captcha error changes nothing.
 */
package com.qihoo360.accounts.ui.view;

import com.qihoo360.accounts.api.auth.callback.DownSmsRegisterCallback;
import com.qihoo360.accounts.api.auth.model.AuthResult;

class DownSmsCaptchaAuthListener implements DownSmsRegisterCallback {
	final RegisterDownSmsCaptchaView view;

	DownSmsCaptchaAuthListener(RegisterDownSmsCaptchaView view) {
		this.view = view;
	}

	@Override
	public void onSuccess(AuthResult ar) {
		view.requesting = false;
		view.onRegisterSuccess(ar);
	}

	@Override
	public void onError(int ret, int subcode, String data) {
		view.requesting = false;
		view.closeRegisterDialog();
		view.showRegisterError(ret, subcode, data);
	}

	@Override
	public void onNeedVerify() {
		view.requesting = false;
		view.closeRegisterDialog();
	}

	@Override
	public void onVerifyError(int ret, int subcode, String data) {
		view.requesting = false;
		view.closeRegisterDialog();
	}

	@Override
	public void onNeedCaptcha() {
		view.requesting = false;
		view.closeRegisterDialog();
	}

	@Override
	public void onCaptchaError(boolean is_reenter) {

	}

}
