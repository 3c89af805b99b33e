/*
 * Runs the signature checks in cacheAccounts off the main thread, then back on the main thread
 * sends the verified packages to AuthManager and posts CLIENT_BIND, so binding starts whether or
 * not any package passed.
 */
package com.qihoo360.accounts.sso.cli;

import com.qihoo360.accounts.api.auth.AuthManager;

import java.util.List;

class LoadAccountsTask extends android.os.AsyncTask<Void, Void, Void> {

    final SsoClient client;
    final List accounts;

    LoadAccountsTask(SsoClient client, List accounts) {
        super();
        this.client = client;
        this.accounts = accounts;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        client.cacheAccounts(accounts);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The request is skipped when no package passed verification, since the serialized list
        // would be empty.
        if (client.accountsByHash.size() > 0) {
            AuthManager sdkClient =
                new AuthManager(client.appContext, client.credentials, client.authCallback);
            String data = client.serializeAccounts(client.accountsByHash);
            sdkClient.request(data);
        }
        client.clientHandler.obtainMessage(SsoClient.ClientHandler.CLIENT_BIND).sendToTarget();
    }
}
