/*
 * Defers a ContactsSyncCallback.onSyncRequest call, passing the captured list, name and flag in
 * that order, until whichever thread runs this Runnable.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.contacts.ContactsSyncCallback;

import java.util.ArrayList;

class FlaggedListRunnable implements Runnable {
	final ContactManager manager;
	final ContactsSyncCallback task;
	final ArrayList items;
	final String name;
	final boolean flag;

	FlaggedListRunnable(ContactManager contactManager, ContactsSyncCallback callback, ArrayList list,
			String s, boolean flag1) {
		manager = contactManager;
		task = callback;
		items = list;
		name = s;
		flag = flag1;
	}

	@Override
	public void run() {
		task.onSyncRequest(items, name, flag);
	}
}
