/*
 * Answers named requests, dispatched by invoke, that load transfer jobs from the database or
 * delete jobs in error states. Each load checks isReady, queries TransferDao2 with the caller's
 * int array, turns each row into a TransferJob with readJob, and posts a Runnable that hands the
 * lists to the listener, or one that reports error 1102 when not ready. readJob prefers live
 * progress from the in-memory state of the uploader and downloader fields. Deletes collect row
 * ids, pass them to those workers and remove matching rows inside a database transaction.
 */
package com.qihoo.flexcloud.core.manager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qihoo.flexcloud.core.beans.transfer.UploadJobInfo;
import com.qihoo.flexcloud.core.db.TransferDao;
import com.qihoo.flexcloud.core.db.TransferDao2;
import com.qihoo.flexcloud.core.db.TransferDao3;
import com.qihoo.flexcloud.core.manager.task.NamedThreadFactory;
import com.qihoo.flexcloud.core.manager.util.ManagedInvoker;
import com.qihoo.flexcloud.core.util.MiscUtils;
import com.qihoo.flexcloud.module.transfer.TransferJob;
import com.qihoo.flexcloud.module.transfer.TransferJobGroupListener;
import com.qihoo.flexcloud.module.transfer.TransferJobListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executors;

public class TransferManager2 extends ManagedInvoker {

	/**
	 * Held by reference, so once FlexCloudCore.onFinish nulls its dbHelper every later request
	 * fails or returns early.
	 */
	private FlexCloudCore core;

	private String threadName;
	private DownloadManager2 uploader;
	private UploadWorker downloader;

	/**
	 * Names the thread pool after the creation time formatted by MiscUtils.secondFormat and
	 * registers it with the inherited executor; shutdown unregisters by this same name.
	 */
	public TransferManager2(FlexCloudCore core, UploadWorker downloader, DownloadManager2 uploader) {
		super(core);

		this.core = core;

		this.downloader = downloader;
		this.uploader = uploader;

		this.threadName = "transfer-" + MiscUtils.secondFormat.format(new Date());

		this.executor.register(threadName, Executors.newCachedThreadPool(new NamedThreadFactory(threadName)));
	}

	/**
	 * Both core and its dbHelper must be present; readJob also checks this before reading worker
	 * state.
	 */
	private boolean isReady() {
		return this.core != null && this.core.dbHelper != null;
	}

	/**
	 * Load requests expect args[0] to be the listener and args[1] the int array passed to the
	 * queries; delete requests expect the int array as args[0]. An unknown name does nothing, and
	 * wrong argument types fail at the cast.
	 */
	@Override
	protected void invoke(Invocation i, String name, Object... args) {

		// upload
		if ("load_upload_jobs_by_type".equals(name)) {
			loadUploadJobs((TransferJobGroupListener)args[0], (int[])args[1]);
		} else if ("load_upload_waiting_and_running_jobs_by_type".equals(name)) {
			loadUploadActiveJobs((TransferJobListener)args[0], (int[])args[1]);
		} else if ("load_upload_error_jobs_by_type".equals(name)) {
			loadUploadErrorJobs((TransferJobListener)args[0], (int[])args[1]);
		} else if ("load_upload_finished_jobs_by_type".equals(name)) {
			loadUploadFinishedJobs((TransferJobListener)args[0], (int[])args[1]);
		} else if ("load_upload_queue_jobs_by_type".equals(name)) {
			loadUploadQueueJobs((TransferJobListener)args[0], (int[])args[1]);
		}

		// download
		else if ("load_download_jobs_by_type".equals(name)) {
			loadDownloadJobs((TransferJobGroupListener)args[0], (int[])args[1]);
		} else if ("load_download_waiting_and_running_jobs_by_type".equals(name)) {
			loadDownloadActiveJobs((TransferJobListener)args[0], (int[])args[1]);
		} else if ("load_download_error_jobs_by_type".equals(name)) {
			loadDownloadErrorJobs((TransferJobListener)args[0], (int[])args[1]);
		} else if ("load_download_finished_jobs_by_type".equals(name)) {
			loadDownloadFinishedJobs((TransferJobListener)args[0], (int[])args[1]);
		} else if ("load_download_queue_jobs_by_type".equals(name)) {
			loadDownloadQueueJobs((TransferJobListener)args[0], (int[])args[1]);
		}

		// delete error jobs
		else if ("del_error_jobs_by_type".equals(name)) {
			deleteErrorJobs((int[])args[0]);
		} else if ("del_error_upload_jobs_by_type".equals(name)) {
			deleteErrorUploadJobs((int[])args[0]);
		} else if ("del_error_download_jobs_by_type".equals(name)) {
			deleteErrorDownloadJobs((int[])args[0]);
		}
	}

	/**
	 * Runs three queries on one readable database, for active, error and finished uploads, reads
	 * each cursor into its own list and posts one UploadJobsLoadedTask with the lists in that
	 * order. The cursors start as null so the finally closes whichever were opened; if a query
	 * throws, nothing is posted to the listener.
	 */
	private void loadUploadJobs(TransferJobGroupListener cb, int[] st) {

		if (!isReady()) {
			post(new UploadJobsFailedTask(this, cb));
			return;
		}

		Cursor waitingAndRunningJobsCursor = null;
		Cursor errorJobsCursor = null;
		Cursor finishedJobsCursor = null;

		try {

			SQLiteDatabase db = this.core.dbHelper.getReadableDb();

			waitingAndRunningJobsCursor = TransferDao2.queryUploadTasks(db, st);
			errorJobsCursor = TransferDao2.queryUploadsByStatus4444(db, st);
			finishedJobsCursor = TransferDao2.queryUploadsCompleted(db, st);

			// The cursor count only presizes each list; ArrayList grows past any capacity, so the
			// contents depend on the loops alone.
			ArrayList<TransferJob> waitingAndRunningJobs = new ArrayList<TransferJob>(waitingAndRunningJobsCursor.getCount());
			// moveToNext starts before the first row, so each row is visited once; rows readJob
			// rejects are skipped, and an empty result still delivers an empty list.
			while (waitingAndRunningJobsCursor.moveToNext()) {
				TransferJob job = readJob(waitingAndRunningJobsCursor);
				if (job != null) {
					waitingAndRunningJobs.add(job);
				}
			}

			ArrayList<TransferJob> orrorJobs = new ArrayList<TransferJob>(waitingAndRunningJobsCursor.getCount());
			while (errorJobsCursor.moveToNext()) {
				TransferJob job = readJob(errorJobsCursor);
				if (job != null) {
					orrorJobs.add(job);
				}
			}

			ArrayList<TransferJob> finishedJobs = new ArrayList<TransferJob>(waitingAndRunningJobsCursor.getCount());
			while (finishedJobsCursor.moveToNext()) {
				TransferJob job = readJob(finishedJobsCursor);
				if (job != null) {
					finishedJobs.add(job);
				}
			}

			// Posted before the finally closes the cursors; the jobs hold values already read out,
			// so closing does not change what the listener gets.
			post(new UploadJobsLoadedTask(this, cb, waitingAndRunningJobs, orrorJobs, finishedJobs));

		} finally {
			MiscUtils.closeQuietly(waitingAndRunningJobsCursor);
			MiscUtils.closeQuietly(errorJobsCursor);
			MiscUtils.closeQuietly(finishedJobsCursor);
		}
	}

	/**
	 * Single-list form of the above over queryUploadTasks, delivered in a ListDeliverTask; not
	 * ready posts DownloadActiveJobsFailedTask.
	 */
	private void loadUploadActiveJobs(TransferJobListener cb, int[] st) {

		if (!isReady()) {
			post(new DownloadActiveJobsFailedTask(this, cb));
			return;
		}

		Cursor waitingAndRunningJobsCursor = null;

		try {

			SQLiteDatabase db = this.core.dbHelper.getReadableDb();

			waitingAndRunningJobsCursor = TransferDao2.queryUploadTasks(db, st);

			ArrayList<TransferJob> jobs = new ArrayList<TransferJob>(waitingAndRunningJobsCursor.getCount());
			while (waitingAndRunningJobsCursor.moveToNext()) {
				TransferJob job = readJob(waitingAndRunningJobsCursor);
				if (job != null) {
					jobs.add(job);
				}
			}

			post(new ListDeliverTask(this, cb, jobs));

		} finally {
			MiscUtils.closeQuietly(waitingAndRunningJobsCursor);
		}
	}

	/**
	 * Loads upload rows from queryUploadsByStatus4444; not ready posts ErrorDeliverTask instead.
	 */
	private void loadUploadErrorJobs(TransferJobListener cb, int[] st) {

		if (!isReady()) {
			post(new ErrorDeliverTask(this, cb));
			return;
		}

		Cursor cursor = null;

		try {

			SQLiteDatabase db = this.core.dbHelper.getReadableDb();

			cursor = TransferDao2.queryUploadsByStatus4444(db, st);

			ArrayList<TransferJob> jobs = new ArrayList<TransferJob>(cursor.getCount());
			while (cursor.moveToNext()) {
				TransferJob job = readJob(cursor);
				if (job != null) {
					jobs.add(job);
				}
			}

			post(new ListDeliverTask(this, cb, jobs));

		} finally {
			MiscUtils.closeQuietly(cursor);
		}
	}

	/**
	 * Loads upload rows from queryUploadsCompleted, delivered in a ListDeliverTask.
	 */
	private void loadUploadFinishedJobs(TransferJobListener cb, int[] st) {

		if (!isReady()) {
			post(new ErrorDeliverTask(this, cb));
			return;
		}

		Cursor cursor = null;

		try {

			SQLiteDatabase db = this.core.dbHelper.getReadableDb();

			cursor = TransferDao2.queryUploadsCompleted(db, st);

			ArrayList<TransferJob> jobs = new ArrayList<TransferJob>(cursor.getCount());
			while (cursor.moveToNext()) {
				TransferJob job = readJob(cursor);
				if (job != null) {
					jobs.add(job);
				}
			}

			post(new ListDeliverTask(this, cb, jobs));

		} finally {
			MiscUtils.closeQuietly(cursor);
		}
	}

	/**
	 * Loads rows from queryUploadsCompletedLimited and delivers them through
	 * DownloadErrorJobsTask, which calls onJobs.
	 */
	private void loadUploadQueueJobs(TransferJobListener cb, int[] st) {

		if (!isReady()) {
			post(new ErrorDeliverTask(this, cb));
			return;
		}

		Cursor cursor = null;

		try {

			SQLiteDatabase db = this.core.dbHelper.getReadableDb();

			cursor = TransferDao2.queryUploadsCompletedLimited(db, st);

			ArrayList<TransferJob> jobs = new ArrayList<TransferJob>(cursor.getCount());
			while (cursor.moveToNext()) {
				TransferJob job = readJob(cursor);
				if (job != null) {
					jobs.add(job);
				}
			}

			post(new DownloadErrorJobsTask(this, cb, jobs));

		} finally {
			MiscUtils.closeQuietly(cursor);
		}
	}

	/**
	 * Three-list load for downloads: active rows from queryDownloadTasks, error rows from
	 * queryDownloadsByStatus4444 and finished rows from queryUploadsFrom with both leading
	 * arguments 0, delivered in an UploadJobsLoadedTask in that order.
	 */
	private void loadDownloadJobs(TransferJobGroupListener cb, int[] st) {

		if (!isReady()) {
			post(new UploadJobsFailedTask(this, cb));
			return;
		}

		Cursor waitingAndRunningJobsCursor = null;
		Cursor errorJobsCursor = null;
		Cursor finishedJobsCursor = null;

		try {

			SQLiteDatabase db = this.core.dbHelper.getReadableDb();

			waitingAndRunningJobsCursor = TransferDao2.queryDownloadTasks(db, st);
			errorJobsCursor = TransferDao2.queryDownloadsByStatus4444(db, st);
			finishedJobsCursor = TransferDao2.queryUploadsFrom(0, 0, db, st);

			ArrayList<TransferJob> waitingAndRunningJobs = new ArrayList<TransferJob>(waitingAndRunningJobsCursor.getCount());
			while (waitingAndRunningJobsCursor.moveToNext()) {
				TransferJob job = readJob(waitingAndRunningJobsCursor);
				if (job != null) {
					waitingAndRunningJobs.add(job);
				}
			}

			ArrayList<TransferJob> orrorJobs = new ArrayList<TransferJob>(waitingAndRunningJobsCursor.getCount());
			while (errorJobsCursor.moveToNext()) {
				TransferJob job = readJob(errorJobsCursor);
				if (job != null) {
					orrorJobs.add(job);
				}
			}

			ArrayList<TransferJob> finishedJobs = new ArrayList<TransferJob>(waitingAndRunningJobsCursor.getCount());
			while (finishedJobsCursor.moveToNext()) {
				TransferJob job = readJob(finishedJobsCursor);
				if (job != null) {
					finishedJobs.add(job);
				}
			}

			post(new UploadJobsLoadedTask(this, cb, waitingAndRunningJobs, orrorJobs, finishedJobs));

		} finally {
			MiscUtils.closeQuietly(waitingAndRunningJobsCursor);
			MiscUtils.closeQuietly(errorJobsCursor);
			MiscUtils.closeQuietly(finishedJobsCursor);
		}
	}

	private void loadDownloadActiveJobs(TransferJobListener cb, int[] st) {

		if (!isReady()) {
			post(new DownloadActiveJobsFailedTask(this, cb));
			return;
		}

		Cursor waitingAndRunningJobsCursor = null;

		try {

			SQLiteDatabase db = this.core.dbHelper.getReadableDb();

			waitingAndRunningJobsCursor = TransferDao2.queryDownloadTasks(db, st);

			ArrayList<TransferJob> jobs = new ArrayList<TransferJob>(waitingAndRunningJobsCursor.getCount());
			while (waitingAndRunningJobsCursor.moveToNext()) {
				TransferJob job = readJob(waitingAndRunningJobsCursor);
				if (job != null) {
					jobs.add(job);
				}
			}

			post(new DownloadErrorJobsTask(this, cb, jobs));

		} finally {
			MiscUtils.closeQuietly(waitingAndRunningJobsCursor);
		}
	}

	private void loadDownloadErrorJobs(TransferJobListener cb, int[] st) {

		if (!isReady()) {
			post(new DownloadActiveJobsFailedTask(this, cb));
			return;
		}

		Cursor cursor = null;

		try {

			SQLiteDatabase db = this.core.dbHelper.getReadableDb();

			cursor = TransferDao2.queryDownloadsByStatus4444(db, st);

			ArrayList<TransferJob> jobs = new ArrayList<TransferJob>(cursor.getCount());
			while (cursor.moveToNext()) {
				TransferJob job = readJob(cursor);
				if (job != null) {
					jobs.add(job);
				}
			}

			post(new DownloadErrorJobsTask(this, cb, jobs));

		} finally {
			MiscUtils.closeQuietly(cursor);
		}
	}

	/**
	 * Uses the same queryUploadsFrom(0, 0, ...) call as the finished list of loadDownloadJobs, so
	 * both return the same rows for the same int array.
	 */
	private void loadDownloadFinishedJobs(TransferJobListener cb, int[] st) {

		if (!isReady()) {
			post(new DownloadActiveJobsFailedTask(this, cb));
			return;
		}

		Cursor cursor = null;

		try {

			SQLiteDatabase db = this.core.dbHelper.getReadableDb();

			cursor = TransferDao2.queryUploadsFrom(0, 0, db, st);

			ArrayList<TransferJob> jobs = new ArrayList<TransferJob>(cursor.getCount());
			while (cursor.moveToNext()) {
				TransferJob job = readJob(cursor);
				if (job != null) {
					jobs.add(job);
				}
			}

			post(new DownloadErrorJobsTask(this, cb, jobs));

		} finally {
			MiscUtils.closeQuietly(cursor);
		}
	}

	/**
	 * Loads rows from queryDownloadsCompleted; like the other single download loads, delivers
	 * through DownloadErrorJobsTask.
	 */
	private void loadDownloadQueueJobs(TransferJobListener cb, int[] st) {

		if (!isReady()) {
			post(new DownloadActiveJobsFailedTask(this, cb));
			return;
		}

		Cursor cursor = null;

		try {

			SQLiteDatabase db = this.core.dbHelper.getReadableDb();

			cursor = TransferDao2.queryDownloadsCompleted(db, st);

			ArrayList<TransferJob> jobs = new ArrayList<TransferJob>(cursor.getCount());
			while (cursor.moveToNext()) {
				TransferJob job = readJob(cursor);
				if (job != null) {
					jobs.add(job);
				}
			}

			post(new DownloadErrorJobsTask(this, cb, jobs));

		} finally {
			MiscUtils.closeQuietly(cursor);
		}
	}

	/**
	 * Walks queryDownloadsOrdered: rows with transfer_type 2 go to upids and all others to dpids,
	 * and each row's nid is removed from uploader.state.tagIndexes. For example, rows (_id 5, type
	 * 2) and (_id 7, type 1) give upids [5] and dpids [7]. deleteJobs then hands the ids to the
	 * workers, and both DAOs delete their rows for the int array; these deletions take effect only
	 * if setTransactionSuccessful is reached before endTransaction.
	 */
	private void deleteErrorJobs(int[] st) {

		if (!isReady()) {
			return;
		}

		ArrayList<Long> upids = new ArrayList<Long>();
		ArrayList<Long> dpids = new ArrayList<Long>();
		SQLiteDatabase db = this.core.dbHelper.getReadableDb();
		Cursor cursor = null;

		try {
			cursor = TransferDao2.queryDownloadsOrdered(db, st);
			// The query runs before beginTransaction, so the transaction spans the loop, the
			// worker calls and the DAO deletes.
			db.beginTransaction();
			while (cursor.moveToNext()) {

				long pid = cursor.getLong(cursor.getColumnIndex("_id"));
				long nid = cursor.getLong(cursor.getColumnIndex("nid"));
				// Columns are found by name here, unlike readJob, so these reads do not depend on
				// column order.
				if (cursor.getInt(cursor.getColumnIndex("transfer_type")) == 2) {
					upids.add(pid);
				} else {
					dpids.add(pid);
				}
				// drop the in-memory entry kept for this node
				this.uploader.state.tagIndexes.remove(nid);
			}

			deleteJobs(upids, dpids);

			// delete the matching download and upload records
			new TransferDao("download_disk").deleteByStatusAndSubtype(db, st);
			new TransferDao3("upload_disk").deleteByStatusAndSubtypes(db, st);

			db.setTransactionSuccessful();

		} finally {
			if (db != null) {
				db.endTransaction();
			}
			MiscUtils.closeQuietly(cursor);
		}
	}

	/**
	 * Same walk, but only rows with transfer_type 1 are collected, into dpids, while upids stays
	 * empty, so deleteJobs pauses nothing. Every row's nid is removed from the tagIndexes of
	 * GlobalManager's download disk state, and only upload_disk rows are deleted.
	 */
	private void deleteErrorUploadJobs(int[] st) {

		if (!isReady()) {
			return;
		}

		ArrayList<Long> upids = new ArrayList<Long>();
		ArrayList<Long> dpids = new ArrayList<Long>();
		SQLiteDatabase db = this.core.dbHelper.getReadableDb();
		Cursor cursor = null;
		GlobalManager globalManager = GlobalManager.getInstance();

		try {
			cursor = TransferDao2.queryDownloadsOrdered(db, st);
			db.beginTransaction();
			while (cursor.moveToNext()) {

				long pid = cursor.getLong(cursor.getColumnIndex("_id"));
				long nid = cursor.getLong(cursor.getColumnIndex("nid"));
				if (cursor.getInt(cursor.getColumnIndex("transfer_type")) == 1) {
					dpids.add(pid);
				}
				globalManager.getDownloadDisk().state.tagIndexes.remove(nid);
			}

			deleteJobs(upids, dpids);

			// delete the matching upload records
			new TransferDao3("upload_disk").deleteByStatusAndSubtypes(db, st);
			db.setTransactionSuccessful();

		} finally {
			if (db != null) {
				db.endTransaction();
			}
			MiscUtils.closeQuietly(cursor);
		}
	}

	/**
	 * Only rows with transfer_type 2 are collected, into upids, so requestRemoveIds receives an
	 * empty list. Every nid is removed from the same GlobalManager state and only download_disk
	 * rows are deleted.
	 */
	private void deleteErrorDownloadJobs(int[] st) {

		if (!isReady()) {
			return;
		}

		ArrayList<Long> upids = new ArrayList<Long>();
		ArrayList<Long> dpids = new ArrayList<Long>();
		SQLiteDatabase db = this.core.dbHelper.getReadableDb();
		Cursor cursor = null;
		GlobalManager globalManager = GlobalManager.getInstance();

		try {
			cursor = TransferDao2.queryDownloadsOrdered(db, st);
			db.beginTransaction();
			while (cursor.moveToNext()) {

				long pid = cursor.getLong(cursor.getColumnIndex("_id"));
				long nid = cursor.getLong(cursor.getColumnIndex("nid"));
				if (cursor.getInt(cursor.getColumnIndex("transfer_type")) == 2) {
					upids.add(pid);
				}
				// drop the in-memory entry kept for this node
				globalManager.getDownloadDisk().state.tagIndexes.remove(nid);
			}

			deleteJobs(upids, dpids);

			// delete the matching download records
			new TransferDao("download_disk").deleteByStatusAndSubtype(db, st);
			db.setTransactionSuccessful();

		} finally {
			if (db != null) {
				db.endTransaction();
			}
			MiscUtils.closeQuietly(cursor);
		}
	}

	/**
	 * Reads columns by position, so every query passed in must return this layout: 0 id, 1 nid, 2
	 * status, 3 stage, 4 local path, 5 remote path, 6 stored progress, 7 create time, 8 transfer
	 * type, 9 uri, 10 size, 11 finished time, 12 subtype, 13 error number, 14 error text. A row
	 * with no columns or with id -1 gives null, which every caller skips.
	 */
	private TransferJob readJob(Cursor cursor) {

		TransferJob job = new TransferJob();

		if (cursor.getColumnCount() <= 0 || cursor.getLong(0) == -1) {
			job = null;
			return job;
		}

		job.jobId = cursor.getLong(0);
		job.nid = cursor.getString(1);
		job.status = cursor.getInt(2);
		job.stage = cursor.getInt(3);
		job.localPath = cursor.getString(4);
		job.remotePath = cursor.getString(5);
		job.createTime = cursor.getLong(7);
		job.transferType = cursor.getInt(8);
		job.transferSubType = cursor.getInt(12);
		job.uri = cursor.getString(9);
		job.fsize = cursor.getLong(10);
		job.finishedTime = cursor.getLong(11);
		job.errNumber = cursor.getInt(13);
		job.errorDesc = cursor.getString(14);

		//get progress from memo
		long currentSize = -1;
		if (job.transferType == 2) {
			if(isReady()) {
				com.qihoo.flexcloud.core.beans.job.TransferJob memoJob = uploader.state.findBlock(job.jobId);
				if (memoJob != null) {
					currentSize = memoJob.computeProgress();
				}
			}
		} else if (job.transferType == 1){
			if(isReady()) {
				UploadJobInfo memoJob = downloader.state.findBlock(job.jobId);
				if (memoJob != null) {
					currentSize = memoJob.computeProgress();
				}
			}
		}

		int progress;
		// Live progress is used only when it is neither -1 nor 0. Example: currentSize 512 and
		// fsize 2048 give 512 * 100.0f / 2048 = 25.0, cast to 25; currentSize 0 falls back to
		// column 6. An fsize of 0 gives Infinity, which the int cast turns into Integer.MAX_VALUE.
		if (currentSize != -1l && currentSize != 0) {
			progress = (int) (currentSize * 100.0f / job.fsize);
		} else {
			progress = cursor.getInt(6);
		}
		job.displayProgress = progress;
		return job;
	}

	/**
	 * Pauses upload-side ids one at a time, then passes all download-side ids to requestRemoveIds
	 * in one call, even when that list is empty.
	 */
	private void deleteJobs(ArrayList<Long> upids, ArrayList<Long> dpids) {

		for (long pid : upids) {
			this.uploader.pauseById(pid);
		}
		this.downloader.requestRemoveIds(dpids);
	}

	/**
	 * Runs the inherited shutdown first, then unregisters the pool that the constructor registered
	 * under threadName.
	 */
	@Override
	public void shutdown() {
		super.shutdown();
		this.executor.unregister(threadName);
	}
}
