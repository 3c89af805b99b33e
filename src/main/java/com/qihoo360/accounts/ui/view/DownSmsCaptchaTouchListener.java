/*
 * Any touch focuses the captcha field and opens the soft keyboard for it; returning false lets the
 * touched view still handle the event itself.
 */
package com.qihoo360.accounts.ui.view;

import android.view.MotionEvent;
import android.view.View;

import com.qihoo360.accounts.ui.utils.AccountUiUtils;

class DownSmsCaptchaTouchListener implements View.OnTouchListener {
	final RegisterDownSmsCaptchaView view;

	DownSmsCaptchaTouchListener(RegisterDownSmsCaptchaView view) {
		this.view = view;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		AccountUiUtils.focusView(view.captchaEdit);
		AccountUiUtils.showSoftInput(view.context, view.captchaEdit);
		return false;
	}

}
