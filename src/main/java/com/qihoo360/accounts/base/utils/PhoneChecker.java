package com.qihoo360.accounts.base.utils;

import android.text.TextUtils;

public final class PhoneChecker {
    private PhoneChecker() {
    }

    /** 0 = an 11-digit mobile number starting with 1; 1 = empty; 2 = anything else. */
    public static int check(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return 1;
        }
        // Trimmed first: " 12345678901 " gives 0, while "+8612345678901" gives 2.
        return phone.trim().matches("1[0-9]{10}") ? 0 : 2;
    }
}
