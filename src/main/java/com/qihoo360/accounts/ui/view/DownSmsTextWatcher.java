/*
 * Keeps the password clear button in step with the password field. After each edit it reads the
 * view's passwordText, not the Editable it is handed, so the button follows what that field holds.
 */
package com.qihoo360.accounts.ui.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/** Shows the clear button of RegisterDownSmsView's passwordText only while it holds text. */
class DownSmsTextWatcher implements TextWatcher {
    final RegisterDownSmsView view;

    DownSmsTextWatcher(RegisterDownSmsView view) {
        this.view = view;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void afterTextChanged(Editable editable) {
        // GONE rather than INVISIBLE, so the button takes no room in the layout while the field is
        // empty.
        view.deletePasswordButton.setVisibility(view.passwordText.getText().length() > 0 ? View.VISIBLE : View.GONE);
    }
}
