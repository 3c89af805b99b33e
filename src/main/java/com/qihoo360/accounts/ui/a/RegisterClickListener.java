package com.qihoo360.accounts.ui.a;

/** "Register": the login screen, whose first page offers registration (as "log in with another account"). */
final class RegisterClickListener extends LoginOtherClickListener {

    RegisterClickListener(SelectAccountActivity activity) {
        // Behaves exactly as "log in with another account".
        super(activity);
    }
}
