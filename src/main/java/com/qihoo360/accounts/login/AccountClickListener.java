/*
 * Handles a tap in the account chooser. It marks the tapped row's radio as selected and the others
 * as unselected, closes the chooser dialog, records the account on SsoLogin and starts the login
 * with it. The accounts array is the same one given to AccountAdapter, so list positions index it
 * directly.
 */
package com.qihoo360.accounts.login;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.R;

class AccountClickListener implements AdapterView.OnItemClickListener {
    final SsoLogin login;

    final Dialog dialog;

    final QihooAccount[] accounts;

    AccountClickListener(SsoLogin login, Dialog accountChooserDialog, QihooAccount[] accounts) {
        this.login = login;
        this.dialog = accountChooserDialog;
        this.accounts = accounts;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getChildAt works on visible children only, so with a scrolled list the indices are
        // offset from positions by the first visible position.
        for (int i = 0; i < parent.getChildCount(); ++i) {
            View item = parent.getChildAt(i);
            // Example: if the first visible position is 3 and the user taps position 5, the child
            // at index 2 gets the selected image and every other visible child gets the unselected
            // one.
            if (i + parent.getFirstVisiblePosition() == position) {
                item.findViewById(R.id.qihoo_accounts_sso_select_account_item_radio).setBackgroundResource(R.drawable.sso_select_account_radio_sel);
            } else {
                item.findViewById(R.id.qihoo_accounts_sso_select_account_item_radio).setBackgroundResource(R.drawable.sso_select_account_radio_unsel);
            }
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        login.selectedAccount = accounts[position];
        login.loginWithAccount(login.selectedAccount);
    }
}
