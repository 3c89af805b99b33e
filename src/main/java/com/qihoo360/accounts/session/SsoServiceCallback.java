/*
 * Writes AccountSessionManager's state on service events and, on a disconnect, reloads the client
 * while retries remain.
 */
package com.qihoo360.accounts.session;

import android.util.Log;

import com.qihoo360.accounts.sso.cli.ServiceListener;

class SsoServiceCallback implements ServiceListener {

	final AccountSessionManager am;

	SsoServiceCallback(AccountSessionManager am) {
		this.am = am;
	}

	@Override
	public void onError(int reason) {
		if (AccountSessionManager.DEBUG) Log.d("QucManager", "onServiceError");
		am.state = 2;
	}

	@Override
	public void onDisconnected() {
		if (AccountSessionManager.DEBUG) Log.d("QucManager", "onServiceDisconnected");
		am.state = 2;

		// Pre-decrement: with 3, this reloads on the first three disconnects (2, 1, 0) and stops
		// at -1.
		if (--am.retryCount >= 0) {
			new StringBuilder().append("SSO服务已断开").append(" ... 重新尝试连接").toString();
			am.client.reload();
		}
	}

	@Override
	public void onConnected() {
		am.state = 3;
		if (AccountSessionManager.DEBUG) Log.d("QucManager", "onServiceConnected!!");

	}

}
