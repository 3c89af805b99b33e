/*
 * Any touch focuses RegisterUpSmsView's code field and shows the keyboard for it, returning false
 * so normal touch handling continues.
 */
package com.qihoo360.accounts.ui.view;

import android.view.MotionEvent;
import android.view.View;

import com.qihoo360.accounts.ui.utils.AccountUiUtils;

class UpSmsTouchListener implements View.OnTouchListener {
	final RegisterUpSmsView view;

	UpSmsTouchListener(RegisterUpSmsView view) {
		this.view = view;
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		AccountUiUtils.focusView(view.codeEdit);
		AccountUiUtils.showSoftInput(view.context, view.codeEdit);
		return false;
	}

}
