/*
 * Holds a ContactsCallback and two lists, and when run hands them to onResult in the order given,
 * so a result can be delivered later on another thread.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.contacts.ContactsCallback;

import java.util.ArrayList;

class ListDispatchRunnable implements Runnable {
	final ContactManager manager;
	final ContactsCallback task;
	final ArrayList items;
	final ArrayList results;

	ListDispatchRunnable(ContactManager contactManager, ContactsCallback callback, ArrayList list, ArrayList list2) {
		manager = contactManager;
		task = callback;
		items = list;
		results = list2;
	}

	@Override
	public void run() {
		task.onResult(items, results);
	}
}
