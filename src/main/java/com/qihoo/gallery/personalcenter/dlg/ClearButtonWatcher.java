/*
 * Keeps the edit screen's clear button in step with the text field. The button is shown and
 * focusable while the text has a non-space character, and hidden and unfocusable otherwise.
 */
package com.qihoo.gallery.personalcenter.dlg;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class ClearButtonWatcher implements TextWatcher {
    final NicknameAndModelDlg dlg;

    ClearButtonWatcher(NicknameAndModelDlg nicknameAndModelDlg) {
        dlg = nicknameAndModelDlg;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Because the text is trimmed, whitespace-only input such as "   " hides the button just
        // as empty input does.
        if (s != null && !s.toString().trim().equals("")) {
            dlg.clearButton.setVisibility(View.VISIBLE);
            dlg.clearButton.setFocusable(true);
        } else {
            dlg.clearButton.setVisibility(View.GONE);
            dlg.clearButton.setFocusable(false);
        }
    }

};
