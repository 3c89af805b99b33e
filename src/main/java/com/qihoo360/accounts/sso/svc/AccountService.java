package com.qihoo360.accounts.sso.svc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.qihoo360.accounts.sso.svc.clientauth.SsoServiceImpl;
import com.qihoo360.accounts.sso.svc.storage.AccountStore;

/**
 * The single sign-on service other apps bind (action com.qihoo360.accounts.action.START_SERVICE);
 * callers are checked by SsoServiceImpl.
 */
public class AccountService extends Service {
    private SsoServiceImpl binder;

    @Override
    public IBinder onBind(Intent intent) {
        // Built once and shared by every bind; it holds the application context, not this Service.
        if (binder == null) {
            binder = new SsoServiceImpl(getApplicationContext(), new AccountStore(getApplicationContext()));
        }
        return binder;
    }
}
