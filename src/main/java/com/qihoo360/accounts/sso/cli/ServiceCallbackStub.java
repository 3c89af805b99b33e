/*
 * Relays the service's answer to registerCallback onto the client handler: success ends in
 * onConnected for the listener, and an error ends in onError with code 20013.
 */
package com.qihoo360.accounts.sso.cli;

import android.os.Bundle;
import android.os.RemoteException;

class ServiceCallbackStub extends BaseCallbackStub {

	final SsoClient client;

	ServiceCallbackStub(SsoClient client) {
		super();
		this.client = client;
	}

	@Override
	public void onError(int phase, int error, String data)
			throws RemoteException {
		client.clientHandler.obtainMessage(SsoClient.ClientHandler.CALLBACK_LOAD_ERROR).sendToTarget();
	}

	@Override
	public void onSuccess(Bundle data) throws RemoteException {
		client.clientHandler.obtainMessage(SsoClient.ClientHandler.CLIENT_LOAD_FINISHED).sendToTarget();
	}
}
