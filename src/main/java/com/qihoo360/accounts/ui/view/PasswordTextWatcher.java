/*
 * Keeps the email registration page's password clear button in step with its field. After each
 * edit it reads the view's passwordEdit rather than the Editable it is passed.
 */
package com.qihoo360.accounts.ui.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/** Shows the clear button of RegisterEmailView's passwordEdit only while it holds text. */
class PasswordTextWatcher implements TextWatcher {
    final RegisterEmailView view;

    PasswordTextWatcher(RegisterEmailView view) {
        this.view = view;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void afterTextChanged(Editable editable) {
        // GONE rather than INVISIBLE, so the button takes no room while the field is empty.
        view.deletePasswordButton.setVisibility(view.passwordEdit.getText().length() > 0 ? View.VISIBLE : View.GONE);
    }
}
