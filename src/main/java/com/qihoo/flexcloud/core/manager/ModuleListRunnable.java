/*
 * Defers a PathListCallback.onPaths call with the captured list until this Runnable runs, on
 * whatever thread runs it.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.module.PathListCallback;

import java.util.ArrayList;

class ModuleListRunnable implements Runnable {
	final ContactManager manager;
	final PathListCallback task;
	final ArrayList items;

	ModuleListRunnable(ContactManager contactManager, PathListCallback callback, ArrayList list) {
		manager = contactManager;
		task = callback;
		items = list;
	}

	@Override
	public void run() {
		task.onPaths(items);
	}
}
