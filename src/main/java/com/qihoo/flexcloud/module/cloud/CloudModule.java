package com.qihoo.flexcloud.module.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qihoo.flexcloud.core.beans.User;
import com.qihoo.flexcloud.core.manager.GlobalManager;
import com.qihoo.flexcloud.core.net.CloudApi;
import com.qihoo.flexcloud.module.ErrorUtils;
import com.qihoo.flexcloud.module.account.AccountApi;
import com.qihoo.flexcloud.module.account.login.AccountListener;
import com.qihoo.flexcloud.module.account.login.CloudAccount;
import com.qihoo.flexcloud.module.account.login.LoginCallback;

/**
 * Signs the SDK in and out: a token obtained by the app becomes a User, whose uid the cloud gives
 * (User.getUserInfo), and GlobalManager.login opens that account's database, settings, engines and
 * auto sync.
 */
public class CloudModule {
	/**
	 * Callbacks posted here run on the main thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Logs in with account.token on a worker thread; the callback runs on the main thread with the
	 * account's uid filled in. The listener, if given, is asked for a new login when the server
	 * refuses the token.
	 */
	public void login(final CloudAccount account, final LoginCallback callback, final AccountListener listener) {
		// Each call starts its own thread, because the network lookup below blocks.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					User user = buildUser(account);
					CloudApi.UserApi.fillUserInfo(user);
					// An empty uid ends the login through onLoginError instead of opening an
					// account with no uid.
					if (TextUtils.isEmpty(user.cloudConfig.uid)) {
						throw new IllegalStateException("no uid for this token");
					}
					user.uid = user.cloudConfig.uid;
					user.accountName = user.uid;
					// The caller's account object is updated before success is posted, so
					// onLoginSuccess sees the uid.
					account.uid = user.uid;
					// The account is opened only after the uid is known; a throw here still
					// reports onLoginError.
					GlobalManager.getInstance().login(user, new AccountBridge(listener));
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (callback != null) {
								callback.onLoginSuccess(account);
							}
						}
					});
				} catch (final Throwable e) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (callback != null) {
								callback.onLoginError(ErrorUtils.getErrorCode(e), ErrorUtils.getErrorMessage(e));
							}
						}
					});
				}
			}
		}, "cloud-login").start();
	}

	/**
	 * Signs in at once with a token and uid known from an earlier login, without asking the server.
	 */
	public void setAccount(CloudAccount account, AccountListener listener) {
		// Runs on the caller's thread with no server check; account.uid is used exactly as given.
		User user = buildUser(account);
		user.uid = account.uid;
		user.accountName = account.uid;
		GlobalManager.getInstance().login(user, new AccountBridge(listener));
	}

	/** Stops the components, then drops them so the next login builds them afresh. */
	public void logout(Context context) {
		GlobalManager.getInstance().logout(context, true);
		// The order matters: components are stopped first, then dropped.
		GlobalManager.getInstance().onFinish();
	}

	public boolean isLoggedIn() {
		return GlobalManager.getInstance().isLoggedIn();
	}

	private static User buildUser(CloudAccount account) {
		User user = new User();
		user.token = account.token;
		user.qid = account.qid;
		return user;
	}

	/**
	 * Hands the SDK's account requests to the app's AccountListener: a refused token (1103) asks it
	 * for a new login, a login prompt (1102) tells it to log out, a stop (9999) that the service is
	 * out.
	 */
	static final class AccountBridge implements AccountApi.BackupChangeListener {
		private final AccountListener listener;

		AccountBridge(AccountListener listener) {
			this.listener = listener;
		}

		@Override
		public AccountApi.AccountInfo getAccountInfo() {
			// With no listener, or a null answer from it, the error handler gets null.
			CloudAccount account = listener == null ? null : listener.onReLoginRequested();
			if (account == null) {
				return null;
			}
			User user = GlobalManager.getInstance().currentUser();
			// The current user's token is replaced only when the app gives a non-empty one. The
			// uid returned is the app's own account.uid.
			if (user != null && !TextUtils.isEmpty(account.token)) {
				user.token = account.token;
			}
			AccountApi.AccountInfo info = new AccountApi.AccountInfo();
			info.uid = account.uid;
			return info;
		}

		@Override
		public void onRetry() {
			if (listener != null) {
				listener.onLogoutRequested();
			}
		}

		@Override
		public void onStopped() {
			if (listener != null) {
				listener.onOutOfServer();
			}
		}
	}
}
