/*
 * Loads the device's phone contacts off the UI thread and hands them to T9SearchActivity.
 * onPreExecute shows the loading view. doInBackground queries the phone table and builds a Contact
 * with a cleaned number and a pinyin key for each row. onPostExecute hides the loading view and
 * stores the list both as the activity's source list and as the adapter's contents.
 */
package com.qihoo.gallery.t9search;

import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

class LoadContactsTask extends AsyncTask<Void, Void, List<Contact>> {

    final T9SearchActivity activity;

    LoadContactsTask(T9SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    protected List<Contact> doInBackground(Void... params) {
        return queryContacts(params);
    }

    @Override
    protected void onPostExecute(List<Contact> items) {
        onContactsLoaded(items);
    }

    @Override
    protected void onPreExecute() {
        activity.loadingView.setVisibility(View.VISIBLE);
    }

    protected List<Contact> queryContacts(Void... voids) {
        // The projection order fixes the column indexes read below: 0 is the display name and 1 is
        // the number. Rows come back ordered by the primary sort key, and that order is what an
        // empty search shows.
        Cursor cursor = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null,
                null, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
        List<Contact> items = new ArrayList<Contact>();
        // A null cursor yields an empty list rather than a failure.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                // Strips spaces, parentheses and dashes, so "(010) 123-45" becomes "01012345". Rows
                // with a null number are skipped.
                String rawNumber = cursor.getString(1);
                if (rawNumber == null) {
                    continue;
                }
                String number = rawNumber.replaceAll("[ \\(\\)-]+", "");
                // Pinyin is computed once here, so filtering on each keystroke works from the
                // stored key.
                String pinyin = ContactSearchUtils.toPinyin(name);
                items.add(new Contact(name, number, pinyin));
            }
            cursor.close();
        }
        return items;
    }

    protected void onContactsLoaded(List<Contact> items) {
        // The loaded list is stored only while loadingView is set. Otherwise contacts stays null,
        // and ContactFilter then publishes an empty result.
        if (activity.loadingView != null) {
            activity.loadingView.setVisibility(View.GONE);
            activity.contacts = items;
            activity.adapter.setItems(items);
        }
    }
}
