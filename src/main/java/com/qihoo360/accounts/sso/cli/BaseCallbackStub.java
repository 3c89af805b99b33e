/*
 * Gives both response callbacks of the remote stub empty bodies, so a subclass overrides only the
 * ones it needs.
 */
package com.qihoo360.accounts.sso.cli;

import android.os.Bundle;
import android.os.RemoteException;

import com.qihoo360.accounts.ResponseCallback;

public class BaseCallbackStub extends ResponseCallback.ResponseStub {

    @Override
    public void onError(int phase, int error, String data)
            throws RemoteException {
    }

    @Override
    public void onSuccess(Bundle data) throws RemoteException {
    }
}
