/*
 * Both buttons share one click handler. It trims and validates the account once, stores it in the
 * container and then picks the next page. The choice depends on which button was pressed and, for
 * registration, on whether the account is a phone number. A failed check keeps this page and puts
 * the focus back on the field.
 */
package com.qihoo360.accounts.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.ui.utils.AccountUiUtils;

/**
 * Page 10, the first page: the account name. "Next" goes on to the password (page 0); "register"
 * registers it, by SMS code for a mobile number (page 2), else as an email account (page 1).
 */
public class PreLoginView extends LinearLayout implements View.OnClickListener {
    private Context context;
    private ViewContainer container;
    private QAccountEditText accountEdit;

    public PreLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        context = getContext();
        accountEdit = (QAccountEditText) findViewById(R.id.login_qaet_account);
        accountEdit.setHintText(R.string.qihoo_accounts_login_account_hint);
        ((TextView) findViewById(R.id.qihoo_accounts_top_title)).setText(R.string.qihoo_accounts_login_top_title);
        findViewById(R.id.login_click).setOnClickListener(this);
        findViewById(R.id.register_bt).setOnClickListener(this);
    }

    public final void setContainer(ViewContainer container) {
        this.container = container;
        // Prefills the field, so setContainer has to run after onFinishInflate, once accountEdit
        // exists.
        accountEdit.setText(container.getInitAccount());
    }

    public void onClick(View v) {
        // Trimmed, so leading or trailing spaces never reach the check or the container.
        String account = accountEdit.getText().toString().trim();
        AccountUiUtils.hideSoftInput(context, accountEdit.getTextView());
        if (!AccountUiUtils.checkAccount(context, account)) {
            AccountUiUtils.focusView(accountEdit.getTextView());
            return;
        }
        // Stored before the page switch so that the next page can read the account from the
        // container.
        container.setAccount(account);
        if (v.getId() == R.id.login_click) {
            container.showView(0);
        } else if (AccountUiUtils.isPhone(context, account)) {
            container.showView(2);
        } else {
            container.showView(1);
        }
    }

    /**
     * Empty because this page creates no dialogs.
     */
    public final void dismissDialogs() {
    }
}
