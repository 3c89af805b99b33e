package com.qihoo360.accounts.base.utils;

import android.text.TextUtils;

public final class AccountUtils {
    private AccountUtils() {
    }

    /** 0 a mobile number, 1 an email address, 2 a user name, -1 nothing. */
    public static int getAccountType(String account) {
        if (TextUtils.isEmpty(account)) {
            return -1;
        }
        // Trimmed first, yet whitespace-only input trims to "", which is no phone and has no "@",
        // so it gives 2.
        account = account.trim();
        if (PhoneChecker.check(account) == 0) {
            return 0;
        }
        return account.contains("@") ? 1 : 2;
    }
}
