/*
 * Downloads remote file nodes to local files, keeping one database row per job and one row per
 * block of a job. Requests and worker results arrive as messages in handleMessage: adding nodes,
 * starting, cancelling, preparing a job, finishing a block, and failures. Each reloadAll pass
 * loads runnable rows into state.blocks up to the policy's concurrency. launchWorkers then starts
 * one DownloadStep for a job at stage 0, or one BlockDownloadStep per pending block once the job's
 * stage is 1010. The shared TransferStats object holds in-memory jobs (blocks), running work
 * (seen), a node-id-to-status map (tagIndexes) and counters, which every path keeps in step with
 * the database before posting notifications.
 */
package com.qihoo.flexcloud.core.manager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;
import android.text.TextUtils;

import com.qihoo.flexcloud.core.beans.FileNode;
import com.qihoo.flexcloud.core.beans.Node;
import com.qihoo.flexcloud.core.beans.job.TransferBlock;
import com.qihoo.flexcloud.core.beans.job.TransferJob;
import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.db.BlockDao;
import com.qihoo.flexcloud.core.db.TransferDao;
import com.qihoo.flexcloud.core.manager.transfer.StopFlag;
import com.qihoo.flexcloud.core.manager.transfer.step.BlockDownloadStep;
import com.qihoo.flexcloud.core.manager.transfer.step.DownloadStep;
import com.qihoo.flexcloud.core.manager.task.AbstractCancellable;
import com.qihoo.flexcloud.core.manager.task.Cancellable;
import com.qihoo.flexcloud.core.net.NetworkPolicy;
import com.qihoo.flexcloud.core.util.FileUtils;
import com.qihoo.flexcloud.core.util.LocalIOException;
import com.qihoo.flexcloud.core.util.ManagedRuntimeException;
import com.qihoo.flexcloud.core.util.MiscUtils;
import com.qihoo.flexcloud.core.util.TrafficMeter;
import com.qihoo.flexcloud.module.ErrorUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Status 10000 is written when a job completes and 4444 when it fails, and startById only moves
 * 1000 or 1010 back to 0. retryCount serves as the job's stage: 0 before preparation, 1010 once
 * blocks exist, and 1020 after completion.
 */
public class DownloadManager2 extends TransferManager {

	/**
	 * The DAOs are assigned before start() so that any work start() triggers already sees both
	 * tables.
	 */
	protected DownloadManager2(String taskTable, String subTable,
			FlexCloudCore listener) {
		super("downloader", listener);
		this.jobDao = new TransferDao(taskTable);
		this.blockDao = new BlockDao(subTable);
		start();
	}

	/**
	 * Deletion is deferred to message 31, so the files are removed later in handleMessage and not
	 * inside the caller's database work.
	 */
	private void requestDeleteFiles(ArrayList<String> paths) {
		sendMessage(31, new Object[] { paths });
	}

	protected TransferDao jobDao;
	protected BlockDao blockDao;

	public boolean enabled = true;

	/**
	 * Rebuilds tagIndexes from scratch, mapping column 0 (the node id) to column 1 (its status).
	 * Clearing first drops entries for rows that no longer exist. A cancel partway through leaves
	 * a partial map, and the cursor is closed either way.
	 */
	final void loadNodeStatus() {
		if (isCancelled()) // request thread to stop
			return;

		HashMap<String, Integer> map = state.tagIndexes;
		map.clear();
		Cursor cur = null;
		try {
			SQLiteDatabase db = context.dbHelper.getReadableDb();
			cur = jobDao.queryTasksByStatus(db);
			while (cur.moveToNext() && !isCancelled())
				map.put(cur.getString(0), cur.getInt(1));
		} finally {
			MiscUtils.closeQuietly(cur);
		}
	}

	/**
	 * A single instance is reused by every scheduleNotify call.
	 */
	private final Runnable notifyRunnable = new RefreshRunnable(this);

	@Override
	protected void applyNetworkPolicy(NetworkPolicy policy) {
		super.applyNetworkPolicy(policy);
		// channel counts block failures in onJobFailed against getMaxBlockFailures, so resetting
		// it gives each queued job a fresh failure allowance under the new policy.
		for (TransferJob job : state.blocks)
			job.channel = 0;
	}

	@Override
	public TrafficMeter getExecutor() {
		return state.counter;
	}

	/**
	 * The insertion work runs on the session executor rather than in the message handler.
	 */
	protected void postAddJobs(ArrayList<Node> nodes, boolean overwrite,
			String path, int jobType) {
		session.execute(new TaskRunnable(this, nodes, overwrite, path, jobType));
	}

	public TransferStats state = new TransferStats();

	/**
	 * Message 1 carries the nodes, the save path and the job type; handleMessage forwards them
	 * with overwrite false.
	 */
	public void addDownloadJobs(ArrayList<Node> nodes, String path, int jobType) {
		sendMessage(1, new Object[] { nodes, path, Integer.valueOf(jobType) });
	}

	/**
	 * The in-memory job is tried first and the database row is the fallback. Finished jobs (10000)
	 * keep their row status, but they are still removed from memory and announced.
	 */
	@Override
	protected void cancelById(long job_id) {
		TransferJob job = findJobById(job_id);
		if (job == null)
			job = jobDao.queryById(job_id, context.dbHelper.getReadableDb());
		if (job != null) {
			if (job.status != 10000) {
				jobDao.updateStatusAndStageById(job_id,
						1000, -1,
						context.dbHelper.getWritableDb());
				// progress counts blocks of 524288 bytes, capped at fsize. For example, progress 3
				// with fsize 1,000,000 gives min(1,572,864, 1,000,000) = 1,000,000 bytes removed
				// from the stats. The L suffix keeps the product in long arithmetic.
				state.adjustStats(job_id, job.fsize, Math.min(job.progress
						* 524288L, job.fsize), false);
				state.setIndex(job.nid, 1000);
			}
			removeJob(job, 1000);
			postMessage(131072001, new Object[0]);
			ArrayList<TransferJob> jobs = new ArrayList<TransferJob>();
			job.status = 1000;
			jobs.add(job);
			postMessage(131072017, new Object[] { jobs });
			refresh();
		}

	}

	/**
	 * An in-memory job is only reset to 0 from 1000 or 1010, while a database-only row is reset
	 * from any status except 10000. Either way its bytes are added back to the stats and
	 * tagIndexes gets its current status.
	 */
	@Override
	protected void startById(long job_id) {
		refresh();
		TransferJob job = findJobById(job_id);
		if (job != null)
		{
			if (job.status == 1010
					|| job.status == 1000) {
				jobDao.updateStatusAndStageById(job_id,
						0, -1,
						context.dbHelper.getWritableDb());
				job.status = 0;
			}
		} else {
			job = jobDao.queryById(job_id, context.dbHelper.getReadableDb());
			if (job != null
					&& job.status != 10000) {

				jobDao.updateStatusAndStageById(job_id,
						0, -1,
						context.dbHelper.getWritableDb());
				job.status = 0;
			}

		}
		if (job != null) {
			state.adjustStats(job_id, job.fsize, Math.min(job.progress
					* 524288L, job.fsize), true);

			state.setIndex(job.nid, job.status);

		}

		postMessage(131072001, new Object[0]);

	}

	/**
	 * Same reset as startById, without the refresh or the notification. The stats are only touched
	 * while no download session is running, which keeps a running session's totals as they are.
	 * insertJobs calls this for existing unfinished jobs.
	 */
	protected void resetJob(long job_id) {
		TransferJob job = findJobById(job_id);
		if (job != null)
		{
			if (job.status == 1010
					|| job.status == 1000) {
				jobDao.updateStatusAndStageById(job_id,
						0, -1,
						context.dbHelper.getWritableDb());
				job.status = 0;
			}
		} else {
			job = jobDao.queryById(job_id, context.dbHelper.getReadableDb());
			if (job != null
					&& job.status != 10000) {

				jobDao.updateStatusAndStageById(job_id,
						0, -1,
						context.dbHelper.getWritableDb());
				job.status = 0;
			}

		}
		if (job != null) {
			if (!state.running) {
				state.adjustStats(job_id, job.fsize, Math.min(job.progress
						* 524288L, job.fsize), true);
				state.setIndex(job.nid, job.status);
			}

		}

	}

	/**
	 * Goes through cancelJob, so the job's block rows are deleted and, unless it had finished, its
	 * local file too.
	 */
	@Override
	protected void pauseById(long job_id) {
		SQLiteDatabase db = context.dbHelper.getWritableDb();
		TransferJob job = findJobById(job_id);
		if (job == null)
			job = jobDao.queryById(job_id, db);

		if (job != null) {
			cancelJob(job, db);
		}
	}

	/**
	 * Looks the job up only in the database by node id, then cancels it like pauseById.
	 */
	@Override
	protected void handleString(String nid) {
		SQLiteDatabase db = context.dbHelper.getWritableDb();
		TransferJob job = jobDao.queryByNid(nid, db);
		if (job != null) {
			cancelJob(job, db);
		}

	}

	/**
	 * Block deletion and the job-row update share one transaction, so neither is left half done.
	 */
	protected void cancelJob(TransferJob job, SQLiteDatabase db) {
		AppLog.logToFile("downloaderf", "取消下载  " + job.fpath);
		long job_id = job.id;
		db.beginTransaction();
		try {
			blockDao.deleteByJobId(job_id, db);
			jobDao.updateById(job_id, db);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// When job is the same object held in state.blocks, removeJob has already set its status
		// to 1000 here, so the checks below see 1000.
		removeJob(job, 1000);
		if (job.status != 10000) {
			// The media entry is removed only when the file was actually deleted, and a finished
			// download's file is left in place.
			if (job != null && job.localFile != null
					&& MiscUtils.deleteFile(job.localFile)) {
				FileUtils.deleteMediaEntry(job.localFile,
						context.contentResolver);
			}
		}
		// Only jobs still counted in the session (queued, running or 1000) have their bytes taken
		// out of the stats. Their tagIndexes entry is set to -1.
		if (job.status == 1 || job.status == 0 || job.status == 1000) {
			state.adjustStats(job_id, job.fsize, Math.min(job.progress
					* 524288L, job.fsize), false);
			state.setIndex(job.nid, -1);
		}

		scheduleNotify();
		postMessage(131072003, new Object[] { job });
		postMessage(131072001, new Object[0]);
		refresh();
		ArrayList<TransferJob> jobs = new ArrayList<TransferJob>();
		jobs.add(job);
		postMessage(131072018, new Object[] { jobs });

	}

	/**
	 * Scans only the in-memory queue; callers fall back to the database when this returns null.
	 */
	private TransferJob findJobById(long id) {
		for (TransferJob job : state.blocks) {
			if (job.id == id)
				return job;
		}
		return null;
	}

	/**
	 * Matches by id, not identity, so a job object read from the database still removes the
	 * in-memory copy. The uploader is cancelled only when the job reports an error. The job and
	 * every one of its blocks leave seen, so launchWorkers will not count them.
	 */
	private TransferJob removeJob(TransferJob item, int reason) {
		for (TransferJob job : state.blocks) {
			if (item.id == job.id) {
				job.status = reason;
				if (job.uploader != null && job.isError()) {
					job.uploader.cancel();
				}
				state.blocks.remove(job);
				state.seen.remove(job);

				ArrayList<TransferBlock> avulses = job.blocks;
				for (TransferBlock b : avulses) {
					state.seen.remove(b);
				}
				job.blocks.clear();
				// Breaking right after removing from state.blocks keeps the for-each iterator from
				// being advanced over a modified list.
				break;
			}
		}
		return null;
	}

	/**
	 * refreshJobQueue must run before launchWorkers, because workers are only started for jobs
	 * already in state.blocks.
	 */
	@Override
	protected void reloadAll() {
		AppLog.debug("downloader", "## main loop");
		syncBarrier();
		refreshJobQueue();
		launchWorkers();
		AppLog.debug("downloader", "Job queue size: " + state.blocks.size()
				+ ", worker queue size: " + state.seen.size());
	}

	private synchronized void syncBarrier() {
	}

	/**
	 * Only a LocalIOException aborts every job. Returning true tells onJobFailed the error was
	 * fully handled.
	 */
	protected boolean handleIoError(Throwable error) {
		if (error instanceof LocalIOException) {
			AppLog.logToFile("downloaderf", "IO出错， 将会停止所有任务.", error);
			LocalIOException e = (LocalIOException) error;
			return abortAllJobs(e.errorCode, e.errorMessage);
		}
		return false;
	}

	/**
	 * Every database row with status 1 or 0 becomes 4444 with the given code and message, and the
	 * updated count is added to sessionFailed. The in-memory jobs then get the same status, their
	 * workers are cancelled, and both queues are emptied. Always returns true.
	 */
	protected boolean abortAllJobs(int code, String message) {
		SQLiteDatabase db = context.dbHelper.getWritableDb();
		int c = jobDao.updateStatusAndStage(db,
				4444, code, message, new int[] { 1, 0 });
		state.sessionFailed += c;
		setAllJobsStatus(4444, true);
		state.setAllIndex(4444);
		clearAllJobs();
		postMessage(131072001, new Object[0]);
		return true;
	}

	private void setAllJobsStatus(int status, boolean cancel) {
		for (TransferJob job : state.blocks) {
			job.status = status;
			if (cancel && job.uploader != null)
				job.uploader.cancel();
			state.setIndex(job.nid, status);
		}
	}

	/**
	 * Each uploader is cancelled under its job's lock before the queues are emptied.
	 */
	private void clearAllJobs() {
		for (TransferJob job : state.blocks) {
			synchronized (job) {
				if (job.uploader != null)
					job.uploader.cancel();
			}
		}
		state.seen.clear();
		state.blocks.clear();
	}

	/**
	 * Synchronized so that failure reports from several workers are handled one at a time. Jobs
	 * already in error, or a cancelled manager, are ignored once the block has been released from
	 * seen.
	 */
	private synchronized void onJobFailed(final TransferJob job,
			TransferBlock block, Throwable error) {
		if (handleIoError(error)) {
			reportError(error, job);
			return;
		}
		if (block != null)
			state.seen.remove(block);
		if (job.isError() || isCancelled())
			return;
		AppLog.debug("downloader", "Job failed - " + job.toString());
		if (error != null)
			error.printStackTrace();

		// A 9999 error code, or a network error outside the block stage, pauses the job with 1010
		// and asks for a retry. Other failures at stage 0 mark the job 4444. Failures at stage
		// 1010 are counted in channel.
		boolean delay = false;
		int francode = ErrorUtils.getErrorCode(error);
		if (francode == 9999) {
			AppLog.error("downloader", "9999错误， 停止所有任务。" + job.toString(), error);
			removeJob(job, 1010);
			state.setIndex(job.nid, job.status);
			reportError(error, job);
			sendDefaultRetry();
		} else if (job.retryCount != 1010
				&& ErrorUtils.isNetworkError(error)) { // no network connection
			AppLog.logToFile("downloaderf", "下载出现网络错误， 将会暂停所有任务。"
					+ job.toString(), error);
			removeJob(job, 1010);
			state.setIndex(job.nid, job.status);
			reportError(error, job);
			sendDefaultRetry();
			refresh();
		} else {
			if (job.retryCount == 0) {
				AppLog.debug("downloader", "Failed on stage 0. Will mark job status as error");
				job.status = 4444;
			} else if (job.retryCount == 1010) {
				// The post-increment compares the old count. With a limit of 3, the failures seen
				// at counts 0, 1 and 2 only set delay, and the one at count 3 gives up with 1010
				// for a network error or 4444 otherwise.
				if (job.channel++ >= networkPolicy.getMaxBlockFailures()) {
					AppLog.debug("downloader",
							"Failed on downloading block for "
									+ job.channel
									+ " times, will mark job as error: "
									+ job.toString());
					job.status = ErrorUtils.isNetworkError(error) ? 1010
							: 4444;
				} else {
					AppLog.debug("downloader",
							"Failed on downloading block, but not giving up yet, keep trying");
					// The block was already removed from seen and its status is still 0, so
					// launchWorkers restarts it on a later pass.
					delay = true;
				}
			}
			SQLiteDatabase db = context.dbHelper.getWritableDb();
			if (!delay) {
				AppLog.logToFile("downloaderf",
						"下载任务失败, " + job.localFile + ", " + job.fpath, error);
				if (error instanceof ManagedRuntimeException) {
					ManagedRuntimeException me = (ManagedRuntimeException) error;
					if (me.errorResponse != null)
						abortAllJobs(me.errorResponse.errorCode, me.errorResponse.errorMessage);
				}
				// A job that failed before its blocks were prepared starts over: its block rows
				// and progress are cleared.
				if (job.retryCount == 0) {
					blockDao.deleteByJobId(job.id, db);
					jobDao.updateProgressById(job.id, 0, 0, db);
				}
				if (job.uploader != null)
					job.uploader.cancel();
				removeJob(job, job.status);
				jobDao.updateStatusAndStageById(job.id, job.status,
						job.retryCount, db);
				// tagIndexes records 4444 even when the job's own status is 1010.
				state.setIndex(job.nid, 4444);
				reportError(error, job);
			}
		}
	}

	/**
	 * A non-managed error is wrapped: a LocalIOException becomes code 354 with its described
	 * message, and anything else wraps the error itself. The node id is attached before it is
	 * posted as 65994753 tagged "downloader", then with the job as 131072010.
	 */
	private void reportError(Throwable error, final TransferJob job) {
		final ManagedRuntimeException mre;
		if (error instanceof ManagedRuntimeException) {
			mre = (ManagedRuntimeException) error;
			mre.nid = job.nid;
			postMessage(65994753, new Object[] { mre, "downloader" });
		} else {
			if (error instanceof LocalIOException) {
				mre = new ManagedRuntimeException(354,
						ErrorUtils.describeCode(354));
			} else {
				mre = new ManagedRuntimeException(error);
			}
			mre.nid = job.nid;
			postMessage(65994753, new Object[] { mre, "downloader" });
		}
		postMessage(131072010, new Object[] { mre, job });
	}

	/**
	 * The row count from queryFinished decides whether a download session is running. Only a
	 * change in that flag starts or finishes the session and posts 131072008 or 131072009.
	 */
	protected void refreshJobQueue() {
		SQLiteDatabase db = context.dbHelper.getWritableDb();
		Cursor cur = jobDao.queryFinished(db);
		try {
			boolean hit = false;
			int count = cur.getCount();
			boolean running = count != 0;
			state.downloadCount = count;
			if (running != state.running) {
				state.running = running;
				if (running) {
					state.start();
					state.loadStats(db, jobDao);
					scheduleNotify();
					state.downloadCount = count;
					state.snapshot = null;
					AppLog.logToFile("downloaderf", "开始处理下载任务， 共"
							+ state.downloadCount + "个文件。");

					postMessage(131072008, new Object[] { state });
					// Pauses the loop for one second after the session-start message.
					MiscUtils.sleep(1000);
				} else {
					state.finish();
					AppLog.logToFile("downloaderf", "下载队列处理完毕。");
					postMessage(131072009, new Object[] { state.snapshot });
				}

			}
			// The concurrency limit is asked for again on every iteration with the current list,
			// so it can change as jobs are added.
			if (state.blocks.size() >= networkPolicy.getDownloadConcurrency(state.blocks))
				return;
			while (cur.moveToNext()
					&& state.blocks.size() < networkPolicy
							.getDownloadConcurrency(state.blocks)) {
				TransferJob job = jobDao.readTask(cur);

				// containsId keeps a job already in memory from being added twice. Queued rows (0)
				// are promoted to 1 in the database and in tagIndexes before they join the queue.
				if (!state.containsId(job.id)) {
					if (job.status == 0) {
						jobDao.updateStatusAndStageById(job.id,
								1, -1, db);
						job.status = 1;
						state.setIndex(job.nid, 1);
						AppLog.logToFile("downloaderf", "开始下载  " + job.fpath
								+ ", 文件大小  " + job.fsize);
					} else if (job.status == 1) {
						AppLog.logToFile("downloaderf", "开始下载  " + job.fpath + ", 文件大小  "
										+ job.fsize + " 。文件下载之前异常结束。stage="
										+ job.retryCount);
					}
					// A job past the block stage reloads its block rows, so a resumed download
					// continues with the blocks whose status is still 0.
					if (job.retryCount >= 1010) {
						job.blocks = blockDao.queryByJobId(job.id, db);
					}

					state.blocks.add(job);
					hit = true;
				}
			}
			if (hit)
				postMessage(131072001, new Object[0]);

		} finally {
			MiscUtils.closeQuietly(cur);
		}
	}

	/**
	 * maxJobs caps the total of seen entries, which counts whole-job steps and block steps
	 * together. A job or block stays in seen until its result message removes it, so it is never
	 * launched twice.
	 */
	protected void launchWorkers() {
		int maxJobs = networkPolicy.getMaxWorkerCount();
		int sizeBefore = state.seen.size();
		if (sizeBefore >= maxJobs) {
			AppLog.debug("downloader", "Max block downloader running, do nothing");
			return;
		}
		for (TransferJob job : state.blocks) {
			if (job.status != 1
					&& job.status != 0)
				continue;

			if (state.seen.contains(job))
				continue;
			if (job.retryCount == 0) {
				threadPools.execute(name, new DownloadStep(job, this,
						jobDao));
				state.seen.add(job);
			} else if (job.retryCount == 1010) {
				// A zero-size job at the block stage has nothing to fetch, so it is written as
				// finished (10000, stage 1020) at once and its block rows are dropped.
				if (job.fsize == 0) {
					final SQLiteDatabase db = context.dbHelper.getWritableDb();
					jobDao.updateProgressInfo(job.id,
							10000,
							1020, -1, -1, null,
							System.currentTimeMillis(), db);
					blockDao.deleteByJobId(job.id, db);
					job.status = 10000;
					job.retryCount = 1020;
					postMessage(131072003, new Object[] { job });
					continue;
				}
				ArrayList<TransferBlock> avulses = job.blocks;
				for (TransferBlock block : avulses) {
					if (block.status != 0)
						continue;

					if (state.seen.contains(block))
						continue;
					threadPools.execute(
							name, new BlockDownloadStep(job, block, this,
									jobDao));
					state.seen.add(block);
					// Stops as soon as seen reaches the cap. For example, with maxJobs 4 and one
					// entry already running, three more blocks are launched and the method
					// returns.
					if (state.seen.size() < maxJobs)
						continue;
					int sizeAfter = state.seen.size();
					if (sizeAfter != sizeBefore)
						AppLog.debug("downloader", "Launched " + (sizeAfter - sizeBefore)
								+ " new download worker");
					return;
				}
			}
		}
		int sizeAfter = state.seen.size();
		if (sizeAfter != sizeBefore)
			AppLog.debug("downloader", "Launched " + (sizeAfter - sizeBefore)
					+ " new download worker");
	}

	private void sendJobStatus() {
		SQLiteDatabase db = context.dbHelper.getWritableDb();
		postMessage(144179201,
				new Object[] { jobDao.queryFinishedOrdered(db) });
	}

	/**
	 * Codes handled here: 1 adds jobs, 9 posts job status, 22 re-adds nodes with overwrite, 31
	 * deletes files, 2000 prepares a job, 2001 records a finished block, 2023 reloads jobs. 2100
	 * and 2101 carry failures into onJobFailed. Messages the parent handles never reach this
	 * switch.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (super.handleMessage(msg))
			return true;
		if (isCancelled())
			return false;

		Object[] args = (Object[]) msg.obj;
		Throwable e;
		TransferJob item;
		TransferBlock block = null;
		switch (msg.what) {
		case 1: {
			// A null save path stays null, so insertJobs uses downloadDir for it.
			String path = (String) args[1];
			postAddJobs((ArrayList<Node>) args[0], false,
					path, (Integer) args[2]);
			return true;
		}
		case 9:
			sendJobStatus();
			return true;
		case 22: {
			String path = null;
			// With only the node list given, the save path stays null, so downloadDir is used, and
			// the job type defaults to 1.
			Integer jobType = 1;
			if (args.length > 1) {
				path = (String) args[1];
				jobType = (Integer) args[2];
			}
			// The nodes' in-memory jobs are reset and dropped first. The re-add then runs
			// asynchronously, so the startById loop below only reaches rows that already exist for
			// those node ids.
			removeNodes((ArrayList<Node>) args[0]);
			postAddJobs((ArrayList<Node>) args[0], true,
					path, jobType);
			SQLiteDatabase db = context.dbHelper.getWritableDb();
			ArrayList<Node> ns = (ArrayList<Node>) args[0];
			for (Node n : ns) {
				Cursor cur = jobDao.queryCursorByNid(n.nid, db);
				try {
					while (cur.moveToNext()) {
						long taskId = cur.getLong(0);
						startById(taskId);
					}
				} finally {
					MiscUtils.closeQuietly(cur);
				}
			}
			return true;
		}
		case 31: {
			@SuppressWarnings("unchecked")
			ArrayList<String> files = (ArrayList<String>) args[0];
			deleteFiles(files);
			if (files != null) {
				files.clear();
			}
			return true;
		}
		case 2000:
			try {
				prepareJob((TransferJob) args[0]);
			} catch (Throwable ex) {
				// A preparation failure becomes a 2100 message, so it is handled through
				// onJobFailed like a worker failure.
				sendMessage(2100,
						new Object[] { (TransferJob) args[0], ex });
			}
			return true;

		case 2001:
			onBlockDownloaded((TransferJob) args[0],
					(TransferBlock) args[1]);
			return true;

		case 2023: {
			reloadJobs((Boolean) args[0], (StopFlag) args[1]);
			return true;
		}
		case 2100:
			item = null;
			e = null;
			break;
		case 2101:
			item = (TransferJob) args[0];
			block = (TransferBlock) args[1];
			e = (Throwable) args[2];
			break;
		default:
			return false;
		}
		// For 2100 the job and error are args[0] and args[1] and there is no block; 2101 supplies
		// all three.
		if (item == null) {
			item = (TransferJob) args[0];
			e = (Throwable) args[1];
		}
		onJobFailed(item, block, e);
		refresh();
		return true;
	}

	/**
	 * Releases the job's seen entry first so it does not hold a worker slot. A job with no blocks
	 * is an empty file: parent directories and the file are created and the job completes at once.
	 * Any exception there becomes a ManagedRuntimeException, which case 2000 turns into a 2100
	 * failure.
	 */
	private void prepareJob(TransferJob job) {
		state.seen.remove(job);
		refresh();
		SQLiteDatabase db = context.dbHelper.getWritableDb();
		ArrayList<TransferBlock> blocks = job.blocks;
		File localFile = new File(job.localFile);
		if (blocks == null || blocks.size() == 0) {
			try {
				if (localFile.getParentFile().exists() == false)
					localFile.getParentFile().mkdirs();
				localFile.createNewFile();
				job.localFile = localFile.getAbsolutePath();
				state.setIndex(job.nid, 1);
				completeJob(job, db);
			} catch (Exception e) {
				throw new ManagedRuntimeException(e);
			}
		} else if (!job.isError()) {
			job.totalBlock = blocks.size();
			job.progress = 0;
			// The task-row rewrite and the block inserts commit together, so the database never
			// holds blocks without the updated row.
			db.beginTransaction();
			try {
				jobDao.updateTask(job.id, job.nid, 1, job.localFile,
						1010, job.fpath, job.jobType,
						job.ownerUid, job.createTime, job.fileHash,
						job.fileName, job.serverHost.host, job.serverHost.iplist, job.startBlock,
						job.fsize, job.totalBlock, job.progress, 5,
						job.errorMessage, job.remoteDir, job.remoteName, db);
				blockDao.insertBlocks(blocks, job.id, db);
				postMessage(131072014, new Object[] { job });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}

			// Stage 1010 with status 1 makes launchWorkers start per-block workers on the next
			// pass.
			job.retryCount = 1010;
			job.status = 1;
			postMessage(131072002, new Object[] { job });
		}
	}

	private void onBlockDownloaded(TransferJob job, TransferBlock block) {
		AppLog.debug("downloader", "\n## Step 3: Block downloaded " + block);
		state.seen.remove(block);
		refresh();
		if (job.isError())
			return;

		// 以下需做到事务保证
		SQLiteDatabase db = context.dbHelper.getWritableDb();
		db.beginTransaction();
		// percent is 100 times completed blocks over total blocks, truncated by the compound
		// assignment. For example, 3 of 8 blocks gives 37.5, stored as 37.
		int pb = job.progress + 1;
		int percent = 0;
		percent += 100 * ((float) pb / job.totalBlock);
		job.sentBlocks = percent;
		try {
			// The job's progress and the block's done status commit in one transaction. The
			// in-memory fields change only after the commit.
			jobDao.updateProgressById(job.id, pb, percent, db);
			blockDao.updateStatus(block.id, 2,
					db);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		block.doneSize = 0;
		block.status = 2;
		job.progress = pb;
		state.addSize(block.blockSize);
		postMessage(131072002, new Object[] { job });
		// The job completes once the completed-block count reaches totalBlock.
		if (job.progress >= job.totalBlock) {
			AppLog.debug("downloader",
					"\n## Step 3: All blocks downloaded, job finished " + job);
			completeJob(job, db);
		}
	}

	/**
	 * Strips everything from the last dot, which removes the ".tmp" suffix insertJobs added:
	 * "/d/a.pdf.tmp" becomes "/d/a.pdf". localFile must contain a dot, since lastIndexOf returns
	 * -1 otherwise.
	 */
	private void completeJob(TransferJob job, SQLiteDatabase db) {
		db.beginTransaction();
		try {
			File f = new File(job.localFile);
			int s = job.localFile
					.lastIndexOf(".");
			String uploadFilePath = (String) job.localFile.subSequence(0, s);
			job.localFile = uploadFilePath;
			File renameFile = new File(uploadFilePath);
			f.renameTo(renameFile);
			jobDao.updateProgressInfo(job.id,
					10000, 1020, -1,
					-1, null, System.currentTimeMillis(), db);
			jobDao.updateLocalFile(job.id, job.localFile,
					context.dbHelper.getWritableDb());
			// The finished row and the block deletion commit together. Only then is the job taken
			// out of memory with status 10000.
			blockDao.deleteByJobId(job.id, db);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		removeJob(job, 10000);
		job.retryCount = 1020;
		// sessionTransferred counts only jobs whose remark is null.
		if (job.remark == null)
			state.sessionTransferred++;
		state.setIndex(job.nid, job.status);

		FileUtils.scanFile(job.localFile, context.contentResolver);
		postMessage(131072002, new Object[] { job });
		postMessage(131072003, new Object[] { job });
		AppLog.logToFile("downloaderf", "下载结束: " + job.fpath + ", 本地文件 "
				+ job.localFile);
	}

	/**
	 * The worker pool is shut down before the jobs are flagged 1000. An exception from that step
	 * is printed, so quit() still runs.
	 */
	@Override
	public void stopWorker() {
		super.stopWorker();
		threadPools.shutdown(name);
		try {
			handleIntFlag(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		quit();
	}

	/**
	 * Drops references to the policy, queues and DAOs; no other method may be called on this
	 * object afterwards.
	 */
	@Override
	public void release() {
		super.release();
		networkPolicy = null;
		state.blocks = null;
		state.seen = null;
		state = null;
		state = null;
		jobDao = null;
		blockDao = null;
	}

	public void removeNodes(ArrayList<Node> nodes) {
		HashSet<String> nids = new HashSet<String>();
		for (Node n : nodes) {
			nids.add(n.nid);
		}
		// Iterates over a copy because removeJob removes from state.blocks. startById resets each
		// job's status and stats before it is dropped from memory.
		for (TransferJob job : new ArrayList<TransferJob>(state.blocks)) {
			if (!nids.contains(job.nid))
				continue;
			if (job.uploader != null)
				job.uploader.cancel();
			startById(job.id);
			removeJob(job, job.status);
		}
	}

	/**
	 * Cancels any pending add task and flags the in-memory jobs 1000 with their workers cancelled.
	 * Unlike resumeAll and stopAll, the queues are kept, and a LoadRecordsRunnable is run.
	 */
	@Override
	protected void pauseAll() {
		cancelTasksOfType(AddJobTask.class);
		context.dbHelper.getReadableDb();
		for (TransferJob job : state.blocks) {
			synchronized (job) {
				job.status = 1000;
				if (job.uploader != null) {
					job.uploader.cancel();
					job.uploader.isCancelled();
				}
			}
		}
		LoadRecordsRunnable r = new LoadRecordsRunnable(
				this);
		session.execute(r);
	}

	/**
	 * After cancelling, both queues and tagIndexes are emptied, so the next refresh rebuilds them
	 * from the database.
	 */
	@Override
	protected void resumeAll() {
		cancelTasksOfType(AddJobTask.class);
		SQLiteDatabase db = this.context.dbHelper.getReadableDb();

		for (TransferJob job : state.blocks) {
			synchronized (job) {
				job.status = 1000;
				if (job.uploader != null)
					job.uploader.cancel();
			}
		}
		state.blocks.clear();
		state.seen.clear();

		state.tagIndexes.clear();
		jobDao.countAll(db);
		postMessage(131072001, new Object[0]);
		refresh();
	}

	/**
	 * Same teardown as resumeAll; after clearing, countTasks is called instead of countAll.
	 */
	@Override
	protected void stopAll() {
		cancelTasksOfType(AddJobTask.class);
		SQLiteDatabase db = context.dbHelper.getReadableDb();
		for (TransferJob job : state.blocks) {
			synchronized (job) {
				job.status = 1000;
				if (job.uploader != null)
					job.uploader.cancel();
			}
		}
		state.blocks.clear();
		state.seen.clear();
		state.tagIndexes.clear();
		jobDao.countTasks(db);
		postMessage(131072001, new Object[0]);
		refresh();
	}

	/**
	 * Cancels and drops every in-memory job, then collects each matching row's local file. running
	 * selects queryFinishedOrdered, otherwise queryUnfinishedOrdered. clearSubtype(10000) runs
	 * before the cursor closes. The collected files are deleted later through message 31.
	 */
	protected void reloadJobs(boolean running, StopFlag flag) {
		SQLiteDatabase db = context.dbHelper.getReadableDb();
		for (TransferJob job : state.blocks) {
			synchronized (job) {
				job.status = 1000;
				if (job.uploader != null)
					job.uploader.cancel();
			}
		}
		state.blocks.clear();
		state.seen.clear();

		Cursor cur = null;

		ArrayList<Long> idList = new ArrayList<Long>();
		ArrayList<String> pathList = new ArrayList<String>();
		try {
			if (running)
				cur = jobDao.queryFinishedOrdered(db);
			else
				cur = jobDao.queryUnfinishedOrdered(db);
			while (cur != null && cur.moveToNext()) {
				long id = cur.getLong(cur.getColumnIndex("_id"));
				String localFile = cur.getString(cur
						.getColumnIndex("local_file"));
				idList.add(id);
				pathList.add(localFile);
			}
			jobDao.clearSubtype(10000, db);
		} finally {
			MiscUtils.closeQuietly(cur);
		}

		requestDeleteFiles(pathList);

		state.tagIndexes.clear();
		postMessage(131072001, new Object[0]);
		refresh();
	}

	/**
	 * Deletes each path in turn. Any exception stops the loop and is rethrown as a
	 * ManagedRuntimeException.
	 */
	private void deleteFiles(ArrayList<String> files) {
		try {
			for (String s : files) {
				File f = new File(s);
				f.delete();
			}
		} catch (Exception e) {
			throw new ManagedRuntimeException(e);
		}
	}


	protected final void scheduleNotify() {
		session.execute(notifyRunnable);
	}

	/**
	 * Passes status and oldStatuses to updateStage, then reloads the counts from the database
	 * before notifying.
	 */
	@Override
	protected void handleCodeAndIds(int status, int... oldStatuses) {
		refresh();
		jobDao.updateStage(context.dbHelper.getWritableDb(), 0, status,
				oldStatuses);
		state.loadCount(context.dbHelper.getReadableDb(), jobDao);
		scheduleNotify();
		postMessage(131072001, new Object[0]);
	}

	@Override
	protected void handleIntList(int... statuses) {
		refresh();
		jobDao.updateStatus(context.dbHelper.getWritableDb(), 0, statuses);
		state.loadCount(context.dbHelper.getReadableDb(), jobDao);
		scheduleNotify();
		postMessage(131072001, new Object[0]);
	}

	/**
	 * Every in-memory job takes mode and has its worker cancelled before the queues are cleared.
	 * Database rows with status 0 or 1 then take mode. The pending rows are read back and posted
	 * as 131072017.
	 */
	@Override
	protected void handleIntFlag(int mode) {
		for (TransferJob job : state.blocks) {
			job.status = mode;
			if (job.uploader != null)
				job.uploader.cancel();
		}
		clearAllJobs();
		jobDao.updateStatus(context.dbHelper.getWritableDb(), mode, new int[] {
				0, 1 });
		scheduleNotify();
		refresh();
		ArrayList<TransferJob> jobs = new ArrayList<TransferJob>();
		SQLiteDatabase db = context.dbHelper.getWritableDb();
		Cursor cur = null;
		try {
			cur = jobDao.queryPending(db);
			while (cur.moveToNext()) {
				jobs.add(jobDao.readTask(cur));
			}
		} finally {
			MiscUtils.closeQuietly(cur);
		}
		postMessage(131072017, new Object[] { jobs });

		postMessage(131072001, new Object[0]);
	}

	/**
	 * The node id column is read as a long and turned into a String to match tagIndexes keys. The
	 * collected job ids are removed later by a RemoveIdsRunnable on the session executor.
	 * deleteFailed runs inside the open transaction.
	 */
	@Override
	protected void clearAll() {
		SQLiteDatabase db = context.dbHelper.getWritableDb();
		Cursor cur = null;
		ArrayList<Long> id = new ArrayList<Long>();
		try {
			cur = jobDao.queryAll(context.dbHelper.getWritableDb());
			db.beginTransaction();
			while (cur.moveToNext()) {
				long jobid = cur
						.getLong(cur.getColumnIndex("_id"));
				long nodeid = cur.getLong(cur
						.getColumnIndex("nid"));
				id.add(jobid);
				state.tagIndexes.remove(String.valueOf(nodeid));

			}
			deleteJobRecords(id);

			jobDao.deleteFailed(context.dbHelper.getWritableDb());
			db.setTransactionSuccessful();
		} finally {
			if (db != null)
				db.endTransaction();
			MiscUtils.closeQuietly(cur);
		}
		postMessage(131072001, new Object[0]);
	}

	/**
	 * Same as clearAll, limited to rows from queryByStatus(mode), with deleteBySubtype(mode) in
	 * place of deleteFailed.
	 */
	@Override
	protected void handleNetworkMode(int mode) {
		SQLiteDatabase db = context.dbHelper.getWritableDb();
		Cursor cur = null;
		ArrayList<Long> id = new ArrayList<Long>();
		try {
			cur = jobDao
					.queryByStatus(mode, context.dbHelper.getWritableDb());
			db.beginTransaction();
			while (cur.moveToNext()) {
				long jobid = cur
						.getLong(cur.getColumnIndex("_id"));
				long nodeid = cur.getLong(cur
						.getColumnIndex("nid"));
				id.add(jobid);
				state.tagIndexes.remove(String.valueOf(nodeid));
			}
			deleteJobRecords(id);
			jobDao.deleteBySubtype(mode,
					context.dbHelper.getWritableDb());
			db.setTransactionSuccessful();
		} finally {
			if (db != null)
				db.endTransaction();
			MiscUtils.closeQuietly(cur);
		}
		postMessage(131072001, new Object[0]);
	}


	private void deleteJobRecords(ArrayList<Long> id) {
		RemoveIdsRunnable r = new RemoveIdsRunnable(
				this, id);
		session.execute(r);
	}

	@Override
	protected void flushAll() {
		SQLiteDatabase db = context.dbHelper.getReadableDb();
		jobDao.countFinishedTasks(db);
		refresh();
		postMessage(131072001, new Object[0]);
	}

	/**
	 * Runs on the session executor. pauseAll, resumeAll and stopAll cancel tasks of this type.
	 * Cancellation is checked between the dedupe and insert steps, so a cancelled task posts no
	 * completion.
	 */
	class AddJobTask extends AbstractCancellable<Void> {

		private ArrayList<Node> nodes;
		private boolean overwrite;
		int taskType;

		private String savePath;

		AddJobTask(ArrayList<Node> nodes, boolean overwrite, String path,
				int jobType) {
			this.nodes = nodes;
			this.overwrite = overwrite;
			this.taskType = jobType;
			this.savePath = path;
		}

		public Void execute() {
			if (isCancelled())
				return null;

			AppLog.logToFile("downloaderf", "添加 " + nodes.size() + " 个文件到下载队列。");
			SQLiteDatabase db = context.dbHelper.getWritableDb();
			HashSet<String> nidCache = new HashSet<String>(nodes.size());
			dedupeNodes(nodes, nidCache, db, this);
			if (isCancelled())
				return null;
			boolean done = insertJobs(nodes, nidCache, overwrite,
					db, this, savePath, taskType);
			if (isCancelled())
				return null;

			postMessage(131072012,
					new Object[] { done, taskType });
			postMessage(131072001, new Object[0]);
			refresh();
			return null;
		}

	}

	/**
	 * Walking backwards lets removal by index leave unvisited entries in place, and it keeps the
	 * last occurrence of each node id. For example, [A, B, A] becomes [B, A]. nidCache ends with
	 * every distinct id, and insertJobs uses it to pick matching database rows.
	 */
	private final void dedupeNodes(ArrayList<Node> nodes,
			HashSet<String> nidCache, SQLiteDatabase db, Cancellable<?> cancellable) {
		ArrayList<Node> children = new ArrayList<Node>();
		for (int i = nodes.size() - 1; i >= 0; i--) {
			if (cancellable.isCancelled()) {
				return;
			}

			Node n = nodes.get(i);
			if (nidCache.contains(n.nid))
				nodes.remove(i);
			else
				nidCache.add(n.nid);

		}

		if (children.size() != 0) {
			nodes.addAll(children);
			AppLog.debug(
					"downloader",
					"There are dirs in submited node list, after expanding dirs, job size is "
							+ nodes.size());
		}


		for (Node n : nodes) {
			if (cancellable.isCancelled())
				break;

			// Nodes that are not a FileNode are skipped. insertJobs also skips such nodes, so
			// any FileNode after them is still added.
			if (!(n instanceof FileNode))
				continue;

			if (TextUtils.isEmpty(((FileNode) n).path_remote))
				;


			if (n.countSize == 0)
				;
		}
	}

	/**
	 * Splits on / or \ and returns true only when a segment is exactly "..". For example, "a/../b"
	 * gives true, "a..b" gives false, and null gives false.
	 */
	private static boolean hasParentSegment(String p) {
		if (p == null)
			return false;
		for (String s : p.split("[/\\\\]")) {
			if ("..".equals(s))
				return true;
		}
		return false;
	}

	/**
	 * Existing rows are read by column position: 0 id, 4 nid, 11 status, 14 local file, 19 modify
	 * time. These indexes must match queryAfterId's column order. Only rows whose nid is being
	 * added are kept.
	 */
	private final boolean insertJobs(ArrayList<Node> nodes,
			HashSet<String> nidCache, boolean overwrite, SQLiteDatabase db,
			Cancellable<?> cancellable, String path, int jobType) {
		HashMap<String, String> localFileMap = new HashMap<String, String>();
		HashMap<String, Integer> statusMap = new HashMap<String, Integer>();
		int newJobCount = 0;
		HashMap<String, Long> idMap = new HashMap<String, Long>();
		HashMap<String, Long> modifyTimeMap = new HashMap<String, Long>();

		Cursor cur = null;
		try {
			cur = jobDao.queryAfterId(db, 0);
			while (cur.moveToNext() && !cancellable.isCancelled()) {
				String cursor_nid = cur.getString(4);
				if (nidCache.contains(cursor_nid)) {
					modifyTimeMap.put(cursor_nid, cur.getLong(19));
					localFileMap.put(cursor_nid, cur.getString(14));
					idMap.put(cursor_nid, cur.getLong(0));
					statusMap.put(cursor_nid, cur.getInt(11));
				}
			}

		} finally {
			MiscUtils.closeQuietly(cur);
		}

		AppLog.startThreadTimer("doAddDownloadJobStep2");

		ArrayList<Long> m1Ids = new ArrayList<Long>();
		ArrayList<Long> changePauseIds = new ArrayList<Long>();
		try {
			db.beginTransaction();
			int i = 0;
			for (Node n : nodes) {
				if (!(n instanceof FileNode))
					continue;
				if (cancellable.isCancelled())
					break;
				FileNode f = (FileNode) n;
				long id = 0;
				boolean addjob = false;
				// A node with no row becomes a new job. An unfinished row is reset later through
				// resetJob. A finished row is re-downloaded only when its local file size or the
				// stored modify time differs from the node. Otherwise it is kept, its finished
				// time is refreshed, and 131072015 is posted.
				if (!localFileMap.containsKey(f.nid)) {
					addjob = true;
				} else if (statusMap.get(f.nid).intValue() != 10000) { // 未下载完成重置job
					addjob = false;
					changePauseIds.add(idMap.get(f.nid));
				} else {
					String localFile = localFileMap.get(f.nid);
					long oldModifyTime = 0;
					if (modifyTimeMap.get(f.nid) != null) {
						oldModifyTime = modifyTimeMap.get(f.nid);
					}
					if (localFile != null) {
						if (f.countSize != new File(localFile).length()
								|| oldModifyTime != f.modify_time) {
							addjob = true;
							jobDao.updateByNid(db, f.nid);
						} else {
							addjob = false;
							m1Ids.add(idMap.get(f.nid));
							postMessage(131072015, new Object[] { f });
						}
					}
				}
				if (addjob) {
					// targetFolder ends up holding the destination file path: its parent directory
					// is created, and the ".tmp" name is derived from it.
					String targetFolder = "";

					if (!TextUtils.isEmpty(f.path_local)) {
						targetFolder = f.path_local;
					} else {
						// Remote paths with a ".." segment are skipped so the download cannot land
						// outside the save directory. Skipped nodes post no 131072007 and are not
						// counted toward the batch commit.
						if (hasParentSegment(f.path_remote)) {
							AppLog.debug("downloader",
									"Skipping node with relative parent reference in remote path: "
											+ f.nid);
							continue;
						}
						if (path == null) {
							targetFolder = FileUtils.joinPaths(new String[] {
									context.downloadDir
											.getAbsolutePath(),
									f.path_remote });
						} else {
							targetFolder = FileUtils.joinPaths(new String[] {
									path, f.path_remote });
						}
					}

					File f0 = new File(targetFolder);
					if (!f0.isDirectory())
						f0.getParentFile().mkdirs();

					String targetFile = MiscUtils
							.nextAvailableFileName(targetFolder);
					// Downloads are written under a ".tmp" name, which completeJob strips on
					// success. If canonicalisation fails, an empty path is stored.
					final File targetFile2 = new File(targetFile
							+ ".tmp");
					String targetPath = "";
					try {
						targetPath = targetFile2.getCanonicalPath();
					} catch (IOException e) {
						e.printStackTrace();
					}

					id = jobDao.insertTask(f, db, overwrite,
							targetPath, jobType);
					state.setIndex(n.nid, 0);
					if (n != null) {
						state.adjustStats(id, n.countSize, 0, true);
					}

					newJobCount++;
				} else {
					id = idMap.get(n.nid);
				}
				postMessage(131072007, new Object[] { id, n.nid });

				i++;
				// Commits every 300 processed file nodes and opens a new transaction, which bounds
				// the size of each transaction on long lists.
				if (i % 300 == 0) {
					db.setTransactionSuccessful();
					db.endTransaction();
					db.beginTransaction();
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		AppLog.debug("doAddDownloadJobStep2",
				"\n## doAddDownloadJobStep21, time taken: "
						+ AppLog.stopThreadTimer("doAddDownloadJobStep2"));

		if (changePauseIds.size() > 0) {
			db.beginTransaction();
			try {
				for (long id : changePauseIds) {
					if (cancellable.isCancelled()) {
						break;
					}
					// resetJob runs inside the open transaction on db, while it fetches its own
					// database handles.
					resetJob(id);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		if (m1Ids.size() > 0) {
			db.beginTransaction();
			try {
				for (long id : m1Ids) {
					if (cancellable.isCancelled()) {
						break;
					}
					jobDao.updateFinishedTime(id,
							System.currentTimeMillis(), db);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		postMessage(131072016, new Object[] {
				newJobCount, changePauseIds.size(), nodes.size() });

		// Returns true only when every submitted node was an already finished, unchanged file. For
		// example, three unchanged finished nodes give 3 == 3.
		return (nodes.size() == m1Ids.size());
	}
}
