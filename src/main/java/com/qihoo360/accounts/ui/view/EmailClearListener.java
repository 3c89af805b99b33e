/*
 * When an item is picked in the QAccountEditText drop-down, focus moves to RegisterEmailView's
 * password field.
 */
package com.qihoo360.accounts.ui.view;

import com.qihoo360.accounts.ui.utils.AccountUiUtils;

class EmailClearListener implements QAccountEditText.SelectListener {
	final RegisterEmailView view;

	EmailClearListener(RegisterEmailView view) {
		this.view = view;
	}

	@Override
	public void onSelected() {
		AccountUiUtils.focusView(view.passwordEdit);
	}

}
