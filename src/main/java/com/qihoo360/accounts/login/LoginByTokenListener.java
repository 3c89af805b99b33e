/*
 * Handles the reply to the temporary-token login that runs when a registration poll reports an
 * existing account. It adds profile fields and a combined qt token to the result object and passes
 * it to SmsRegister.onRegisterDone. A null reply, an RPC error or any exception while building the
 * result calls stopCheck(true) instead, which reports failure through the registration callback.
 */
package com.qihoo360.accounts.login;

import com.qihoo.utils.Logger;
import com.qihoo360.accounts.api.auth.callback.AuthMobileCallback;
import com.qihoo360.accounts.api.auth.rpc.result.UserDetailResult;

import java.util.Map;

import org.json.JSONObject;

/**
 * 用临时token登录的回调。
 */
class LoginByTokenListener implements AuthMobileCallback {

	private static final String TAG = "UplineSmsRegister";

	final SmsRegister owner;

	/**
	 * Built by onAccountAlreadyExist with mobile, account, tmptoken, randcode and
	 * REG_ACCOUNT_ALREADY_EXIST true; it is filled in place and the same instance is handed on.
	 */
	final JSONObject json;

	final String mobile;

	LoginByTokenListener(SmsRegister owner, JSONObject json, String mobile) {
		this.owner = owner;
		this.json = json;
		this.mobile = mobile;
	}

	@Override
	public void onSuccess(UserDetailResult result) {
		try {
			if ((result == null) || (result.getJsonObject() == null)) {
				owner.stopCheck(true);
			} else {
				if (Logger.isDebug()) {
					Logger.debug(TAG, "loginByTempToken onRpcSuccess, result = " + result.getJsonObject());
				}
				JSONObject resultJson = result.getJsonObject();
				String qid = resultJson.optString("qid");
				json.put("qid", qid);
				json.put("username", resultJson.optString("username"));
				json.put("loginemail", resultJson.optString("loginemail"));
				json.put("nickname", resultJson.optString("nickname"));
				json.put("head_pic", resultJson.optString("head_pic"));
				int head_flag = resultJson.optInt("head_flag", 0);
				// A head_flag of 1 gives isDefaultAvatar true; a missing field falls back to 0,
				// which gives false.
				json.put("isDefaultAvatar", head_flag == 1);
				json.put("account", mobile);
				// The Q and T cookies from the login reply are joined by the account manager into
				// qt, the same form onRegisterSucceed builds from the q and t fields.
				Map<String, String> resultMap = result.getCookies();
				String q = resultMap.get("Q");
				String t = resultMap.get("T");
				String qt = UserLoginManager.getInstance().getAccountManager().makeToken(q, t);
				json.put("qt", qt);
				owner.onRegisterDone(json);
			}
		} catch (Exception e) {
			if (Logger.isDebug()) {
				Logger.error(TAG, "loginByTempToken failed.", e);
			}
			owner.stopCheck(true);
		}
	}

	@Override
	public void onError(int errorType, int errorCode, String errorMessage,
			UserDetailResult errorInfo) {
		if (Logger.isDebug()) {
			Logger.debug(TAG, "loginByTempToken onRpcError, errorType = " + errorType + ", errorCode = " + errorCode
					+ ", errorMessage = " + errorMessage + ", errorInfo = " + errorInfo);
		}

		owner.stopCheck(true);
	}
}
