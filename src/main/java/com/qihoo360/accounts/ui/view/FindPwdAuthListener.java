package com.qihoo360.accounts.ui.view;

import com.qihoo360.accounts.api.auth.callback.AuthMobileCallback;
import com.qihoo360.accounts.api.auth.rpc.result.UserDetailResult;
import com.qihoo360.accounts.ui.utils.AccountUiUtils;

/**
 * Both outcomes clear sending and dismiss the loading dialog; errors then show the error, and success
 * hides the keyboard.
 */
class FindPwdAuthListener implements AuthMobileCallback {
	final FindPwdByMobileCaptchaView view;

	FindPwdAuthListener(FindPwdByMobileCaptchaView view) {
		this.view = view;
	}

	@Override
	public void onSuccess(UserDetailResult result) {
		view.sending = false;
		view.dismissProgress();
		AccountUiUtils.hideSoftInput(view.context, view.captchaEdit);
		AccountUiUtils.hideSoftInput(view.context, view.sendButton);
	}

	@Override
	public void onError(int res, int subres, String url, UserDetailResult result) {
		view.sending = false;
		view.dismissProgress();
		view.showError(res, subres, url);
	}

}
