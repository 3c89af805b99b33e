package com.qihoo360.accounts.base.storage;

import android.content.Context;

import com.qihoo360.accounts.QihooAccount;

/** Where the accounts signed in on this device are kept. */
public interface AccountStorage {
    QihooAccount[] loadAccounts(Context context);

    void saveAccount(Context context, QihooAccount account);

    void removeAccount(Context context, QihooAccount account);

    boolean hasAccount(Context context, QihooAccount account);
}
