/*
 * Defers ContactsCallback.onResult for a captured pair of lists until this Runnable runs; the
 * lists are passed as held.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.contacts.ContactsCallback;

import java.util.ArrayList;

class TaskListRunnable implements Runnable {
	final ContactManager manager;
	final ContactsCallback task;
	final ArrayList items;
	final ArrayList results;

	TaskListRunnable(ContactManager contactManager, ContactsCallback task, ArrayList items, ArrayList results) {
		manager = contactManager;
		this.task = task;
		this.items = items;
		this.results = results;
	}

	@Override
	public void run() {
		task.onResult(items, results);
	}
}
