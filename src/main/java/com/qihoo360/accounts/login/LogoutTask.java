/*
 * Runnable handed over by logout that reports the logged-out state for the current qid, then
 * clears the manager's login info.
 */
package com.qihoo360.accounts.login;

final class LogoutTask implements Runnable {
    final UserLoginManager manager;

    LogoutTask(UserLoginManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // Reads loginInfo.qid before clearing it, so the field must still be set when this runs.
        manager.onStateChanged(false, manager.loginInfo.qid);
        manager.loginInfo = null;
    }
}
