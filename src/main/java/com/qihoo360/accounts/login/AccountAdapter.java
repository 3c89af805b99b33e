/*
 * Feeds the account array into the chooser's ListView, one row per entry. Each row shows the
 * account name and an unselected radio image, and AccountClickListener later switches the tapped
 * row's image. The SsoLogin reference is used only for its context, to inflate rows.
 */
package com.qihoo360.accounts.login;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.R;

class AccountAdapter extends BaseAdapter {
    final SsoLogin login;

    final QihooAccount[] accounts;

    AccountAdapter(SsoLogin login, QihooAccount[] accounts) {
        this.login = login;
        this.accounts = accounts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QihooAccount account = (QihooAccount) getItem(position);
        if (convertView == null) {
            // Rows are reused by the ListView through convertView, so every branch below sets both
            // views' visibility and the radio image instead of relying on what an earlier account
            // left there.
            convertView = LayoutInflater.from(login.context).inflate(R.layout.qihoo_accounts_sso_select_account_item, null);
        }
        convertView.setTag(account);
        TextView tv_item_name = (TextView) convertView.findViewById(R.id.qihoo_accounts_sso_select_account_item_name);
        ImageView iv_item_radio = (ImageView) convertView.findViewById(R.id.qihoo_accounts_sso_select_account_item_radio);
        // A row whose account is null or has an empty name is hidden rather than removed, so
        // getCount still counts it.
        if (account != null && !TextUtils.isEmpty(account.getAccount())) {
            tv_item_name.setVisibility(View.VISIBLE);
            tv_item_name.setText(account.getAccount());
            iv_item_radio.setVisibility(View.VISIBLE);
            iv_item_radio.setBackgroundResource(R.drawable.sso_select_account_radio_unsel);
        } else {
            tv_item_name.setVisibility(View.GONE);
            iv_item_radio.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the array is null or empty, and getView treats that as a hidden row.
        return accounts != null && accounts.length > 0 ? accounts[position] : null;
    }

    @Override
    public int getCount() {
        return accounts != null ? accounts.length : 0;
    }
}
