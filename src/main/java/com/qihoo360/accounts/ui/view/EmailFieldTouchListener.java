/*
 * Touching the attached view focuses RegisterEmailView's password field and shows the keyboard for
 * it; false is returned so the view's own touch handling continues.
 */
package com.qihoo360.accounts.ui.view;

import android.view.MotionEvent;
import android.view.View;

import com.qihoo360.accounts.ui.utils.AccountUiUtils;

class EmailFieldTouchListener implements View.OnTouchListener {
	final RegisterEmailView view;

	EmailFieldTouchListener(RegisterEmailView view) {
		this.view = view;
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		AccountUiUtils.focusView(view.passwordEdit);
		AccountUiUtils.showSoftInput(view.context, view.passwordEdit);
		return false;
	}

}
