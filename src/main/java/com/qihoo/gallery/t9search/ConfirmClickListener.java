/*
 * Handles the confirm button by handing the typed search text back to the calling activity as a
 * result extra. When the box is empty it reports a cancel instead, and in both cases it then
 * closes the search screen.
 */
package com.qihoo.gallery.t9search;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

class ConfirmClickListener implements View.OnClickListener {

    final T9SearchActivity activity ;

    ConfirmClickListener(T9SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        String name = activity.searchInput.getText().toString();
        if (TextUtils.isEmpty(name)){
            activity.setResult(Activity.RESULT_CANCELED);
        }else {
            activity.resultIntent.putExtra(" key_name", name);
            activity.setResult(Activity.RESULT_OK, activity.resultIntent);
        }
        activity.finish();
    }
}
