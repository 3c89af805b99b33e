/*
 * Wraps an SsoClient for account management and reads the locally cached login. The constructor
 * starts connecting at once, and SsoServiceCallback moves the shared state field as the service
 * connects, drops or fails. Account calls reach the client only while the state is connected;
 * otherwise they do nothing, so calls made before the connect callback arrives are lost. Tokens
 * are "Q=...;T=..." strings that makeToken builds and parseToken splits.
 */
package com.qihoo360.accounts.session;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.utils.Logger;
import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.api.auth.AuthClient;
import com.qihoo360.accounts.api.auth.config.AuthConfig;
import com.qihoo360.accounts.api.auth.listener.AuthListener;
import com.qihoo360.accounts.login.LoginPreferences;
import com.qihoo360.accounts.sso.cli.ServiceListener;
import com.qihoo360.accounts.sso.cli.SsoClient;

public class AccountSessionManager {

	final static boolean DEBUG = Logger.isDebug();

	/**
	 * Reconnect budget spent by SsoServiceCallback.onDisconnected; a value of 3 allows at most
	 * three reloads.
	 */
	int retryCount = 3;

	// 0 空闲, 1 连接中, 2 已断开, 3 已连接
	int state = 0;

	private final Context appContext;

	SsoClient client;

	/**
	 * Field initializers run before the constructor body, so the listener exists when connect()
	 * hands it to the client.
	 */
	private final ServiceListener listener = new SsoServiceCallback(
			AccountSessionManager.this);

	public AccountSessionManager(Context context) {
		appContext = context.getApplicationContext();
		connect();
	}

	private void connect() {
		// The state stays 1 until the listener's onConnected sets it to 3; callbacks run on the
		// main looper.
		state = 1;
		client = new SsoClient(appContext, listener, appContext
				.getMainLooper(), "APP_ID_PLACEHOLDER", "APP_KEY_PLACEHOLDER", "APP_SECRET_PLACEHOLDER");
		if (DEBUG) {
			Log.d("xx", "am=" + client);
		}
	}

	/**
	 * 用本地缓存的账号信息构造一个 Account，任一字段为空时返回 null
	 */
	public QihooAccount getLocalAccount(Context context) {

		String qid = LoginPreferences.getPreference(context, "qid");
		String account = LoginPreferences.getPreference(context, "account");
		// parseToken always returns two slots, so indexing is safe even with no stored "qt";
		// missing parts are null and caught below.
		String[] qs = parseToken(LoginPreferences.getPreference(context, "qt"));
		String q = qs[0], t = qs[1];

		if (TextUtils.isEmpty(qid) || TextUtils.isEmpty(q)
				|| TextUtils.isEmpty(t) || TextUtils.isEmpty(account))
			return null;

		return new QihooAccount(account, qid, q, t, false, null);
	}

	/**
	 * 获取一个token
	 * 
	 * @return 生成的token，格式如 Q=123；T=456
	 */
	public String makeToken(String q, String t) {
		return "Q=" + q + ";T=" + t;
	}

	/**
	 * 获取这个token的Q和T
	 * 
	 * @return 下标0的是Q， 下标1的是T
	 */
	public String[] parseToken(String token) {
		// Each part runs from just after its key to the next ';' or to the end of the string. For
		// "Q=123;T=456", "Q=" is at 0, so the part starts at 2 and ends at the ';' at 5, giving
		// "123"; "T=" is at 6, so the part starts at 8 with no ';' after it, giving "456". A
		// missing key leaves that slot null.
		String[] ret = new String[2];
		if (token != null) {
			String key;
			int pos1, pos2;
			key = "Q=";
			pos1 = token.indexOf(key);
			if (pos1 >= 0) {
				pos1 += 2;
				pos2 = token.indexOf(";", pos1);
				ret[0] = token.substring(pos1, pos2 >= 0 ? pos2 : token.length());
			}
			key = "T=";
			pos1 = token.indexOf(key);
			if (pos1 >= 0) {
				pos1 += 2;
				pos2 = token.indexOf(";", pos1);
				ret[1] = token.substring(pos1, pos2 >= 0 ? pos2 : token.length());
			}
		}
		return ret;
	}

	public QihooAccount[] getAccounts() {
		if (getConnectedClient() != null)
			return getConnectedClient().getAccounts();
		return null;
	}

	public void addAccount(QihooAccount account) {
		if (account != null && getConnectedClient() != null)
			getConnectedClient().addAccount(account);
		// The logout flag is cleared even when the client was not connected and the add was
		// skipped.
		LoginPreferences.saveLogoutState(appContext, false);
	}
	
	public void removeAccount(QihooAccount account) {
		if (account != null && getConnectedClient() != null)
			getConnectedClient().removeAccount(account);
		// Logout is recorded whether or not the removal reached the service.
		LoginPreferences.saveLogoutState(appContext, true);
	}

	public void updateAccount(QihooAccount account) {
		if (account != null && getConnectedClient() != null)
			getConnectedClient().updateAccount(account);
	}

	public AuthClient createAuthClient(Context context, AuthListener callback) {
		return new AuthClient(context, buildAuthConfig(), context.getMainLooper(), callback);
	}

	public static AuthConfig buildAuthConfig() {
		return new AuthConfig("APP_ID_PLACEHOLDER", "APP_KEY_PLACEHOLDER", "APP_SECRET_PLACEHOLDER");
	}

	private SsoClient getConnectedClient() {
		if (state == 3) {
			return client;
		}
		return null;
	}

}
