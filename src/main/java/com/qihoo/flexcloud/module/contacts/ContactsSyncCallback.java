package com.qihoo.flexcloud.module.contacts;

import com.qihoo.flexcloud.module.ErrorCallback;
import com.qihoo.flexcloud.module.contacts.model.AddressBookDevice;

import java.util.ArrayList;

/**
 * The backup history: versions newest first, the latest version and whether it is the current one.
 */
public interface ContactsSyncCallback extends ErrorCallback {
	/**
	 * versions is newest first; latest is the version at the index passed to loadHistory.
	 */
	void onSyncRequest(ArrayList<AddressBookDevice> versions, String latest, boolean current);
}
