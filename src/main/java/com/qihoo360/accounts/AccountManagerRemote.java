package com.qihoo360.accounts;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract for an account service; the proxy writes each call's arguments in the exact
 * order the stub reads them, so any change to parameter order or types must be made on both sides
 * at once.
 */
public interface AccountManagerRemote extends IInterface {
    void registerCallback(String callbackPkgName, ResponseCallback cb) throws RemoteException;

    QihooAccount[] getAccounts(String ak, ResponseCallback cb) throws RemoteException;
	void addAccount(Bundle extras, String packageName, ResponseCallback cb) throws RemoteException;
	
	void saveAccount(QihooAccount acc, String packageName, ResponseCallback cb)
            throws RemoteException;
	boolean unbindAccount(QihooAccount acc, String ak, ResponseCallback cb)
            throws RemoteException;
	boolean validateAccount(QihooAccount acc, String callbackPkgName, ResponseCallback cb) throws RemoteException;

	String getToken(QihooAccount account, String type, String packageName,
            ResponseCallback cb) throws RemoteException;
	void setAccountData(QihooAccount account, String key, String value, String packageName,
            ResponseCallback cb) throws RemoteException;

    /**
     * Server side; a subclass implements the eight methods and this class unpacks incoming
     * transactions into calls on them.
     */
    public static abstract class AccountManagerStub extends Binder implements
            AccountManagerRemote {
        public AccountManagerStub() {
            // Registers this object under the descriptor so asInterface in the same process
            // returns it directly instead of wrapping it in a proxy.
            attachInterface(this, "com.qihoo360.accounts.IQihooAccountManager");
        }

        /**
         * Returns null for a null binder, the local object when the binder lives in this process
         * and implements the interface, otherwise a proxy that marshals calls.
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

        public IBinder asBinder() {
            return this;
        }

        /**
         * Transaction codes 1 to 8 must match the codes the proxy passes to transact; unknown
         * codes fall through to Binder's default handling.
         */
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2)
                throws RemoteException {
            boolean validateAccount;
            switch (i) {
                case 1:
                    // Rejects a parcel whose interface token differs from the descriptor, so a
                    // caller of another interface cannot reach these methods.
                    parcel.enforceInterface("com.qihoo360.accounts.IQihooAccountManager");
                    registerCallback(parcel.readString(), ResponseCallback.ResponseStub
                            .asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    return true;
                case 2:
                    QihooAccount[] accounts;
                    parcel.enforceInterface("com.qihoo360.accounts.IQihooAccountManager");
                    accounts = getAccounts(parcel.readString(), ResponseCallback.ResponseStub
                            .asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    // Typed array writing handles a null array by writing a length of -1, which
                    // createTypedArray on the proxy turns back into null.
                    parcel2.writeTypedArray(accounts, QihooAccount.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case 3:
                	Bundle _arg0;
                    parcel.enforceInterface("com.qihoo360.accounts.IQihooAccountManager");
                    // A leading int flags whether a Bundle follows; 0 means the caller passed null
                    // and nothing more is read for this argument.
                    if (parcel.readInt() != 0) {
                        _arg0 = (Bundle) Bundle.CREATOR.createFromParcel(parcel);
                    } else {
                        _arg0 = null;
                    }
                    addAccount( _arg0, parcel.readString(), ResponseCallback.ResponseStub
                            .asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    return true;
                case 4:
                	QihooAccount _arg;
                    parcel.enforceInterface("com.qihoo360.accounts.IQihooAccountManager");
                    // Same presence flag as for the Bundle: nonzero means a serialized account
                    // follows.
                    if (parcel.readInt() != 0) {
                        _arg = (QihooAccount) QihooAccount.CREATOR.createFromParcel(parcel);
                    } else {
                        _arg = null;
                    }
                    validateAccount = validateAccount(_arg, parcel.readString(), ResponseCallback.ResponseStub
                            .asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    // Booleans travel as an int, 1 for true and 0 for false; the proxy treats any
                    // nonzero value as true.
                    parcel2.writeInt(validateAccount ? 1 : 0);
                    return true;
                case 5:
                    parcel.enforceInterface("com.qihoo360.accounts.IQihooAccountManager");
                    if (parcel.readInt() != 0) {
                        _arg = (QihooAccount) QihooAccount.CREATOR.createFromParcel(parcel);
                    } else {
                        _arg = null;
                    }
                    validateAccount = unbindAccount(_arg, parcel.readString(), ResponseCallback.ResponseStub
                            .asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    parcel2.writeInt(validateAccount ? 1 : 0);
                    return true;
                case 6:
                    parcel.enforceInterface("com.qihoo360.accounts.IQihooAccountManager");
                    if (parcel.readInt() != 0) {
                        _arg = (QihooAccount) QihooAccount.CREATOR.createFromParcel(parcel);
                    } else {
                        _arg = null;
                    }
                    saveAccount(_arg, parcel.readString(), ResponseCallback.ResponseStub
                            .asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    return true;
                case 7:
                    parcel.enforceInterface("com.qihoo360.accounts.IQihooAccountManager");
                    if (parcel.readInt() != 0) {
                        _arg = (QihooAccount) QihooAccount.CREATOR.createFromParcel(parcel);
                    } else {
                        _arg = null;
                    }
                    // The two strings are read in the order type, then package name, matching the
                    // proxy's write order.
                    String _result = getToken(_arg, parcel.readString(), parcel.readString(), ResponseCallback.ResponseStub
                            .asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    parcel2.writeString(_result);
                    return true;
                case 8:
                	parcel.enforceInterface("com.qihoo360.accounts.IQihooAccountManager");
                    if (parcel.readInt() != 0) {
                        _arg = (QihooAccount) QihooAccount.CREATOR.createFromParcel(parcel);
                    } else {
                        _arg = null;
                    }
                    // Reads key, value, then package name; swapping any of these reads would
                    // silently mix the fields up.
                    setAccountData(_arg, parcel.readString(), parcel.readString(), parcel.readString(), ResponseCallback.ResponseStub
                            .asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    return true;
                case 1598968902:
                    // interface transaction: reply with the descriptor
                    parcel2.writeString("com.qihoo360.accounts.IQihooAccountManager");
                    return true;
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }

        /**
         * Client side for a binder in another process; each method blocks until the reply arrives
         * because transact is called with flags 0.
         */
        private static class AccountManagerProxy implements AccountManagerRemote {
            private IBinder binder;

            AccountManagerProxy(IBinder iBinder) {
                this.binder = iBinder;
            }

            public IBinder asBinder() {
                return this.binder;
            }

            public void registerCallback(String callbackPkgName, ResponseCallback cb) throws RemoteException {
                IBinder iBinder = null;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.qihoo360.accounts.IQihooAccountManager");
                    obtain.writeString(callbackPkgName);
                    if (cb != null) {
                        iBinder = cb.asBinder();
                    }
                    obtain.writeStrongBinder(iBinder);
                    // readException must run before any reply data is read, since it consumes the
                    // exception header and rethrows a remote failure here.
                    this.binder.transact(1, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public QihooAccount[] getAccounts(String ak, ResponseCallback cb) throws RemoteException {
                IBinder iBinder = null;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    QihooAccount[] qihooAccountArr;
                    obtain.writeInterfaceToken("com.qihoo360.accounts.IQihooAccountManager");
                    obtain.writeString(ak);
                    if (cb != null) {
                        iBinder = cb.asBinder();
                    }
                    obtain.writeStrongBinder(iBinder);
                    this.binder.transact(2, obtain, obtain2, 0);
                    obtain2.readException();
                    // Yields null if the service returned a null array.
                    qihooAccountArr = (QihooAccount[]) obtain2
                            .createTypedArray(QihooAccount.CREATOR);
                    return qihooAccountArr;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
            public void addAccount(Bundle extras, String packageName, ResponseCallback cb) throws RemoteException {
            	IBinder iBinder = null;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.qihoo360.accounts.IQihooAccountManager");
                    if (extras != null) {
                        obtain.writeInt(1);
                        extras.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    obtain.writeString(packageName);
                    if (cb != null) {
                        iBinder = cb.asBinder();
                    }
                    obtain.writeStrongBinder(iBinder);
                    this.binder.transact(3, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
            public boolean validateAccount(QihooAccount acc, String callbackPkgName,
                    ResponseCallback cb) throws RemoteException {
                boolean z = false;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.qihoo360.accounts.IQihooAccountManager");
                    if (acc != null) {
                        obtain.writeInt(1);
                        acc.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    obtain.writeString(callbackPkgName);
                    // A null callback is sent as a null binder, which the stub's asInterface turns
                    // back into null.
                    obtain.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    this.binder.transact(4, obtain, obtain2, 0);
                    obtain2.readException();
                    if (obtain2.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public boolean unbindAccount(QihooAccount acc, String ak, ResponseCallback cb)
                    throws RemoteException {
                boolean z = false;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.qihoo360.accounts.IQihooAccountManager");
                    if (acc != null) {
                        obtain.writeInt(1);
                        acc.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    obtain.writeString(ak);
                    obtain.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    this.binder.transact(5, obtain, obtain2, 0);
                    obtain2.readException();
                    if (obtain2.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public void saveAccount(QihooAccount acc, String packageName, ResponseCallback cb)
                    throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.qihoo360.accounts.IQihooAccountManager");
                    if (acc != null) {
                        obtain.writeInt(1);
                        acc.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    obtain.writeString(packageName);
                    obtain.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    this.binder.transact(6, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
            
            /**
             * The second parameter is sent as the string the stub passes as the token type.
             */
            public String getToken(QihooAccount account, String name, String packageName, ResponseCallback cb
                     ) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.qihoo360.accounts.IQihooAccountManager");
                    if (account != null) {
                        obtain.writeInt(1);
                        account.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    obtain.writeString(name);
                    obtain.writeString(packageName);
                    obtain.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    this.binder.transact(7, obtain, obtain2, 0);
                    obtain2.readException();
                    return obtain2.readString();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
            public void setAccountData(QihooAccount account, String key, String value, String packageName, ResponseCallback cb
                    ) throws RemoteException {
               
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.qihoo360.accounts.IQihooAccountManager");
                    if (account != null) {
                        obtain.writeInt(1);
                        account.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    obtain.writeString(key);
                    obtain.writeString(value);
                    obtain.writeString(packageName);
                    obtain.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    this.binder.transact(8, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }

}
