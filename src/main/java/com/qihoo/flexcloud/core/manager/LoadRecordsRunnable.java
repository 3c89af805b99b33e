package com.qihoo.flexcloud.core.manager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qihoo.flexcloud.core.beans.job.TransferJob;
import com.qihoo.flexcloud.core.util.MiscUtils;

import java.util.ArrayList;

/**
 * Reloads unfinished jobs from the database, then resets in-memory transfer state and announces
 * the reload.
 */
class LoadRecordsRunnable implements Runnable {
	final DownloadManager2 owner;

	LoadRecordsRunnable(DownloadManager2 downloadManager) {
		owner = downloadManager;
	}

	@Override
	public void run() {
		Cursor cursor = null;
		ArrayList tasks = new ArrayList();
		SQLiteDatabase database = owner.context.dbHelper.getWritableDb();
		try {
			// Each row's column 0 goes to handleString before the task is read.
			cursor = owner.jobDao.queryUnfinished(database);
			while (cursor.moveToNext()) {
				String s = cursor.getString(0);
				owner.handleString(s);
				tasks.add(owner.jobDao.readTask(cursor));
			}
		} finally {
			// The cursor is closed even if reading a row throws, and the in-memory reset below is
			// then skipped.
			MiscUtils.closeQuietly(cursor);
		}
		// Every job still in memory is restarted by id before the cache is cleared below.
		for (TransferJob job : owner.state.blocks)
			owner.startById(job.id);
		owner.jobDao.countPending(database);

		// Cached blocks, seen ids and tag indexes are cleared only after the database pass, so the
		// posted messages report a fresh state.
		owner.state.blocks.clear();
		owner.state.seen.clear();
		owner.state.tagIndexes.clear();
		owner.sendMessage(131072001, new Object[0]);
		owner.scheduleNotify();
		owner.sendMessage(131072018, new Object[] { tasks });

	}
}
