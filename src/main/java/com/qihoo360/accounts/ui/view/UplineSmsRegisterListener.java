/*
 * Handles the result of an upline SMS registration for UplineLoginActivity. On success it
 * dismisses the progress dialog, reads the account fields from the JSON reply, records the login
 * through UserLoginManager and may finish the activity. On failure it shows a toast and the
 * activity's other options.
 */
package com.qihoo360.accounts.ui.view;

import android.os.Build;

import com.qihoo.utils.Logger;
import com.qihoo.utils.StringUtils;
import com.qihoo360.accounts.R;
import com.qihoo360.accounts.login.SmsRegister;
import com.qihoo360.accounts.login.UserLoginManager;

import org.json.JSONObject;

class UplineSmsRegisterListener implements SmsRegister.Callback {
	final UplineLoginActivity activity;

	UplineSmsRegisterListener(UplineLoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess(JSONObject result) {
		if (Logger.isDebug()) {
			Logger.debug(UplineLoginActivity.class.getSimpleName(),
					"UplineSmsRegister onSucceed");
		}
		activity.dismissProgressDialog();
		try {
			String token = result.optString("qt");
			String qid = result.optString("qid");
			String domain = result.optString("account");
			// A missing REG_ACCOUNT_ALREADY_EXIST key counts as true, and optString gives an empty
			// string for absent keys.
			boolean reg = result.optBoolean("REG_ACCOUNT_ALREADY_EXIST", true);
			String password = result.optString("randpwd");
			String phone = result.optString("mobile");

			if (reg) {
				int msg = reg ? R.string.successful_login
						: R.string.successful_register;
				String tip = activity.getString(msg);
				activity.showToast(tip);
			}
			String user_name = result.optString("username");
			String account = result.optString("loginemail");
			String nick_name = result.optString("nickname");
			String avatar = result.optString("head_pic");
			boolean default_avatar = result.optBoolean("isDefaultAvatar");
			UserLoginManager.getInstance().onLoginSucceeded(domain, qid, token,
					user_name, account, nick_name, avatar, phone,
					2, default_avatar, Build.MODEL);

			// The activity closes when reg is true or a non-empty randpwd came back; otherwise it
			// stays open.
			if (reg || StringUtils.isNotEmpty(password)) {
				activity.finish();
			}
		} catch (Exception e) {
			// Any exception during parsing or login is only logged, and only when Logger.isDebug
			// is true; the dialog has already been dismissed by then.
			if (Logger.isDebug()) {
				Logger.debug(UplineLoginActivity.class.getSimpleName(),
						"uplineSmsRegister failed. ", e);
			}
		}

	}

	@Override
	public void onFail() {
		if (Logger.isDebug()) {
			Logger.debug(UplineLoginActivity.class.getSimpleName(),
					"doRegister onSucceed");
		}
		activity.dismissProgressDialog();
		String tip = activity
				.getString(R.string.regist_failed_try_other_way);
		activity.showToast(tip);
		activity.showOtherWay();
	}

}
