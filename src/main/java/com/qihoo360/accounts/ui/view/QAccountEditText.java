/*
 * Wraps an AutoCompleteTextView whose adapter is refilled after every edit. Each row joins the
 * text up to and including '@' with a listed domain that starts with what follows the '@'. The
 * same watcher shows the clear button only while there is text. Callers reach the inner view
 * through getText, setText and getTextView, and picking a row goes to EditTextItemClickListener.
 */
package com.qihoo360.accounts.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo360.accounts.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Account field (qihoo_accounts_qaet_view): a text field that offers common email domains once an
 * '@' is typed, with a clear button. Picking a suggestion tells the SelectListener.
 */
public class QAccountEditText extends LinearLayout {

    public interface SelectListener {
        void onSelected();
    }

    /**
     * Suggestions appear in this order.
     */
    private static final String[] DOMAINS = {"qq.com", "163.com", "126.com", "sina.com", "gmail.com", "sohu.com"};

    SelectListener selectListener;
    private final AutoCompleteTextView textView;
    private final View deleteButton;
    private final ArrayAdapter<String> adapter;

    public QAccountEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.qihoo_accounts_qaet_view, this, true);
        textView = (AutoCompleteTextView) findViewById(R.id.qaet_autoComplete);
        deleteButton = findViewById(R.id.qaet_delete);
        adapter = new ArrayAdapter<String>(context, R.layout.qihoo_accounts_qaet_item, new ArrayList<String>());
        textView.setAdapter(adapter);
        // A threshold of 1 lets the drop-down open after a single character.
        textView.setThreshold(1);
        textView.setOnItemClickListener(new EditTextItemClickListener(this));
        deleteButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Clearing fires the text watcher below, which hides this button again and empties
                // the suggestions.
                textView.setText(null);
            }
        });
        textView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                deleteButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                updateSuggestions(s.toString());
            }
        });
    }

    private void updateSuggestions(String text) {
        int at = text.indexOf('@');
        List<String> list = new ArrayList<String>();
        // at > 0 needs at least one character before the '@'. Text that starts with '@', or has
        // none, gets an empty list.
        if (at > 0) {
            String head = text.substring(0, at + 1);
            String typed = text.substring(at + 1);
            for (String d : DOMAINS) {
                if (d.startsWith(typed) && !d.equals(typed)) {
                    list.add(head + d);
                }
            }
        }
        // Old rows are cleared before the new ones are added, so no suggestion from earlier text
        // survives.
        adapter.clear();
        adapter.addAll(list);
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public void setText(CharSequence text) {
        textView.setText(text);
        // Closes the list after text is set from code, such as a prefilled account, so that the
        // watcher refilling the suggestions does not leave it open.
        textView.dismissDropDown();
    }

    public void setHintText(int resId) {
        textView.setHint(resId);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setSelectedCallback(SelectListener listener) {
        this.selectListener = listener;
    }

    public TextView getTextView() {
        return textView;
    }

    public void setDropDownWidth(int width) {
        textView.setDropDownWidth(width);
    }

    public void setDropDownHeight(int height) {
        textView.setDropDownHeight(height);
    }
}
