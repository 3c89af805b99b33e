/*
 * Receives replies to the checkMobileSmsReg status poll. Once a timeout has been declared, both
 * callbacks do nothing. Otherwise a reply with a JSON body sets registerSuccess, which turns the
 * pending timeout message into a no-op, and goes to handleResult. A missing body or an RPC error
 * fails the flow through stopCheck(true).
 */
package com.qihoo360.accounts.login;

import com.qihoo.utils.Logger;
import com.qihoo360.accounts.api.auth.callback.AuthMobileCallback;
import com.qihoo360.accounts.api.auth.rpc.result.UserDetailResult;

import org.json.JSONObject;

class RegisterRpcListener implements AuthMobileCallback {

	private static final String TAG = "UplineSmsRegister";

	final SmsRegister owner;

	RegisterRpcListener(SmsRegister owner) {
		this.owner = owner;
	}

	@Override
	public void onSuccess(UserDetailResult result) {
		Logger.debug(TAG, "mRpcListener onRpcSuccess, thread: " + Thread.currentThread());
		// The timeout has already reported onFail, so handling this reply would report a second
		// result.
		if (owner.timedOut) {
			return;
		}
		if ((result == null) || (result.getJsonObject() == null)) {
			owner.stopCheck(true);
		} else {
			if (Logger.isDebug()) {
				Logger.debug(TAG, "mRpcListener onRpcSuccess, result received");
			}
			owner.registerSuccess = true;
			JSONObject resultJo = result.getJsonObject();
			// 处理RPC返回的结果。
			owner.handleResult(resultJo);
		}
	}

	@Override
	public void onError(int errorType, int errorCode, String errorMessage,
			UserDetailResult errorInfo) {
		Logger.debug(TAG, "mRpcListener onRpcError, thread: " + Thread.currentThread());
		if (owner.timedOut) {
			return;
		}
		if (Logger.isDebug()) {
			Logger.debug(TAG, "mRpcListener onRpcError, errorType = " + errorType + ", errorCode = " + errorCode
					+ ", errorMessage = " + errorMessage + ", errorInfo = " + errorInfo);
		}
		owner.stopCheck(true);
	}
}
