package com.qihoo.flexcloud.module.account.login;

/**
 * Result of CloudModule.login, on the main thread.
 */
public interface LoginCallback {
	void onLoginSuccess(CloudAccount account);

	/**
	 * errCode and errMsg come from ErrorUtils for the failure thrown.
	 */
	void onLoginError(int errCode, String errMsg);
}
