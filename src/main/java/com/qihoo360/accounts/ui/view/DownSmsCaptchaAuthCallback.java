/*
 * Handles the outcome of a down-SMS registration started from RegisterDownSmsCaptchaView, and
 * every callback clears dialogShowing. Success hands the result to onRegisterSuccess without
 * dismissing the dialog here. Every other outcome calls dismissDialog, and onError also shows the
 * verify error.
 */
package com.qihoo360.accounts.ui.view;

import com.qihoo360.accounts.api.auth.callback.DownSmsRegisterCallback;
import com.qihoo360.accounts.api.auth.model.AuthResult;
import com.qihoo360.accounts.ui.utils.AccountUiUtils;

class DownSmsCaptchaAuthCallback implements DownSmsRegisterCallback {
	final RegisterDownSmsCaptchaView view;

	DownSmsCaptchaAuthCallback(RegisterDownSmsCaptchaView view) {
		this.view = view;
	}

	@Override
	public void onSuccess(AuthResult ar) {
		view.dialogShowing = false;
		view.onRegisterSuccess(ar);
	}

	@Override
	public void onError(int ret, int subcode, String data) {
		view.dialogShowing = false;
		view.dismissDialog();
		view.showVerifyError(ret, subcode, data);
	}

	@Override
	public void onNeedVerify() {
		view.dialogShowing = false;
		view.dismissDialog();
	}

	@Override
	public void onVerifyError(int ret, int subcode, String data) {
		view.dialogShowing = false;
		view.dismissDialog();
	}

	@Override
	public void onNeedCaptcha() {
		view.dialogShowing = false;
		view.dismissDialog();
	}

	@Override
	public void onCaptchaError(boolean is_reenter) {
		// A captcha error also hides the soft keyboard for both the captcha field and the password
		// field.
		view.dialogShowing = false;
		view.dismissDialog();
		AccountUiUtils.hideSoftInput(view.context, view.captchaEdit);
		AccountUiUtils.hideSoftInput(view.context, view.passwordEdit);
	}

}
