/*
 * Defines a Binder IPC contract for account operations plus both ends of its transport.
 * AccountManagerStub is the service-side base that decodes transactions numbered 1 to 8 and
 * dispatches them to the abstract methods a subclass implements. AccountManagerProxy encodes each
 * client call into a Parcel and sends it under the matching number. asInterface picks the local
 * stub or a proxy, so callers use one interface either way. For each code the proxy's write order
 * and the stub's read order must match exactly, including the leading int 1 or 0 that marks
 * whether a nullable object follows.
 */
package com.qihoo360.accounts;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AccountManagerRemote extends IInterface {
    /**
     * Transaction code 1: sends the package name and callback, and the reply carries only an
     * exception status.
     */
    void registerCallback(String callbackPkgName, ResponseCallback cb) throws RemoteException;

    /**
     * Transaction code 2; the returned array can be null, because it travels as a typed array
     * whose length -1 means null.
     */
    QihooAccount[] getAccounts(String ak, ResponseCallback cb) throws RemoteException;
	/**
	 * Transaction code 3; extras may be null and is sent behind a presence flag.
	 */
	void addAccount(Bundle extras, String packageName, ResponseCallback cb) throws RemoteException;
	
	/**
	 * Transaction code 6; nothing but an exception status comes back.
	 */
	void saveAccount(QihooAccount acc, String packageName, ResponseCallback cb)
            throws RemoteException;
	/**
	 * Transaction code 5; the boolean result crosses as int 1 or 0.
	 */
	boolean unbindAccount(QihooAccount acc, String ak, ResponseCallback cb)
            throws RemoteException;
	/**
	 * Transaction code 4, laid out like unbindAccount, including the int-encoded boolean result.
	 */
	boolean validateAccount(QihooAccount acc, String callbackPkgName, ResponseCallback cb) throws RemoteException;

	/**
	 * Transaction code 7; the proxy calls the second parameter name, but only its position in the
	 * parcel matters, and the returned string may be null.
	 */
	String getToken(QihooAccount account, String type, String packageName,
            ResponseCallback cb) throws RemoteException;
	/**
	 * Transaction code 8; key, value and packageName are written and read in that order.
	 */
	void setAccountData(QihooAccount account, String key, String value, String packageName,
            ResponseCallback cb) throws RemoteException;

    /**
     * Service-side base class: a subclass supplies the eight account methods, and this class turns
     * raw transactions into calls on them. The constructor attaches the object under the
     * descriptor string, so queryLocalInterface on this binder returns the stub itself within the
     * same process.
     */
    public static abstract class AccountManagerStub extends Binder implements
            AccountManagerRemote {
        public AccountManagerStub() {
            attachInterface(this, "com.qihoo360.accounts.IQihooAccountManager");
        }

        /**
         * Returns null for a null binder. If the binder's local interface is an
         * AccountManagerRemote, it returns that object so calls run directly with no marshalling.
         * Otherwise it wraps the binder in a proxy that marshals every call.
         */
        public static AccountManagerRemote asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder
                    .queryLocalInterface("com.qihoo360.accounts.IQihooAccountManager");
            return (iInterface == null || !(iInterface instanceof AccountManagerRemote)) ? new AccountManagerProxy(
                    binder) : (AccountManagerRemote) iInterface;
        }

        /**
         * The stub is itself the binder, so passing it across processes hands out this object.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case first checks the interface token the proxy wrote, then reads the arguments in
         * the proxy's order and calls the abstract method. It then writes a no-exception header
         * followed by any result. Returning true marks the transaction handled, and a mismatched
         * token makes enforceInterface throw SecurityException before any method runs.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Holds the boolean result shared by cases 4 and 5.
            boolean validateAccount;
            switch (code) {
                case 1:
                    data.enforceInterface("com.qihoo360.accounts.IQihooAccountManager");
                    // Java evaluates arguments left to right, so the string is read before the
                    // binder, matching the proxy's write order; a null binder becomes a null
                    // callback.
                    registerCallback(data.readString(), ResponseCallback.ResponseStub
                            .asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 2:
                    QihooAccount[] accounts;
                    data.enforceInterface("com.qihoo360.accounts.IQihooAccountManager");
                    accounts = getAccounts(data.readString(), ResponseCallback.ResponseStub
                            .asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    // The flag marks the elements as return values, and a null array is written as
                    // length -1.
                    reply.writeTypedArray(accounts, QihooAccount.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case 3:
                	Bundle _arg0;
                    data.enforceInterface("com.qihoo360.accounts.IQihooAccountManager");
                    // The int is the presence flag: 0 means the proxy sent null and no Bundle data
                    // follows, while any other value means a parcelled Bundle comes next.
                    if (data.readInt() != 0) {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    addAccount( _arg0, data.readString(), ResponseCallback.ResponseStub
                            .asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 4:
                	// Declared in the switch block, so cases 5 to 8 reuse it; each case assigns it
                	// before use.
                	QihooAccount _arg;
                    data.enforceInterface("com.qihoo360.accounts.IQihooAccountManager");
                    if (data.readInt() != 0) {
                        _arg = QihooAccount.CREATOR.createFromParcel(data);
                    } else {
                        _arg = null;
                    }
                    // For code 4 the order is account, then the package-name string, then the
                    // callback binder.
                    validateAccount = validateAccount(_arg, data.readString(), ResponseCallback.ResponseStub
                            .asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    // Booleans cross as int 1 or 0, and the proxy treats any nonzero value as
                    // true.
                    reply.writeInt(validateAccount ? 1 : 0);
                    return true;
                case 5:
                    data.enforceInterface("com.qihoo360.accounts.IQihooAccountManager");
                    if (data.readInt() != 0) {
                        _arg = QihooAccount.CREATOR.createFromParcel(data);
                    } else {
                        _arg = null;
                    }
                    // Same layout as code 4, but the string is the ak argument and the call goes
                    // to unbindAccount.
                    validateAccount = unbindAccount(_arg, data.readString(), ResponseCallback.ResponseStub
                            .asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(validateAccount ? 1 : 0);
                    return true;
                case 6:
                    data.enforceInterface("com.qihoo360.accounts.IQihooAccountManager");
                    if (data.readInt() != 0) {
                        _arg = QihooAccount.CREATOR.createFromParcel(data);
                    } else {
                        _arg = null;
                    }
                    saveAccount(_arg, data.readString(), ResponseCallback.ResponseStub
                            .asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 7:
                    data.enforceInterface("com.qihoo360.accounts.IQihooAccountManager");
                    if (data.readInt() != 0) {
                        _arg = QihooAccount.CREATOR.createFromParcel(data);
                    } else {
                        _arg = null;
                    }
                    // The two strings are read in argument order, type first and then package
                    // name, matching the proxy's writes of name then packageName. Swapping them on
                    // either side would silently exchange the values.
                    String _result = getToken(_arg, data.readString(), data.readString(), ResponseCallback.ResponseStub
                            .asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    // A null token is written as a null string, which the proxy reads back as
                    // null.
                    reply.writeString(_result);
                    return true;
                case 8:
                	data.enforceInterface("com.qihoo360.accounts.IQihooAccountManager");
                    if (data.readInt() != 0) {
                        _arg = QihooAccount.CREATOR.createFromParcel(data);
                    } else {
                        _arg = null;
                    }
                    // Three strings are read left to right as key, value and packageName.
                    setAccountData(_arg, data.readString(), data.readString(), data.readString(), ResponseCallback.ResponseStub
                            .asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    // interface transaction: reply with the descriptor
                    reply.writeString("com.qihoo360.accounts.IQihooAccountManager");
                    return true;
                default:
                    // Other codes, including system ones, go to Binder.onTransact, which returns
                    // false for codes it does not handle.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side implementation that forwards every call to the remote binder. Each method
         * obtains a data parcel and a reply parcel, then writes the interface token and the
         * arguments. It transacts synchronously with flags 0, so the thread blocks until the stub
         * returns, and rethrows through readException any exception the service wrote. Both
         * parcels are recycled in finally, even when the call throws.
         */
        private static class AccountManagerProxy implements AccountManagerRemote {
            /**
             * The remote binder; asBinder returns it, so passing this proxy onward hands out the
             * original binder rather than the proxy.
             */
            private IBinder binder;

            AccountManagerProxy(IBinder iBinder) {
                this.binder = iBinder;
            }

            public IBinder asBinder() {
                return this.binder;
            }

            public void registerCallback(String callbackPkgName, ResponseCallback cb) throws RemoteException {
                // Stays null when cb is null, and a null strong binder reaches the stub as a null
                // callback.
                IBinder iBinder = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo360.accounts.IQihooAccountManager");
                    data.writeString(callbackPkgName);
                    if (cb != null) {
                        iBinder = cb.asBinder();
                    }
                    data.writeStrongBinder(iBinder);
                    // Code 1 must match case 1 of onTransact.
                    this.binder.transact(1, data, reply, 0);
                    // Must run before any result is read: it consumes the no-exception header and
                    // rethrows an exception the service reported.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public QihooAccount[] getAccounts(String ak, ResponseCallback cb) throws RemoteException {
                IBinder iBinder = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo360.accounts.IQihooAccountManager");
                    data.writeString(ak);
                    if (cb != null) {
                        iBinder = cb.asBinder();
                    }
                    data.writeStrongBinder(iBinder);
                    this.binder.transact(2, data, reply, 0);
                    reply.readException();
                    // Reads the length, then each element through the account CREATOR; a length of
                    // -1 yields null.
                    return reply
                            .createTypedArray(QihooAccount.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            public void addAccount(Bundle extras, String packageName, ResponseCallback cb) throws RemoteException {
            	IBinder iBinder = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo360.accounts.IQihooAccountManager");
                    // Writes 1 followed by the Bundle, or 0 alone for null, as case 3 expects.
                    if (extras != null) {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(packageName);
                    if (cb != null) {
                        iBinder = cb.asBinder();
                    }
                    data.writeStrongBinder(iBinder);
                    this.binder.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            public boolean validateAccount(QihooAccount acc, String callbackPkgName,
                    ResponseCallback cb) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo360.accounts.IQihooAccountManager");
                    if (acc != null) {
                        data.writeInt(1);
                        acc.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(callbackPkgName);
                    // Applies the same null-to-null binder rule as registerCallback, written
                    // inline.
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    this.binder.transact(4, data, reply, 0);
                    reply.readException();
                    // Any nonzero int counts as true.
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean unbindAccount(QihooAccount acc, String ak, ResponseCallback cb)
                    throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo360.accounts.IQihooAccountManager");
                    if (acc != null) {
                        data.writeInt(1);
                        acc.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(ak);
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    // Code 5 selects unbindAccount in the stub.
                    this.binder.transact(5, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void saveAccount(QihooAccount acc, String packageName, ResponseCallback cb)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo360.accounts.IQihooAccountManager");
                    if (acc != null) {
                        data.writeInt(1);
                        acc.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(packageName);
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    // Code 6 selects saveAccount, and no result follows the exception header.
                    this.binder.transact(6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            public String getToken(QihooAccount account, String name, String packageName, ResponseCallback cb
                     ) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo360.accounts.IQihooAccountManager");
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The name argument fills the slot that the stub passes to getToken as type.
                    data.writeString(name);
                    data.writeString(packageName);
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    this.binder.transact(7, data, reply, 0);
                    reply.readException();
                    // The returned token may be null.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            public void setAccountData(QihooAccount account, String key, String value, String packageName, ResponseCallback cb
                    ) throws RemoteException {
               
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo360.accounts.IQihooAccountManager");
                    if (account != null) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(key);
                    data.writeString(value);
                    data.writeString(packageName);
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    // Code 8; the stub reads the account flag, the three strings and the callback
                    // in this same order.
                    this.binder.transact(8, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

}
