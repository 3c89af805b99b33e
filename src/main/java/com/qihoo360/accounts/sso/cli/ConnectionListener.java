/*
 * Keeps the process-wide account cache in step with account-change broadcasts, but only while the
 * client is bound. Each event carries an int that is matched against the hashCode of the accounts
 * the service currently reports. Reasons 1 and 3 save the matched account. Reason 2 removes it, or
 * rebuilds the whole cache from the service's list when no account matches.
 */
package com.qihoo360.accounts.sso.cli;

import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.sso.svc.AccountServiceHolder;

class ConnectionListener implements SsoProgressCallback {

    final SsoClient client;

    ConnectionListener(SsoClient client) {
        this.client = client;
    }

    @Override
    public void onProgress(int phase, int account) {
        // Events that arrive while unbound, or before any cache is installed, are dropped.
        if (client.connected) {
            if (AccountServiceHolder.accountCache == null) {
                return;
            }
            // Any exception from the lookup or the cache calls is caught and ignored.
            try {
                if (phase == 1) {
                    QihooAccount acc = findAccountByHash(account);
                    AccountServiceHolder.accountCache.saveAccount(client.appContext, acc);
                } else if (phase == 2) {
                    QihooAccount acc = findAccountByHash(account);
                    if (acc == null) {
                        syncAccountsWithService();
                    } else {
                        AccountServiceHolder.accountCache.removeAccount(client.appContext, acc);
                    }
                } else if (phase == 3) {
                    QihooAccount acc = findAccountByHash(account);
                    AccountServiceHolder.accountCache.saveAccount(client.appContext, acc);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onTimeout(long request) {

    }

    /**
     * Returns the first account whose hashCode equals the given value, or null when none matches
     * or the client is not bound; queryAccounts(false) avoids starting token refreshes.
     */
    private QihooAccount findAccountByHash(int hash) {
        QihooAccount[] exist = client.queryAccounts(false);
        if (exist != null) {
            for (int i = 0; i < exist.length; i++) {
                if (exist[i].hashCode() == hash) {
                    return exist[i];
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Clears every cached account, then saves each account the service reports, so the cache ends
     * up mirroring the service's deduplicated list.
     */
    private void syncAccountsWithService() {
        if (AccountServiceHolder.accountCache != null) {
            QihooAccount[] temp = AccountServiceHolder.accountCache.loadAccounts(client.appContext);
            if (temp != null && temp.length > 0) {
                for (int i = 0; i < temp.length; i++) {
                    AccountServiceHolder.accountCache.removeAccount(client.appContext, temp[i]);
                }
            }
            QihooAccount[] local = client.queryAccounts(false);
            if (local != null && local.length > 0) {
                for (int i = 0; i < local.length; i++) {
                    AccountServiceHolder.accountCache.saveAccount(client.appContext, local[i]);
                }
            }
        }
    }
}
