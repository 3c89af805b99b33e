/*
 * Runs on the main handler when the SDK asks for a re-login, repeating the qid login with the
 * current login info.
 */
package com.qihoo.gallery.cloud;

import com.qihoo360.accounts.login.UserLoginManager;

class ReLoginTask implements Runnable {
    final CloudAccountListener cloudListener;

    ReLoginTask(CloudAccountListener cloudListener) {
        this.cloudListener = cloudListener;
    }

    @Override
    public void run() {
        CloudLoginHelper.loginByQid(UserLoginManager.getInstance().getLoginInfo());
    }
}
