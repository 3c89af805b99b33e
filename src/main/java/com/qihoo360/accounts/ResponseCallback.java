package com.qihoo360.accounts;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface the service uses to report the result of an account call back to the client.
 */
public interface ResponseCallback extends IInterface {
    void onSuccess(Bundle bundle) throws RemoteException;

    void onError(int i, int i2, String str) throws RemoteException;

    /**
     * Receiving side of the callback; runs in the client that passed this object to the account
     * service.
     */
    public static abstract class ResponseStub extends Binder implements ResponseCallback {
        public ResponseStub() {
            attachInterface(this, "com.qihoo360.accounts.IQihooAmResponse");
        }

        /**
         * Returns null for a null binder, the local object when in-process, otherwise a proxy.
         */
        public static com.qihoo360.accounts.ResponseCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface("com.qihoo360.accounts.IQihooAmResponse");
            return (iInterface == null || !(iInterface instanceof ResponseCallback)) ? new ResponseProxy(binder) : (ResponseCallback) iInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        	Bundle _arg0;
            switch (i) {
                case 1:
                    parcel.enforceInterface("com.qihoo360.accounts.IQihooAmResponse");
                    if (parcel.readInt() != 0) {
                        _arg0 = (Bundle) Bundle.CREATOR.createFromParcel(parcel);
                    } else {
                        _arg0 = null;
                    }
                    // No reply is written because the proxy sends these calls one-way with no
                    // reply parcel.
                    onSuccess(_arg0);
                    return true;
                case 2:
                    parcel.enforceInterface("com.qihoo360.accounts.IQihooAmResponse");
                    // Reads code, sub-code and description in the same order the proxy writes
                    // them.
                    onError(parcel.readInt(), parcel.readInt(), parcel.readString());
                    return true;
                case 1598968902:
                    // interface transaction: reply with the descriptor
                    parcel2.writeString("com.qihoo360.accounts.IQihooAmResponse");
                    return true;
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }

        /**
         * Sends callbacks to a remote client; calls return without waiting for the client to
         * handle them.
         */
        private static class ResponseProxy implements ResponseCallback {
            private IBinder binder;

            ResponseProxy(IBinder iBinder) {
                this.binder = iBinder;
            }

            public IBinder asBinder() {
                return this.binder;
            }

            public void onSuccess(Bundle bundle) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.qihoo360.accounts.IQihooAmResponse");
                    if (bundle != null) {
                        obtain.writeInt(1);
                        bundle.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    // Flag 1 makes the call one-way, so the reply parcel is null and no remote
                    // exception is read back.
                    this.binder.transact(1, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            public void onError(int code, int subCode, String desc) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.qihoo360.accounts.IQihooAmResponse");
                    obtain.writeInt(code);
                    obtain.writeInt(subCode);
                    obtain.writeString(desc);
                    this.binder.transact(2, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }
        }
    }

}
