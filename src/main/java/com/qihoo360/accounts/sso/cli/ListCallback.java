/*
 * Handles the reply to the auth request sent by LoadAccountsTask: it saves to AccountStore the
 * verified entries that the reply does not mark with flag one. An error reply does nothing.
 */
package com.qihoo360.accounts.sso.cli;

import com.qihoo360.accounts.api.auth.AuthManager;
import com.qihoo360.accounts.api.auth.config.client.AuthClientResult;
import com.qihoo360.accounts.sso.cli.store.AccountInfo;
import com.qihoo360.accounts.sso.cli.store.AccountStore;
import com.qihoo360.accounts.sso.cli.store.entry.AccountEntry;

import java.util.ArrayList;
import java.util.List;

class ListCallback implements AuthManager.AuthRequestCallback {

    final SsoClient client;

    ListCallback(SsoClient client) {
        this.client = client;
    }

    @Override
    public void onSuccess(List<AuthClientResult> list) {
        // A null reply leaves the store untouched.
        if (list != null) {
            ArrayList<AccountEntry<AccountInfo>> includesList =
                client.excludeAccounts(client.accountsByHash, list);
            AccountStore.save(client.appContext, includesList);
        }
    }

    @Override
    public void onError(int httpCode, int error, String data) {

    }
}
