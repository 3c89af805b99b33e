package com.qihoo.flexcloud.core.manager;

import java.util.ArrayList;

/**
 * Builds and runs one AddJobTask, and always hands it back to the owner afterwards.
 */
class TaskRunnable implements Runnable {
	final DownloadManager2 owner;
	final ArrayList items;
	final boolean flag;
	final String name;
	final int index;

	TaskRunnable(DownloadManager2 downloadManager, ArrayList items, boolean flag, String name, int index) {
		owner = downloadManager;
		this.items = items;
		this.flag = flag;
		this.name = name;
		this.index = index;
	}

	@Override
	public void run() {
		DownloadManager2.AddJobTask task = null;
		try {
			task = owner.new AddJobTask(items, flag, name, index);
			task.execute();
		} finally {
			// The task is null only if constructing it threw; removeTask then has nothing to
			// release.
			if (task != null)
				owner.removeTask(task);
		}
	}
}
