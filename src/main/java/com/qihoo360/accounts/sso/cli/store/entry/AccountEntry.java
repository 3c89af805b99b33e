package com.qihoo360.accounts.sso.cli.store.entry;

import android.content.ComponentName;

/** A service component with what is known about it. */
public class AccountEntry<T> {
    public final ComponentName component;
    public final T info;

    public AccountEntry(ComponentName component, T info) {
        this.component = component;
        // The fields are final, though info itself may still be mutable.
        this.info = info;
    }
}
