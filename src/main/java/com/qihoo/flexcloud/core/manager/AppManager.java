/*
 * Runs app backup and restore for the signed-in user against the cloud app API. Each request
 * becomes an Invocation queued on a cached thread pool registered under a per-instance name, and
 * invoke maps its action string to a private worker method. Results reach listeners through
 * sendEvent, which dispatch turns into BackupCallback or RestoreCallback calls, or reach a single
 * callback through posted tasks. Backup uploads installed packages missing from the DAO's upload
 * records. Restore writes download rows, then workers repeatedly claim the first pending row,
 * download it and resubmit themselves. The flags, runningNodes and the progress counters are
 * shared by workers and guarded by the instance lock.
 */
package com.qihoo.flexcloud.core.manager;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.qihoo.flexcloud.core.db.AppNodeDao;
import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.manager.task.NamedThreadFactory;
import com.qihoo.flexcloud.core.manager.util.Dispatcher;
import com.qihoo.flexcloud.core.manager.util.ManagedInvoker;
import com.qihoo.flexcloud.core.manager.util.NetworkMonitor;
import com.qihoo.flexcloud.core.module.app.AppDownloader;
import com.qihoo.flexcloud.core.module.app.AppNameComparator;
import com.qihoo.flexcloud.core.module.app.AppPackageStore;
import com.qihoo.flexcloud.core.net.CloudApi;
import com.qihoo.flexcloud.core.util.CallbackPoster;
import com.qihoo.flexcloud.core.util.DataUtils;
import com.qihoo.flexcloud.core.util.ManagedRuntimeException;
import com.qihoo.flexcloud.core.util.MiscUtils;
import com.qihoo.flexcloud.module.CompleteCallback;
import com.qihoo.flexcloud.module.ErrorCallback;
import com.qihoo.flexcloud.module.ErrorUtils;
import com.qihoo.flexcloud.module.ProgressCallback;
import com.qihoo.flexcloud.module.StateCallback;
import com.qihoo.flexcloud.module.app.AppCallback;
import com.qihoo.flexcloud.module.app.AppCallbacks;
import com.qihoo.flexcloud.module.app.AppNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class AppManager extends ManagedInvoker {

	/**
	 * Each key selects one worker method in invoke; startBackup and triggerDownload submit
	 * ACTION_BACKUP and ACTION_DOWN_APP from inside this class.
	 */
	private static String ACTION_BACKUP = "async_backup";
	private static String ACTION_RECOVERY = "async_recovery";
	private static String ACTION_RECOVERY_LIST = "async_recovery_list";
	private static String ACTION_DOWN_APP = "async_down_app";
	private static String ACTION_GET_RUN_LIST = "get_run_list";
	private static String ACTION_PAUSE_JOBS = "pause_jobs";
	private static String ACTION_RESUME_JOBS = "resume_jobs";

	private static String ACTION_GET_LOCAL_COUNT = "get_local_count";
	private static String ACTION_GET_LOCAL_LIST = "get_local_list";
	private static String ACTION_GET_SERVER_COUNT = "get_server_count";
	private static String ACTION_GET_REMOTE_LIST = "get_remote_list";
	private static String ACTION_DELETE_NODE = "delete_node";
	private static String ACTION_CANCEL_NODE = "cancel_node";
	private static String ACTION_UN_BACKUP_COUNT = "un_backup_count";
	private static String ACTION_UN_BACKUP_LIST = "un_backup_list";

	/**
	 * Progress hook handed to AppDownloader.download; returning true tells the downloader to stop.
	 * A repeated progress value skips the database write and only checks for cancel or pause.
	 */
	class ProgressListener implements AppDownloader.ProgressCallback {

		@Override
		public boolean onProgress(AppNode node, int progress) {
			boolean cancelled = false;
			if (node.mProgress == progress) {
				// status 4: paused
				if (isCancelRequested()  || node.mStatus == 4) {
					cancelled = true;
				}
				return cancelled;
			}
			// Writes and reports only at 100, on the first move away from 0, or on multiples of 3.
			// A download stepping 1 to 100 therefore stores about 34 updates; at 50 nothing is
			// written and node.mProgress keeps the last stored value, such as 48.
			if (progress == 100 || node.mProgress == 0 || progress % 3 == 0) {
				node.mProgress = progress;
				dao.updateNodeFinishProgress(node, manager.dbHelper.getWritableDb());
				reportNodeProgress(node);
			}
			// status 4: paused, 0: reset
			if (isCancelRequested() || node.mStatus == 4 || node.mStatus == 0) {
				cancelled = true;
			}
			return cancelled;
		}
	}

	/**
	 * Backup percentage raised by advanceBackupStep and capped at 100; setBackupRunning resets it
	 * to 0.
	 */
	private int progress = 0;
	/**
	 * Read by advanceBackupStep and reportBackupError to turn a stop into the backup-cancel event;
	 * runBackup clears it at the start of each run.
	 */
	private boolean stopped = false;
	/**
	 * Set by cancelBackup and cleared by restoreNodes; runDownloadLoop, ProgressListener and the
	 * restore error and finish paths poll it.
	 */
	private boolean cancelRequested = false;
	/**
	 * Makes runBackup return at once while another run holds it.
	 */
	private boolean backupRunning = false;
	/**
	 * Lets triggerWorkers start workers only once per restore and gates the finish and cancel
	 * events to one per run.
	 */
	private boolean restoreRunning = false;
	/**
	 * Overall restore percentage built up by notifyNodeStatus from finished nodes;
	 * reportNodeProgress adds the running nodes' share on top.
	 */
	private int progressBase = 0;
	/**
	 * Number of active download rows for the current restore, used as the divisor for each node's
	 * share; zeroed when the restore stops.
	 */
	private int totalCount = 0;

	private final ProgressListener progressListener;
	private final AppNodeDao dao;
	/**
	 * Number of download workers triggerWorkers starts; each worker resubmits itself, so this is
	 * the restore's parallelism.
	 */
	private int dispatchCount = 1;
	private Application context;
	/**
	 * Key for this instance's pool in the executor; the second-resolution timestamp separates
	 * instances created in different seconds.
	 */
	private String threadName;
	
	/**
	 * Nodes currently claimed by a worker, keyed by package name and read or changed under the
	 * instance lock. pauseNodes and cancelBackup change statuses through these same objects so a
	 * live ProgressListener sees them.
	 */
	private HashMap<String, AppNode> runningNodes = new HashMap<String, AppNode>();

	/**
	 * Registers a cached pool under threadName so every submit here targets it; shutdown removes
	 * the same key.
	 */
	public AppManager(Application context,
			FlexCloudCore man) {
		super(man);
		this.context = context;
		this.manager = man;
		this.dao = new AppNodeDao("local_app_up",
				"local_app_down");
		progressListener = new ProgressListener();
		threadName = "app-manager-"
				+ MiscUtils.secondFormat.format(new Date());
		executor.register(threadName, Executors
				.newCachedThreadPool(new NamedThreadFactory(threadName)));
	}

	/**
	 * Runs on the pool thread. Arguments are cast by position without checks, so each caller must
	 * pass exactly the types its action expects; a null or unmatched action does nothing.
	 */
	@Override
	protected void invoke(Invocation task, String action, Object... args) {
		if (action == null) {
			return;
		}
		if (ACTION_GET_REMOTE_LIST.equals(action)) {
			this.listServerApps((AppCallback) args[0]);
		} else if (ACTION_BACKUP.equals(action)) {
			this.runBackup();
		} else if (ACTION_RECOVERY.equals(action)) {
			this.restoreFromServer((String) args[0]);
		} else if (ACTION_DOWN_APP.equals(action)) {
			this.runDownloadLoop();
		} else if (ACTION_RECOVERY_LIST.equals(action)) {
			this.restoreNodes((ArrayList<AppNode>) args[0], (String) args[1]);
		} else if (ACTION_PAUSE_JOBS.equals(action)) {
			this.pauseNodes((ArrayList<AppNode>) args[0]);
		} else if (ACTION_RESUME_JOBS.equals(action)) {
			this.resumeNodes((ArrayList<AppNode>) args[0]);
		} else if (ACTION_GET_LOCAL_COUNT.equals(action)) {
			this.countInstalled((ProgressCallback) args[0],(boolean) args[1]);
		} else if (ACTION_GET_SERVER_COUNT.equals(action)) {
			this.countServerApps((ProgressCallback) args[0]);
		}else if (ACTION_DELETE_NODE.equals(action)) {
			this.deleteServerApps((ArrayList<AppNode>) args[0], (CompleteCallback) args[1]);
		}else if(ACTION_GET_RUN_LIST.equals(action)){
			this.listRunningNodes((AppCallback) args[0]);
		}else if(ACTION_CANCEL_NODE.equals(action)){
			this.cancelBackup((ProgressCallback) args[0]);
		}else if(ACTION_GET_LOCAL_LIST.equals(action)){
			this.listInstalledApps((AppCallback) args[0],(boolean)args[1]);
		}else if(ACTION_UN_BACKUP_COUNT.equals(action)){
			this.countUnbacked((StateCallback)args[0]);
		} else if(ACTION_UN_BACKUP_LIST.equals(action)){
			this.listUnbacked((AppCallback) args[0]);
		}

	}

	/**
	 * Synchronized on the instance, the same monitor that guards the flags and runningNodes.
	 */
	@Override
	public synchronized void addListener(Dispatcher listener) {
		super.addListener(listener);
	}

	@Override
	public synchronized void removeListener(Dispatcher listener) {
		super.removeListener(listener);
	}

	/**
	 * Returns at once; runBackup does the work on the pool.
	 */
	public void startBackup() {
		executor.submit(threadName, new Invocation(ACTION_BACKUP));
	}

	/**
	 * Queues one more pass of runDownloadLoop; each pass handles one node and calls this again,
	 * which forms a worker loop.
	 */
	private void triggerDownload() {
		executor.submit(threadName, new Invocation(ACTION_DOWN_APP));
	}

	/**
	 * After the network checks, advanceBackupStep offsets 2, 10, 10, 10, 20 and 100 take progress
	 * to 2, 12, 22, 32, 52 and then 100, and each step returns early once a stop is seen. The
	 * finally block clears backupRunning on every exit, including early returns.
	 */
	private void runBackup() {
		if (isBackupRunning()) {
			return;
		}
		try {
			setBackupRunning(true);
			setStopped(false);
			// backup begin
			sendEvent(176947201);
			// check net
			if (!NetworkMonitor.isNetworkConnected(context)) {
				// 1: no network
				reportBackupError(1,
						ErrorUtils.describeCode(1));
				return;
			}
			// Off wifi, backup fails with code 2 only when the scheduler reports pending uploads;
			// with none it goes ahead on any connection.
			if (!NetworkMonitor.isWifi(context)
					&& this.hasPendingUploads()) {
				// 2: not on wifi
				reportBackupError(2, ErrorUtils.describeCode(2));
				return;
			}
			// get local installed app list
			if (advanceBackupStep(2, 1)) {
				return;
			}
			HashMap<String, AppNode> installedList = MiscUtils.getInstalledApps(context);
			// get local app list which has be backed up
			if (advanceBackupStep(10, 1)) {
				return;
			}
			HashSet<String> appIdSet = this.dao.queryUpPackages(manager.dbHelper.getReadableDb());
			// check and get new installed app list
			if (advanceBackupStep(10, 2)) {
				return;
			}
			// Collects installed packages absent from the uploaded set; when every package is
			// already recorded, an empty list is still sent to the server.
			ArrayList<String> idList = new ArrayList<String>();
			for (AppNode node : installedList.values()) {
				if (!appIdSet.contains(node.mPackageName)) {
					idList.add(node.mPackageName);
				}
			}
			// send new app list to server
			if (advanceBackupStep(10, 3)) {
				return;
			}
			AppPackageStore store = CloudApi.AppApi.uploadApps(idList, manager.user);
			
			if (advanceBackupStep(20, 4)) {
				return;
			}
			AppLog.logToFile("AppManger", "backup success size:"+store.getMapCount()+"fail:"+store.getNameCount());
			// insert new app list to db
			this.dao.saveUpTasks(store, manager.dbHelper.getWritableDb());
			// An offset of 100 always caps progress at 100, whatever the earlier total.
			advanceBackupStep(100, 5);
			// backup finish
			sendEvent(176947204);
			// Records the time only if the base invoker is not cancelled.
			recordBackupTime();
		} catch (ManagedRuntimeException e) {
			reportBackupError(ErrorUtils.getErrorCode(e),
					ErrorUtils.getErrorMessage(e));
		} catch (JSONException e) {
			reportBackupError(30, e.getMessage());
		} catch (Exception e) {
			reportBackupError(-1, e.getMessage());
		} catch(OutOfMemoryError e) {
			reportBackupError(336, e.getMessage());
		}finally {
			setBackupRunning(false);
		}
	}

	/**
	 * Reconciles the given nodes with the download rows and starts the workers, storing APKs under
	 * dir/app, or cacheDir/app when dir is null. New packages and changed md5s are inserted,
	 * matching rows not at status 1 are updated, and rows at status 2 are left alone.
	 */
	public void restoreNodes(ArrayList<AppNode> downloadList, String dir) {
		if(!NetworkMonitor.isNetworkConnected(context)){
			reportRestoreErrorCode(1);
			return;
		}
		if (dir == null) {
			dir = manager.cacheDir.getAbsolutePath();
		}
		File apkDir = new File(dir, "app");
		if (!apkDir.exists()) {
			if (!apkDir.mkdir()) {
				reportRestoreErrorCode(411);
			}
		}
		// Clears an earlier cancel so the new workers are not stopped on their first check.
		setCancelRequested(false);
		AppLog.verbose("AppManger", "restore list");
		// Packages from queryPausedPackages that no worker holds in runningNodes are passed to
		// markPackagesStatus4; ones still claimed are left to their workers.
		HashSet<String> dbSet = this.dao.queryPausedPackages(manager.dbHelper
				.getReadableDb());
		ArrayList<String> needClear = new ArrayList<String>();
		Set<String> runningNames = runningNodes.keySet();
		for (String name : dbSet) {
			if (!runningNames.contains(name)) {
				needClear.add(name);
			}
		}
		if (!DataUtils.isEmpty(needClear)) {
			this.dao.markPackagesStatus4(needClear, manager.dbHelper.getWritableDb());
		}

		HashMap<String, AppNode> dbMap = this.dao
				.queryNodesByPackage(manager.dbHelper.getReadableDb());
		AppLog.verbose("AppManger", "db size"+dbMap.size());

		ArrayList<AppNode> inserList = new ArrayList<AppNode>();
		ArrayList<AppNode> needChangeList = new ArrayList<AppNode>();
		try {
			for (AppNode node : downloadList) {
				String packageName = node.mPackageName;
				// Every node gets the path apkDir/<package>.apk and status 1 before the
				// comparison, so updated rows are stored as status 1.
				node.mFilePath = apkDir.getAbsolutePath() + File.separator
						+ node.mPackageName + ".apk";
				node.mStatus = 1;
				if (dbMap.containsKey(packageName)) {
					AppNode local = dbMap.get(packageName);
					if (local.mStatus == 2) {
						AppLog.verbose("AppManger", "db RUNING");
					} else {
						// Example: a row with md5 A at status 5 and an incoming md5 B is inserted
						// as a new row; incoming md5 A updates the row; md5 A with the row at
						// status 1 changes nothing. A null md5 on either side always updates.
						if (node.md5 != null && local.md5 != null) {
							if (!node.md5.equals(local.md5)) {
								inserList.add(node);
								AppLog.verbose("AppManger", "db md5");
								continue;
							} else if (local.mStatus != 1) {
								// if db exist and equal, just change imcomplete
								// to fresh
								needChangeList.add(node);
							}
						} else {
							needChangeList.add(node);
							AppLog.verbose("AppManger", "md5 null");
						}
					}
				} else {
					inserList.add(node);
				}
			}

			if (!inserList.isEmpty()) {
				this.dao.insertDownloadNodes(inserList, manager.dbHelper.getWritableDb());
			}
			

			if (!needChangeList.isEmpty()) {
				AppLog.verbose("AppManger", "needChange"+needChangeList.size());
				dao.updateDownloadNodes(needChangeList, manager.dbHelper.getWritableDb());
			}
			(AppManager.this).progressBase = 0; 
			ArrayList<AppNode> nodes = dao.queryActiveNodes(manager.dbHelper.getReadableDb());
			(AppManager.this).totalCount = nodes.size();
			// restore ready
			sendEvent(176947210, nodes);
			// If a restore is already running this returns early, and the running workers pick up
			// the new rows from the database.
			this.triggerWorkers();
		} catch (ManagedRuntimeException e) {
			reportRestoreError(ErrorUtils.getErrorCode(e),
					ErrorUtils.getErrorMessage(e));
			return;
		}
	}

	/**
	 * Restores every app in the server list; failures fetching the list are reported here, while
	 * later failures are handled inside restoreNodes.
	 */
	private void restoreFromServer(String dir) {
		try {
			HashMap<String, AppNode> remoteMap = CloudApi.AppApi.getAppList(
					manager.user);
			ArrayList<AppNode> downloadList = new ArrayList<AppNode>();
			downloadList.addAll(remoteMap.values());
			this.restoreNodes(downloadList, dir);
		} catch (ManagedRuntimeException e) {
			reportRestoreError(ErrorUtils.getErrorCode(e),
					ErrorUtils.getErrorMessage(e));
		} catch (JSONException e) {
			reportRestoreError(30, e.getMessage());
		}
	}

	/**
	 * One worker step: claim a pending node, skip it when an equal or newer version is installed,
	 * otherwise download it, then resubmit. With no pending node the worker ends, and the restore
	 * is reported finished only when runningNodes is empty.
	 */
	private void runDownloadLoop() {
		if (this.isCancelRequested()) {
			this.cancelRestore();
			return;
		}
		AppNode node = this.takeNextNode();
		if (node == null) {
			if (this.hasNoRunning()) {
				this.finishRestore();
			}
			return;
		}
		notifyNodeStatus(node);
		PackageInfo info = MiscUtils.getPackageInfo(context,
				node.mPackageName);
		// Example: installed versionCode 12 against node version 10 or 12 gives status 6 with no
		// download; installed 9, or not installed, downloads.
		if (info != null && info.versionCode >= node.mVersionCode) {
			// already installed: status 6
			node.mStatus = 6;
			node.mFinishSize = node.mFileSize;
			node.mProgress = 100;
			this.dao.updateNodeProgress(node, manager.dbHelper.getWritableDb());
			AppLog.verbose("AppManger", "finish one "+node.mAppName);
			this.removeRunningNode(node.mPackageName);
			notifyNodeStatus(node);
		} else {
			int state = AppDownloader.download(node,
					progressListener).resultCode;
			this.applyDownloadResult(node, state);
			AppLog.verbose("AppManger", "finish one"+node.mAppName);
			this.dao.updateNodeProgress(node, manager.dbHelper.getWritableDb());
			this.removeRunningNode(node.mPackageName);
		}
		// Checked again after the node, so a cancel during the download ends this worker instead
		// of queuing another pass.
		if (this.isCancelRequested()) {
			this.cancelRestore();
			return;
		}
		this.triggerDownload();

	}

	/**
	 * The query and the status update both run inside synchronized(dao), so two workers cannot
	 * both read the same first pending row before it is marked running. Locks are taken as dao
	 * then this; taking them in the other order elsewhere could deadlock.
	 */
	private AppNode takeNextNode() {
		AppNode node = null;
		// get-waiting-from-db action only one thread can do at same time
		synchronized(dao){
			node = dao
					.queryFirstPendingNode(manager.dbHelper.getReadableDb());
			 if (node == null) {
				 return null;
			 }
			 // update global running list
			 synchronized (this) {
				 runningNodes.put(node.mPackageName, node);
			 }
			 // The status is set to 2 before updateNodeStatus so the stored row reads running. That
			 // keeps queryFirstPendingNode from handing this node out again.
			 node.mStatus = 2;
			this.dao.updateNodeStatus(node, manager.dbHelper.getWritableDb());
			AppLog.error("AppManger", "start down" + node.mAppName);
		}
		return node;

	}
	
	private void removeRunningNode(String mPackageName){
		synchronized(this){
			runningNodes.remove(mPackageName);
		}
		
	}
	
	private boolean hasNoRunning(){
		synchronized(this){
			return runningNodes.isEmpty();
		}
	}

	/**
	 * restoreRunning is set before any submit, so a second call returns early. The 300 ms sleeps
	 * run on the calling thread between submits.
	 */
	private void triggerWorkers() {
		if (this.isRestoreRunning()) {
			return;
		}
		this.setRestoreRunning(true);
		for (int i = 0; i < this.dispatchCount; ++i) {
			this.triggerDownload();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}// stagger the worker starts
		}
	}

	/**
	 * Maps the downloader's result code to a status: 0 gives 3, 3 gives 0 unless pauseNodes
	 * already set 4, which is kept, and any other code gives 5. notifyNodeStatus then adds this
	 * node's share to the overall progress.
	 */
	private void applyDownloadResult(AppNode node, int state) {
		if (state == 0) {
			node.mStatus = 3;
		} else if (state == 3) {
			// pause down
			if (node.mStatus != 4) {
				node.mStatus = 0;
			}
		} else {
			node.mStatus = 5;
		}
		notifyNodeStatus(node);
	}

	private void countInstalled(final ProgressCallback callback,boolean isCheck) {
		int count = MiscUtils.countInstalledApps(context,isCheck);
		post(new IntCallbackTask(this, callback, count));
	}

	/**
	 * Posts every installed app sorted by AppNameComparator.
	 */
	private void listInstalledApps(final AppCallback callback, boolean isCheck){
		HashMap<String, AppNode> appList = MiscUtils.loadInstalledApps(context,isCheck);
		ArrayList<AppNode> result = new ArrayList<AppNode>();
		result.addAll(appList.values());
		Collections.sort(result, new AppNameComparator());
		post(new AppListNotifyTask(this, callback, result));
	}

	/**
	 * Reads the active rows straight from the database rather than from runningNodes.
	 */
	private void listRunningNodes(final AppCallback callback) {
		ArrayList<AppNode> result = dao
				.queryActiveNodes(manager.dbHelper.getReadableDb());
		post(new AppListDeliverTask(this, callback, result));
	}
	
	/**
	 * Stores the count in the scheduler before posting it to the callback.
	 */
	private void countServerApps(final ProgressCallback callback) {
		try {
			int count = CloudApi.AppApi.getAppCount(manager.user);
			manager.scheduler.setServerCount(count);
			post(new IntCallbackTask(this, callback, count));
		} catch (ManagedRuntimeException e) {
			deliverError(callback, ErrorUtils.getErrorCode(e),
					ErrorUtils.getErrorMessage(e));
		} catch (JSONException e) {
			deliverError(callback, 30, e.getMessage());
		}
	}

	/**
	 * Merges the server list with device and database state before posting. Installed packages get
	 * status 6. A database row with the same md5 lends status 3 with its file path when that file
	 * still exists, or status 5. Any other node keeps the status the API gave it.
	 */
	private void listServerApps(final AppCallback callback) {
		ArrayList<AppNode> result = new ArrayList<AppNode>();
		// combine local info 
		ArrayList<String> pacakgeList = MiscUtils.getInstalledPackageNames(context);
		try {
			HashMap<String, AppNode> map = CloudApi.AppApi.getAppList(
					manager.user);
			// just compare md5 and id
			HashMap<String, AppNode> localMap = this.dao
					.queryNodesByPackage(manager.dbHelper.getReadableDb());
			for (AppNode node : map.values()) {
				String mPacakgeName = node.mPackageName;
				String md5 = node.md5;
				//installed this app in device
				if(pacakgeList.contains(mPacakgeName)){
					node.mStatus = 6;
					continue;
				}
				// if this app is in db
				if (localMap.containsKey(mPacakgeName)) {
					AppNode st = localMap.get(mPacakgeName);
					if (md5 != null && st.md5 != null && st.md5.equals(md5)) {
						if(st.mStatus==3){
							//check file exist,if not,just keep fresh status here
							if(new File(st.mFilePath).exists()){
								node.mStatus = 3;
								node.mFilePath=st.mFilePath;
							}
						}else if((st.mStatus==5)){
							node.mStatus=5;
						}
					}
				}
			}
			result.addAll(map.values());
			Collections.sort(result, new AppNameComparator());
			post(new AppListDispatchTask(this, callback, result));
		} catch (ManagedRuntimeException e) {
			deliverError(callback,
					ErrorUtils.getErrorCode(e), ErrorUtils.getErrorMessage(e));
		} catch (JSONException e) {
			deliverError(callback,30, e.getMessage());
		} catch (Exception e) {
			this.deliverError(callback, -1,
					e.getMessage());
		}
	}

	/**
	 * Sends only package names to the server; database rows are not touched, and the callback gets
	 * either the void task or an error code.
	 */
	private void deleteServerApps(ArrayList<AppNode> appList,
			CompleteCallback callback) {
		try {
			ArrayList<String> removeIds = new ArrayList<String>();
			for (AppNode node : appList) {
				removeIds.add(node.mPackageName);
			}
			CloudApi.AppApi.deleteApps(
					removeIds, manager.user);
			AppLog.logToFile("AppManger", "delete:"+appList.size());
			post(new VoidNotifyTask(this, callback));
		} catch (ManagedRuntimeException e) {
			e.printStackTrace();
			deliverError(callback, ErrorUtils.getErrorCode(e),
					ErrorUtils.getErrorMessage(e));
		} catch (JSONException e) {
			e.printStackTrace();
			deliverError(callback, 30, e.getMessage());
		} catch (Exception e) {
			deliverError(callback, -1,
					e.getMessage());
		}
	}

	/**
	 * Writes status 4 to the rows first, then sets 4 on any live node, so its ProgressListener
	 * stops the download at the next callback and applyDownloadResult keeps 4 instead of 0.
	 */
	private void pauseNodes(ArrayList<AppNode> list) {
		this.dao.markNodesStatus4(list, manager.dbHelper
				.getWritableDb());
		//set status 
		synchronized (this) {
			for (AppNode node : list) {
				String name = node.mPackageName;
				if (runningNodes.containsKey(name)) {
					runningNodes.get(name).mStatus = 4;
				}
			}
		}
	}

	/**
	 * Rows go back to status 1 so takeNextNode can claim them. totalCount is recounted only when
	 * no restore runs; during a run the earlier total is kept.
	 */
	private void resumeNodes(ArrayList<AppNode> list) {
		this.dao.markNodesStatus1(list, manager.dbHelper
				.getWritableDb());
		if (!this.isRestoreRunning()) {
			(AppManager.this).totalCount = dao.queryActiveNodes(manager.dbHelper.getReadableDb()).size();
		}
		this.triggerWorkers();
	}

	private void deliverError(ErrorCallback callback, int code, String message) {
		this.post(new StatusNotifyTask(this, callback, code, message));
	}

	/**
	 * Returns false instead of failing when manager or scheduler is null or manager is cancelled.
	 */
	public boolean isServerReady(){
		if(manager==null
				||manager.scheduler==null
				||manager.isCancelled()){
			return false;
		}
		return manager.scheduler.isServerReady();
	}
	
	/**
	 * Returns true whether or not the scheduler was updated.
	 */
	public boolean setScheduleEnabled(boolean enabled){
		if(manager!=null
				&&manager.scheduler!=null
				&&!manager.isCancelled()){
			manager.scheduler.setEnabled(enabled);
		}
		return true;
	}
	
	/**
	 * Defaults to false on the same conditions, so runBackup's wifi check then lets backup
	 * proceed.
	 */
	public boolean hasPendingUploads(){
		if(manager==null
				||manager.scheduler==null
				||manager.isCancelled()){
			return false;
		}
		return manager.scheduler.hasPendingUploads();
	}
	private void recordBackupTime() {
		if (!isCancelled()) {
			manager.scheduler.setLastBackupTime(System
					.currentTimeMillis());
		}
	}

	public boolean isBackupRunning() {
		synchronized (this) {
			return backupRunning;
		}
	}

	/**
	 * Resets progress to 0 on both start and end, so each run counts up from 0.
	 */
	private void setBackupRunning(boolean value) {
		synchronized (this) {
			progress = 0;
			if (backupRunning != value) {
				backupRunning = value;
			}
		}
	}

	private boolean isRestoreRunning() {
		synchronized (this) {
			return restoreRunning;
		}
	}

	/**
	 * Only an actual change resets progressBase; stopping also zeros totalCount, and a call with
	 * the current value leaves progress as it is.
	 */
	private void setRestoreRunning(boolean value) {
		synchronized (this) {
			if (restoreRunning != value) {
				restoreRunning = value;
				progressBase = 0;
				if (!restoreRunning) {
					totalCount = 0;
				}
			}
		}
	}
	private boolean isStopped() {
		synchronized (this) {
			return stopped;
		}
	}

	private void setStopped(boolean value) {
		synchronized (this) {
			if (stopped != value) {
				stopped = value;
			}
		}
	}
	
	private boolean isCancelRequested() {
		synchronized (this) {
			return cancelRequested;
		}
	}

	public void setCancelRequested(boolean value) {
		synchronized (this) {
			if (cancelRequested != value) {
				cancelRequested = value;
			}
		}
	}

	/**
	 * Without a login the result is the count of all installed packages. Logged in, progress 30,
	 * 50 and 100 are posted around the lookup, then the number of installed packages missing from
	 * the upload set; 40 installed with 35 recorded gives 5.
	 */
	private void countUnbacked(final StateCallback callback){
		if(!GlobalManager.getInstance().isLoggedIn()){
			CallbackPoster.ProgressPoster.
			postResult(this, callback, MiscUtils.getInstalledApps(context).size());
			return;
		}
		HashMap<String,AppNode> local=MiscUtils.getInstalledApps(context);
		CallbackPoster.ProgressPoster.postProgress(this, callback, 30);
		HashSet<String> set=this.dao.queryUpPackages(manager.dbHelper.getReadableDb());
		CallbackPoster.ProgressPoster.postProgress(this, callback, 50);
		int count=0;
		for(String k:local.keySet()){
			if(!set.contains(k)){
				++count;
			}
		}
		CallbackPoster.ProgressPoster.postProgress(this, callback, 100);
		CallbackPoster.ProgressPoster.postResult(this, callback, count);
	}
	
	/**
	 * Follows the same rule as countUnbacked but posts the app list and no progress.
	 */
	private void listUnbacked(final AppCallback callback){
		HashMap<String,AppNode> local=MiscUtils.getInstalledApps(context);
		ArrayList<AppNode> list=new ArrayList<AppNode>();
		if(!GlobalManager.getInstance().isLoggedIn()){
			list.addAll(local.values());
		}else{
			HashSet<String> set=this.dao.queryUpPackages(manager.dbHelper.getReadableDb());
			for(String id:local.keySet()){
				if(!set.contains(id)){
					list.add(local.get(id));
				}
			}
		}
		post(new AppListSubmitTask(this, callback, list));
	}
	/*
	 * return true means stopped
	 */
	private boolean advanceBackupStep(int offset, int subStep) {
		boolean needStop = false;
		if (this.isStopped()) {
			needStop = true;
			// backup cancel
			this.sendEvent(176947203);
			return needStop;
		}

		// Caps at 100: at 92 an offset of 10 gives 100, not 102.
		if (progress + offset >= 100) {
			progress = 100;
		} else {
			progress += offset;
		}
		// backup progress
		sendEvent(176947202, subStep, progress);
		return needStop;
	}

	/**
	 * A stop turns any error into the cancel event; otherwise an offline device replaces the code
	 * with 1 so listeners see the no-network case. Codes 1814 and 9043 disable scheduling on both
	 * paths.
	 */
	private void reportBackupError(int code, String message) {
		if (this.isStopped()) {
			this.sendEvent(176947203);
		} else {
			if (!NetworkMonitor.isNetworkConnected(context)) {
				code = 1;
			}
			AppLog.logToFile("AppManger", "backup error"+code);
			
			// backup error
			sendEvent(176947205, code, message);
		}
		if (code == 1814||code==9043) {
			// disable scheduled app backup for these error codes
			this.setScheduleEnabled(false);
		}
	}

	/**
	 * Overall restore percentage while a node downloads: progressBase plus the average progress of
	 * running nodes divided by totalCount. Example: base 33, totalCount 3, running nodes at 60 and
	 * 30 give 33 + 45 / 3 = 48. With totalCount 0 the node's own progress is sent.
	 */
	private void reportNodeProgress(AppNode node) {
		int maxProgress = 0;
		if (totalCount == 0) {
			maxProgress = node.mProgress;
		} else {
			int total = 0;
			int taskCount = 0;
			// runningNodes is read here under the lock that removeRunningNode and hasNoRunning
			// take. taskCount is 0 once the map has been cleared.
			synchronized (this) {
				for (AppNode n : runningNodes.values()) {
					++taskCount;
					total += n.mProgress;
				}
				if (taskCount == 0 || totalCount == 0) {
					maxProgress = progressBase;
				} else {
					maxProgress = progressBase + (total / taskCount) / totalCount;
				}
			}
		}
		// restore node progress
		sendEvent(176947211, maxProgress, node);
	}

	/**
	 * A node at status 2 sends only its status; any other status counts as finished for the bar,
	 * so one share is added to progressBase before both events go out.
	 */
	private void notifyNodeStatus(AppNode node) {
		if (node.mStatus != 2) {
			int maxProgress;
			synchronized (this) {
				// Each non-running status adds a fixed 100/totalCount to the base. With totalCount
				// 3 that is 33 per node, so the base can stop short of 100. restoreNodes and
				// resumeNodes set totalCount before the workers start.
				int deltaProgress = 100 / totalCount;
				progressBase += deltaProgress;
				maxProgress = progressBase;
			}
			sendEvent(176947211, maxProgress, node);
		}
		// restore node status
		sendEvent(176947215, node, node.mStatus);
	}

	/**
	 * A pending cancel becomes the cancel event; otherwise an offline device forces code 1, and
	 * restoreRunning is cleared so triggerWorkers can start again.
	 */
	private void reportRestoreError(int code, String message) {
		if (this.isCancelRequested()) {
			this.cancelRestore();
		} else {
			if (!NetworkMonitor.isNetworkConnected(context)) {
				code = 1;
			}
			AppLog.logToFile("AppManger", "restore error"+code);

			// restore error
			this.sendEvent(176947214, code, message);
			this.setRestoreRunning(false);
		}
	}

	/**
	 * Matches reportRestoreError but takes its message from ErrorUtils.describeCode.
	 */
	private void reportRestoreErrorCode(int code) {
		if (this.isCancelRequested()) {
			this.cancelRestore();
		} else {
			if (!NetworkMonitor.isNetworkConnected(context)) {
				code = 1;
			}
			AppLog.logToFile("AppManger", "restore error"+code);
			this.sendEvent(176947214, code,
					ErrorUtils.describeCode(code));
			this.setRestoreRunning(false);
		}
	}
	
	/**
	 * A cancel requested by the time the last worker ends is reported as cancel instead of finish.
	 */
	public void finishRestore() {
		if(this.isCancelRequested()){
			this.cancelRestore();
		}else{
			// only report finish while a restore is running
			if (this.isRestoreRunning()) {
				// restore finish
				this.sendEvent(176947213);
				AppLog.verbose("AppManger", "push finish");
			}
			this.setRestoreRunning(false);
		}
	}

	/**
	 * Sends the cancel event at most once per run, since restoreRunning is cleared after the first
	 * call.
	 */
	public void cancelRestore() {
		AppLog.verbose("AppManger", "cancel ");
		if (this.isRestoreRunning()) {
			// restore cancel
			this.sendEvent(176947212);
		}
		this.setRestoreRunning(false);
	}
	
	public void notifyRestoreStatus(String pacakgeName){
		// restore change
		this.sendEvent(176947216,pacakgeName);
	}

	/**
	 * Stops the restore: sets cancelRequested, resets active rows through resetActiveNodes, sets
	 * every live node to 0 so its ProgressListener ends the download, and empties runningNodes.
	 * The row count from the DAO goes to the callback.
	 */
	private void cancelBackup(final ProgressCallback callback){
		setCancelRequested(true);
		int ret = this.dao.resetActiveNodes(manager.dbHelper
				.getWritableDb());
		synchronized (this) {
			for (AppNode n : runningNodes.values()) {
				n.mStatus = 0;
			}
			runningNodes.clear();
		}
		post(new IntDeliverTask(this, callback, ret));
		AppLog.verbose("AppManger", "cancel count"+ret);
	}
	
	/**
	 * Called for each listener on every sendEvent; an event reaches only listeners of the matching
	 * callback type, and params are cast in the order sendEvent passed them, such as (subStep,
	 * progress) for backup progress.
	 */
	@Override
	protected void dispatch(Dispatcher dispatcher, int event, Object... params) {
		switch (event) {
		case 176947201: // backup begin
			if (dispatcher instanceof AppCallbacks.BackupCallback) {
				((AppCallbacks.BackupCallback) dispatcher)
						.onBegin();
			}
			break;
		case 176947202: // backup progress
			if (dispatcher instanceof AppCallbacks.BackupCallback) {
				((AppCallbacks.BackupCallback) dispatcher).onProgress(
						(Integer) params[0], (Integer) params[1]);
			}
			break;
		case 176947203: // backup cancel
			if (dispatcher instanceof AppCallbacks.BackupCallback) {
				((AppCallbacks.BackupCallback) dispatcher)
						.onCancel();
			}
			break;
		case 176947204: // backup finish
			if (dispatcher instanceof AppCallbacks.BackupCallback) {
				((AppCallbacks.BackupCallback) dispatcher)
						.onFinish();
			}
			break;
		case 176947205: // backup error
			if (dispatcher instanceof AppCallbacks.BackupCallback) {
				((AppCallbacks.BackupCallback) dispatcher).onError(
						(Integer) params[0], (String) params[1]);
			}
			break;

		case 176947210: // restore ready
			if (dispatcher instanceof AppCallbacks.RestoreCallback) {
				((AppCallbacks.RestoreCallback) dispatcher).onReady(
						(ArrayList<AppNode>) params[0]);
			}
			break;
		case 176947211: // restore node progress
			if (dispatcher instanceof AppCallbacks.RestoreCallback) {
				((AppCallbacks.RestoreCallback) dispatcher).onNodeProgress(
						(Integer) params[0], (AppNode) params[1]);
			}
			break;
		case 176947212: // restore cancel
			if (dispatcher instanceof AppCallbacks.RestoreCallback) {
				((AppCallbacks.RestoreCallback) dispatcher).onCancel();
			}
			break;
		case 176947213: // restore finish
			if (dispatcher instanceof AppCallbacks.RestoreCallback) {
				((AppCallbacks.RestoreCallback) dispatcher).onFinish();
			}
			break;
		case 176947214: // restore error
			if (dispatcher instanceof AppCallbacks.RestoreCallback) {
				((AppCallbacks.RestoreCallback) dispatcher).onError(
						(Integer) params[0], (String) params[1]);
			}
			break;
		case 176947215: // restore node status
			if (dispatcher instanceof AppCallbacks.RestoreCallback) {
				((AppCallbacks.RestoreCallback) dispatcher).onNodeStatus(
						(AppNode) params[0], (Integer) params[1]);
			}
			break;
		case 176947216: // restore change
			if (dispatcher instanceof AppCallbacks.RestoreCallback) {
				((AppCallbacks.RestoreCallback) dispatcher).onChange((String)params[0]);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Removes this instance's pool key after the base shutdown.
	 */
	@Override
	public void shutdown() {
		super.shutdown();
		executor.remove(threadName);
	}

}
