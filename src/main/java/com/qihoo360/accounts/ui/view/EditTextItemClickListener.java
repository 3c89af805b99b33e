/*
 * Forwards a click on any drop-down item of QAccountEditText to its selectListener, if one is set;
 * the clicked position and id are not used.
 */
package com.qihoo360.accounts.ui.view;

import android.view.View;
import android.widget.AdapterView;

class EditTextItemClickListener
		implements
			AdapterView.OnItemClickListener {
	final QAccountEditText editText;

	EditTextItemClickListener(QAccountEditText editText) {
		this.editText = editText;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		if (editText.selectListener != null) {
			editText.selectListener.onSelected();
		}
	}

}
