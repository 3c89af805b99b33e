/*
 * Receives the up-SMS registration outcome for RegisterUpSmsView, and both cases clear
 * registering. Success passes the result to onRegisterSuccess. An error dismisses the progress
 * dialog and hands the codes, url and message to handleRegisterError.
 */
package com.qihoo360.accounts.ui.view;

import com.qihoo360.accounts.api.auth.callback.UpSmsRegisterCallback;
import com.qihoo360.accounts.api.auth.model.AuthResult;

class UpSmsAuthListener implements UpSmsRegisterCallback {
	final RegisterUpSmsView view;

	UpSmsAuthListener(RegisterUpSmsView view) {
		this.view = view;
	}

	@Override
	public void onSuccess(AuthResult result) {
		view.registering = false;
		view.onRegisterSuccess(result);
	}

	@Override
	public void onError(int res, int subres, String url,
			String errorMessage) {
		view.registering = false;
		view.dismissProgressDialog();
		view.handleRegisterError(res, subres, url, errorMessage);
	}
}
