/*
 * Completes a new registration by copying profile fields from a token refresh into the result
 * object built by onRegisterSucceed, then handing it to onRegisterDone. A null result, an
 * exception while filling it, or a refresh error fails the flow through stopCheck(true).
 */
package com.qihoo360.accounts.login;

import com.qihoo.utils.Logger;
import com.qihoo360.accounts.api.auth.callback.AuthCallback;
import com.qihoo360.accounts.api.auth.model.AuthResult;

import org.json.JSONObject;

class UserDetailsListener implements AuthCallback {

	private static final String TAG = "UplineSmsRegister";

	final SmsRegister owner;

	/**
	 * Owned by onRegisterSucceed and changed in place; it already holds account, qid, qt, mobile
	 * and the REG_ACCOUNT_ALREADY_EXIST false flag.
	 */
	final JSONObject json;

	UserDetailsListener(SmsRegister owner, JSONObject json) {
		this.owner = owner;
		this.json = json;
	}

	@Override
	public void onRefreshSuccess(AuthResult authResult) {
		try {
			if (Logger.isDebug()) {
				Logger.debug(TAG, "getUserDetails onRefreshSuccess UserTokenInfo = " + authResult);
			}
			if (authResult == null) {
				// 数据异常。
				owner.stopCheck(true);
			} else {
				json.put("username", authResult.username);
				json.put("loginemail", authResult.loginEmail);
				json.put("nickname", authResult.nickName);
				json.put("head_pic", authResult.avatarUrl);
				// Unlike the token-login path, the avatar flag is taken as given from the refresh
				// result instead of being derived from head_flag.
				json.put("isDefaultAvatar", authResult.isDefaultAvatar);
				owner.onRegisterDone(json);
			}
		} catch (Exception e) {
			if (Logger.isDebug()) {
				Logger.error(TAG, "getUserDetails onRefreshSuccess failed.", e);
			}
			owner.stopCheck(true);
		}
	}

	@Override
	public void onRefreshError(int errorType, int errorCode, String errorMsg) {
		if (Logger.isDebug()) {
			Logger.debug(TAG, "getUserDetails onRefreshError.errorType = " + errorType + ", errorCode = " + errorCode
					+ ", errorMsg = " + errorMsg);
		}
		owner.stopCheck(true);
	}

	@Override
	public void onInvalidQT(String errorMsg) {
		if (Logger.isDebug()) {
			Logger.debug(TAG, "getUserDetails onInvalidQT. errorMsg = " + errorMsg);
		}
	}
}
