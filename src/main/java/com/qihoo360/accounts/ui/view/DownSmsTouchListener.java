/*
 * Any touch focuses the password field of RegisterDownSmsView and shows the keyboard for it,
 * returning false so normal touch handling still runs.
 */
package com.qihoo360.accounts.ui.view;

import android.view.MotionEvent;
import android.view.View;

import com.qihoo360.accounts.ui.utils.AccountUiUtils;

class DownSmsTouchListener implements View.OnTouchListener {
	final RegisterDownSmsView view;

	DownSmsTouchListener(RegisterDownSmsView view) {
		this.view = view;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		AccountUiUtils.focusView(view.passwordText);
		AccountUiUtils.showSoftInput(view.context, view.passwordText);
		return false;
	}

}
