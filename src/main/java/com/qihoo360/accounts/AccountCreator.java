/*
 * Parcelable factory for the account type: createFromParcel hands the parcel to the account's
 * Parcel constructor through readAccount, and newArray returns a null-filled array of the
 * requested size through newAccountArray.
 */
package com.qihoo360.accounts;

import android.os.Parcel;
import android.os.Parcelable;

final class AccountCreator implements Parcelable.Creator<QihooAccount> {
    public QihooAccount createFromParcel(Parcel parcel) {
        return readAccount(parcel);
    }

    public QihooAccount[] newArray(int size) {
        return newAccountArray(size);
    }

    public QihooAccount readAccount(Parcel parcel) {
        return new QihooAccount(parcel);
    }

    public QihooAccount[] newAccountArray(int size) {
        return new QihooAccount[size];
    }
}
