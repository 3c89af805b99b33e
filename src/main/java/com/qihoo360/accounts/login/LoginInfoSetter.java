/*
 * Runnable that replaces the manager's in-memory login info when run. saveLoginInfo hands it to
 * ThreadUtils.runOnMainThread, so the field is written by this runnable rather than by the caller.
 */
package com.qihoo360.accounts.login;

final class LoginInfoSetter implements Runnable {
    final UserLoginInfo loginInfo;
    final UserLoginManager manager;

    LoginInfoSetter(UserLoginManager manager, UserLoginInfo loginInfo) {
        this.manager = manager;
        this.loginInfo = loginInfo;
    }

    @Override
    public void run() {
        manager.loginInfo = loginInfo;
    }
}
