/*
 * Runs SmsRegister's timers on the looper it was given. Message 0 is a scheduled poll that sends
 * the registration-status RPC, and message 1 is the per-request timeout that calls checkTimeOut.
 */
package com.qihoo360.accounts.login;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.qihoo.utils.Logger;

class RegisterHandler extends Handler {

	private static final String TAG = "UplineSmsRegister";

	final SmsRegister owner;

	RegisterHandler(SmsRegister owner, Looper looper) {
		super(looper);
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 0 : {
				Logger.debug(TAG, "checkResult.");

				// 请求注册结果的RPC。
				owner.requestRegisterResult();
				break;
			}
			case 1 : {
				Logger.debug(TAG, "check register result time out");

				owner.checkTimeOut();
				break;
			}
		}
	}
}
