package com.qihoo.flexcloud.module.contacts;

import com.qihoo.flexcloud.module.ErrorCallback;

import java.util.ArrayList;

/**
 * A list of contacts with their groups (a snapshot, the device list, unsynced changes).
 */
public interface ContactsCallback extends ErrorCallback {
	/**
	 * Contacts and their groups arrive together in one call.
	 */
	void onResult(ArrayList<ContactCard> contacts, ArrayList<ContactGroup> groups);
}
