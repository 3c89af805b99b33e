/*
 * Runs on a worker thread started by SsoLogin.start3. It reads all logged-in accounts from the
 * account manager, drops invalid ones with SsoClient.filterValid, and posts what remains to
 * SsoLogin's handler as message 2, which shows the account chooser on the handler's thread. In
 * debug builds it logs the accounts before and after filtering, with the q and t values masked.
 * When no account is left, nothing is posted and no chooser appears.
 */
package com.qihoo360.accounts.login;

import com.qihoo.utils.Logger;
import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.sso.cli.SsoClient;

class AccountLoadTask implements Runnable {
    final SsoLogin login;

    AccountLoadTask(SsoLogin login) {
        this.login = login;
    }

    @Override
    public void run() {
        //从AccountManager获取所有已登录账号信息
        QihooAccount[] accounts = UserLoginManager.getInstance().getAccountManager().getAccounts();

        //打印已登录账号信息
        if (Logger.isDebug()) {
            Logger.debug("SsoLoginUtil", "accounts: " + accounts);
            String info = "";
            if (accounts == null) {
                info = "没有帐号信息";
            }
            if (accounts != null) {
                info += "帐号数: " + accounts.length + "\n";
                QihooAccount[] accountList = accounts;
                int count = accounts.length;

                for (int index = 0; index < count; ++index) {
                    QihooAccount acc = accountList[index];
                    Logger.debug("SsoLoginUtil", "acc: name=" + acc.getAccount());
                    info += "name: " + acc.getAccount() + "\n";
                    info += "qid: " + acc.qid + "\n";
                    info += "q: ***\n";
                    info += "t: ***\n";
                }
            }

            Logger.debug("SsoLoginUtil", "accounts: " + info);
        }

        //开始sso的逻辑判断
        //过滤掉错误的账号信息
        if (accounts != null) {
            // Filtering is skipped for a null array, which then fails the final check, so nothing
            // is posted.
            accounts = SsoClient.filterValid(accounts);
        }

        //打印过滤后(可用)账号信息
        if (Logger.isDebug()) {
            Logger.debug("SsoLoginUtil", "filter accounts: " + accounts);
            String info = "";
            if (accounts == null) {
                info = "没有帐号信息";
            }

            if (accounts != null) {
                info += "帐号数: " + accounts.length + "\n";
                QihooAccount[] accountList = accounts;
                int count = accounts.length;

                for (int index = 0; index < count; ++index) {
                    QihooAccount acc = accountList[index];
                    Logger.debug("SsoLoginUtil", "acc: name=" + acc.getAccount());
                    info += "name: " + acc.getAccount() + "\n";
                    info += "qid: " + acc.qid + "\n";
                    info += "q: ***\n";
                    info += "t: ***\n";
                }
            }

            Logger.debug("SsoLoginUtil", "accounts: " + info);
        }

        //有可用账号信息
        if (accounts != null && accounts.length > 0) {
            // The what value 2 must match the case in SsoMessageHandler. Posting through the
            // handler moves the chooser work off this worker thread.
            login.handler.obtainMessage(2, accounts).sendToTarget();
        }
    }
}
