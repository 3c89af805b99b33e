/*
 * Enter in the captcha field of FindPwdByMobileCaptchaView hides the keyboard, moves the cursor to
 * the end and calls commit. Enter is consumed and other keys pass through.
 */
package com.qihoo360.accounts.ui.view;

import android.view.KeyEvent;
import android.view.View;

import com.qihoo360.accounts.ui.utils.AccountUiUtils;

class FindPwdKeyListener implements View.OnKeyListener {
	final FindPwdByMobileCaptchaView view;

	FindPwdKeyListener(FindPwdByMobileCaptchaView view) {
		this.view = view;
	}

	@Override
	public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
		if (arg1 == KeyEvent.KEYCODE_ENTER) {
			AccountUiUtils.hideSoftInput(view.context, view.captchaEdit);
			view.captchaEdit.setSelection(view.captchaEdit.getText().toString()
					.length());
			view.commit();
			return true;
		}
		return false;
	}

}
