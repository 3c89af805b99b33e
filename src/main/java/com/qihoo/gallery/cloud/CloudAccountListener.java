/*
 * Receives account events from the cloud SDK; CloudLoginHelper passes it when it restores a cached
 * account. A re-login request returns null at once and queues a fresh qid login on the main
 * handler. A logout request only clears the logged-in flag and sends no broadcast.
 */
package com.qihoo.gallery.cloud;

import com.qihoo.flexcloud.module.account.login.AccountListener;
import com.qihoo.flexcloud.module.account.login.CloudAccount;
import com.qihoo.utils.Logger;

final class CloudAccountListener implements AccountListener {
    @Override
    public CloudAccount onReLoginRequested() {
        Logger.debug(CloudLoginHelper.TAG, "accountListener onReLoginRequested ");
        CloudLoginHelper.mainHandler.post(new ReLoginTask(this));
        return null;
    }

    @Override
    public void onLogoutRequested() {
        Logger.debug(CloudLoginHelper.TAG, "accountListener onLogoutRequested ");
        CloudLoginHelper.loggedIn = false;
    }

    @Override
    public void onOutOfServer() {
        Logger.debug(CloudLoginHelper.TAG, "accountListener onOutOfServer ");
    }
}
