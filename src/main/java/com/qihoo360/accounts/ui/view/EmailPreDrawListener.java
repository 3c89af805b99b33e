/*
 * Sizes the account field's drop-down once the container layout has been measured, then
 * unregisters itself so the sizing runs only once.
 */
package com.qihoo360.accounts.ui.view;

import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.qihoo360.accounts.R;

class EmailPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
	final RegisterEmailView emailView;
	final RelativeLayout layout;

	EmailPreDrawListener(RegisterEmailView emailView, RelativeLayout layout) {
		this.emailView = emailView;
		this.layout = layout;
	}

	@Override
	public boolean onPreDraw() {
		// Before measurement the width is 0, so the listener stays registered and tries again on
		// the next pre-draw; returning true always lets the frame draw.
		if (layout.getMeasuredWidth() != 0) {
			// 设置下拉列表的宽度和高度
			emailView.accountEdit.setDropDownWidth(layout.getMeasuredWidth());
			emailView.accountEdit.setDropDownHeight((int) emailView.getResources()
					.getDimension(R.dimen.qihoo_accounts_autocompletetext_dropdown_height));
			layout.getViewTreeObserver().removeOnPreDrawListener(this);
		}
		return true;
	}

}
