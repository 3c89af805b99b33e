package com.qihoo360.accounts.ui.view;

import android.view.MotionEvent;
import android.view.View;

import com.qihoo360.accounts.ui.utils.AccountUiUtils;

/**
 * Touch focuses the account text view and shows the keyboard; the touch is not consumed.
 */
class EmailTouchListener implements View.OnTouchListener {
	final RegisterEmailView view;

	EmailTouchListener(RegisterEmailView view) {
		this.view = view;
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		AccountUiUtils.focusView(view.accountEdit.getTextView());
		AccountUiUtils.showSoftInput(view.context, view.accountEdit.getTextView());
		return false;
	}

}
