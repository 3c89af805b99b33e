/*
 * Binder contract for reporting the outcome of an account call back to its caller: onSuccess
 * carries an optional Bundle, and onError carries two int codes plus a description. ResponseStub
 * is the receiving base class that decodes codes 1 and 2 into these methods. ResponseProxy sends
 * them as one-way transactions, so the sender neither waits nor learns of failures inside the
 * receiver. A ResponseStub subclass is passed as the cb argument of AccountManagerRemote calls,
 * where its asBinder result is written into the parcel.
 */
package com.qihoo360.accounts;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ResponseCallback extends IInterface {
    void onSuccess(Bundle bundle) throws RemoteException;

    void onError(int code, int subCode, String desc) throws RemoteException;

    /**
     * The constructor attaches this object under its descriptor, so a same-process asInterface
     * returns it directly.
     */
    public static abstract class ResponseStub extends Binder implements ResponseCallback {
        public ResponseStub() {
            attachInterface(this, "com.qihoo360.accounts.IQihooAmResponse");
        }

        /**
         * A null binder gives null, a local ResponseCallback is returned as is, and anything else
         * is wrapped in a ResponseProxy.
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

        /**
         * No case writes to reply, because the proxy sends both calls one-way and never reads a
         * reply.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        	Bundle _arg0;
            switch (code) {
                case 1:
                    data.enforceInterface("com.qihoo360.accounts.IQihooAmResponse");
                    // Presence flag: 0 means onSuccess was sent a null Bundle.
                    if (data.readInt() != 0) {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    onSuccess(_arg0);
                    return true;
                case 2:
                    data.enforceInterface("com.qihoo360.accounts.IQihooAmResponse");
                    // Reads code, subCode and desc in the order onError writes them, since
                    // arguments are evaluated left to right.
                    onError(data.readInt(), data.readInt(), data.readString());
                    return true;
                case INTERFACE_TRANSACTION:
                    // interface transaction: reply with the descriptor
                    reply.writeString("com.qihoo360.accounts.IQihooAmResponse");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class ResponseProxy implements ResponseCallback {
            private IBinder binder;

            ResponseProxy(IBinder iBinder) {
                this.binder = iBinder;
            }

            public IBinder asBinder() {
                return this.binder;
            }

            public void onSuccess(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo360.accounts.IQihooAmResponse");
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // FLAG_ONEWAY makes the call one-way, so the reply parcel is null and no remote
                    // exception is read back.
                    this.binder.transact(1, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Writes its arguments in the order case 2 reads them.
             */
            public void onError(int code, int subCode, String desc) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo360.accounts.IQihooAmResponse");
                    data.writeInt(code);
                    data.writeInt(subCode);
                    data.writeString(desc);
                    // Code 2 reaches onError in the stub and, like onSuccess, is sent one-way.
                    this.binder.transact(2, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

}
