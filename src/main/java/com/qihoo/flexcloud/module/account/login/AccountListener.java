package com.qihoo.flexcloud.module.account.login;

/**
 * The app's side of an account set with CloudModule.setAccount: the SDK asks it for a new login
 * when the token is refused, tells it to log out, and tells it the service stopped.
 */
public interface AccountListener {
	/**
	 * A null return is passed on as having no account.
	 */
	CloudAccount onReLoginRequested();

	void onLogoutRequested();

	void onOutOfServer();
}
