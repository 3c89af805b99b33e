/*
 * Contact-picking screen with T9 search over phone contacts. onCreate wires the list to
 * ResultAdapter, attaches the click listeners and a SearchTextWatcher, and starts
 * LoadContactsTask. ContactFilter matches text against the loaded list, and its results replace
 * the adapter's rows with highlighted names and numbers. The listeners and the task reach this
 * activity's package-private fields directly. resultIntent collects extras from list taps and from
 * confirm before it is returned.
 */
package com.qihoo.gallery.t9search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.gallery.R;
import com.qihoo.gallery.base.StatBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * T9搜索Activity
 */
public class T9SearchActivity extends StatBaseActivity {

    private ActionBar actionBar;
    ResultAdapter adapter;
    ContactFilter filter;
    View loadingView;
    /**
     * Holds the full unfiltered list from LoadContactsTask, which ContactFilter reads as its
     * source. It is null until loading finishes.
     */
    List<Contact> contacts;
    EditText searchInput;
    private View confirmButton;
    /**
     * Created with the activity so that list taps and confirm add extras to one intent, which
     * confirm passes to setResult.
     */
    Intent resultIntent = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setTitle(R.string.activity_name_edit_title);
        // The adapter and filter must exist before the task starts, because onContactsLoaded calls
        // adapter.setItems.
        adapter = new ResultAdapter();
        filter = new ContactFilter();

        loadingView = findViewById(R.id.loading_view);
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setEmptyView(findViewById(R.id.empty_view));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener(this));

        confirmButton = findViewById(R.id.confirm);
        confirmButton.setOnClickListener(new ConfirmClickListener(this));

        searchInput = (EditText)findViewById(R.id.editText);
        searchInput.addTextChangedListener(new SearchTextWatcher(this));

        // Started last so that loadingView and adapter, which the task touches on the UI thread,
        // are already assigned.
        new LoadContactsTask(this).execute();
    }

    private void setupActionBar() {
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation finishes without calling setResult, so the caller sees RESULT_CANCELED,
        // Android's default.
        if (item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_t9search;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    class ResultAdapter extends BaseAdapter {

        /**
         * One builder is shared by all rows. highlightMatches clears it on each call, so it holds
         * only the text from the latest call.
         */
        private final SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
        private List<Contact> items = new ArrayList<Contact>();

        private ResultAdapter() {
        }

        @Override
        public Object getItem(int position) {
            return getContact(position);
        }

        /**
         * Copies the given list into the adapter's own list, so later changes to the caller's list
         * don't reach the rows. Null leaves the adapter empty.
         */
        public void setItems(List<Contact> items) {
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
            notifyDataSetInvalidated();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public Contact getContact(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.contact_list_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Contact item = items.get(position);
            // Name spans use an opaque colour, while the number uses the same colour with a lower
            // alpha byte.
            holder.nameView.setText(ContactSearchUtils.highlightMatches(spanBuilder, item.nameMatch, item.name, 0xFFFF4081));
            holder.phoneView.setText(ContactSearchUtils.highlightMatches(spanBuilder, item.numberMatch, item.number, 0xAFFF4081));
            return convertView;
        }
    }

    class ContactFilter extends Filter {

        private ContactFilter() {
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<Contact> contacts;
            if (TextUtils.isEmpty(constraint)) {
                contacts = T9SearchActivity.this.contacts;
            } else {
                contacts = ContactSearchUtils.filterContacts(T9SearchActivity.this.contacts, constraint.toString());
            }
            FilterResults results = new FilterResults();
            if (contacts != null) {
                results.count = contacts.size();
                results.values = contacts;
            } else {
                results.count = 0;
                results.values = null;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread and swaps the adapter rows; a null value empties them.
            adapter.setItems((List<Contact>) results.values);
        }
    }

    /**
     * Caches the two text views of an inflated row, so getView does not look them up on every
     * rebind.
     */
    private static class ViewHolder {
        public TextView nameView;
        public TextView phoneView;

        ViewHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.name);
            phoneView = (TextView) view.findViewById(R.id.phoneNumber);
        }
    }
}
