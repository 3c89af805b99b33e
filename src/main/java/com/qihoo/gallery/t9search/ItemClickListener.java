/*
 * On a list tap, puts the chosen contact's name into the search box. It also records the contact's
 * name and number in the activity's pending result intent, which is returned only when confirm is
 * pressed.
 */
package com.qihoo.gallery.t9search;

import android.view.View;
import android.widget.AdapterView;

class ItemClickListener implements AdapterView.OnItemClickListener {

    final T9SearchActivity activity;

    ItemClickListener(T9SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        activity.searchInput.setText(activity.adapter.getContact(i).name);
        activity.resultIntent.putExtra(" key_contact_name", activity.adapter.getContact(i).name);
        activity.resultIntent.putExtra(" key_contact_num", activity.adapter.getContact(i).number);
    }
}
