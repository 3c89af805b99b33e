/*
 * Captcha fetch result for RegisterEmailView: captchaRequested is cleared either way, then the
 * view shows the CaptchaData or passes the error code to showAccountNotice.
 */
package com.qihoo360.accounts.ui.view;

import com.qihoo360.accounts.api.auth.callback.CaptchaCallback;
import com.qihoo360.accounts.api.auth.model.CaptchaData;

class EmailCallbackListener implements CaptchaCallback {
	final RegisterEmailView view;

	EmailCallbackListener(RegisterEmailView view) {
		this.view = view;
	}

	@Override
	public void onSuccess(CaptchaData cd) {
		view.captchaRequested = false;
		view.showCaptcha(cd);
	}

	@Override
	public void onError(int res) {
		view.captchaRequested = false;
		view.showAccountNotice(res);
	}

}
