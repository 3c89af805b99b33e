package com.qihoo.gallery.t9search;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Filters the contact list with the typed text after every change of the search field.
 */
class SearchTextWatcher implements TextWatcher {
    final T9SearchActivity activity;

    SearchTextWatcher(T9SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit, deletions included, so the filter always gets the field's whole
        // current text.
        activity.filter.filter(s.toString());
    }
}
