/*
 * Enter in the password field submits the down-SMS registration: the keyboard is hidden, the
 * cursor is moved to the end and register is called. Enter is consumed; other keys are not.
 */
package com.qihoo360.accounts.ui.view;

import android.view.KeyEvent;
import android.view.View;

import com.qihoo360.accounts.ui.utils.AccountUiUtils;

class DownSmsKeyListener implements View.OnKeyListener {
	final RegisterDownSmsView view;

	DownSmsKeyListener(RegisterDownSmsView view) {
		this.view = view;
	}

	@Override
	public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
		if (arg1 == KeyEvent.KEYCODE_ENTER) {
			AccountUiUtils.hideSoftInput(view.context, view.passwordText);
			view.passwordText.setSelection(view.passwordText.getText().toString().length());
			view.register();
			return true;
		}
		return false;
	}

}
