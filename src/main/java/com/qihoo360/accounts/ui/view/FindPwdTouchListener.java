/*
 * Any touch focuses the captcha field of FindPwdByMobileCaptchaView and shows the keyboard for it,
 * returning false so normal touch handling still runs.
 */
package com.qihoo360.accounts.ui.view;

import android.view.MotionEvent;
import android.view.View;

import com.qihoo360.accounts.ui.utils.AccountUiUtils;

class FindPwdTouchListener implements View.OnTouchListener {
	final FindPwdByMobileCaptchaView view;

	FindPwdTouchListener(FindPwdByMobileCaptchaView view) {
		this.view = view;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		AccountUiUtils.focusView(view.captchaEdit);
		AccountUiUtils.showSoftInput(view.context, view.captchaEdit);
		return false;
	}

}
