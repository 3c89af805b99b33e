/*
 * After each edit, this watcher shows the captcha field's delete button when the field holds text,
 * and hides it when the field is empty so it frees its layout space.
 */
package com.qihoo360.accounts.ui.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class FindPwdTextWatcher implements TextWatcher {
	final FindPwdByMobileCaptchaView view;

	FindPwdTextWatcher(FindPwdByMobileCaptchaView view) {
		this.view = view;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void afterTextChanged(Editable editable) {
		// This reads captchaEdit directly rather than the editable argument, so the watcher
		// assumes it is attached to that field.
		if (view.captchaEdit.getText().toString().length() > 0) {
			view.deleteButton.setVisibility(View.VISIBLE);
		} else {
			view.deleteButton.setVisibility(View.GONE);
		}
	}

}
