/*
 * Owns the process-wide cloud session. It is a lazily created singleton that holds the shared
 * FlexCloudCore state, the network monitor, and each transfer, sync and contacts component. login
 * binds a user by opening a per-account database, scheduler and directories, then eagerly builds
 * the upload, download, progress and media-sync parts and starts the SMS, call-log and auto-sync
 * work. onStart stops every component; onFinish then tears them down and nulls them, so the lazy
 * getters build fresh ones at the next login. The getters wire the progress manager to the upload
 * and download workers whichever is created first.
 */
package com.qihoo.flexcloud.core.manager;

import android.app.Application;
import android.content.Context;

import com.qihoo.flexcloud.core.beans.User;
import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.db.CloudDbHelper;
import com.qihoo.flexcloud.core.db.ManagedDatabaseHolder;
import com.qihoo.flexcloud.core.init.CoreEnv;
import com.qihoo.flexcloud.core.manager.util.Dispatcher2;
import com.qihoo.flexcloud.core.manager.util.NetworkMonitor;
import com.qihoo.flexcloud.core.module.autosync.AutoSyncHelper;
import com.qihoo.flexcloud.core.module.calllog.CallLogLight;
import com.qihoo.flexcloud.core.module.media.ThumbnailCache;
import com.qihoo.flexcloud.core.module.sms.SmsModule;
import com.qihoo.flexcloud.core.module.sms.SmsModuleBase;
import com.qihoo.flexcloud.core.net.ApiClient;
import com.qihoo.flexcloud.core.net.IpRank;
import com.qihoo.flexcloud.core.util.MiscUtils;
import com.qihoo.flexcloud.core.util.Scheduler;
import com.qihoo.flexcloud.core.util.TaskListener;
import com.qihoo.flexcloud.module.account.AccountApi;
import com.qihoo.flexcloud.module.sync.AutoSyncService;

import java.io.File;

public class GlobalManager extends Dispatcher2 {

	/**
	 * Set once by getInstance and never cleared here, so the same manager and its network monitor
	 * live on across logout and the next login.
	 */
	private static GlobalManager instance;
	private static Application app;
	private LowPriorityExecutor workerPool;
	private TransferProgressManager jobQueue;
	private UploadWorker uploadDisk;
	private DownloadManager2 downloadDisk;
	private TransferManager2 transferManager;
	private MediaSyncManager blockSync;
	private ContactManager indexManager;
	private AppManager cleaner;
	private SmsModuleBase statsProvider;
	private CallLogLight syncModule;

	/**
	 * True from onStart until the next login; isCancelled and isLoggedIn read it.
	 */
	private boolean stopping = false;
	public FlexCloudCore appState;
	private NetworkMonitor networkMonitor;
	private NetworkChangeHandler callbacks;


	
	/**
	 * getTaskRunner already runs inside this constructor, so the progress manager exists before
	 * any worker, and its sampler feeds the network monitor.
	 */
	private GlobalManager() {
		app = (Application)CoreEnv.appContext;
		appState = new FlexCloudCore();
		// Mode 0 is Context.MODE_PRIVATE.
		appState.preferences = app.getSharedPreferences("flexcloud_default", 0);
		networkMonitor = new NetworkMonitor(getTaskRunner().getSampler());
		appState.services.networkMonitor = networkMonitor;
		networkMonitor.register(app);
		callbacks = new NetworkChangeHandler(appState);
		networkMonitor.addListener(callbacks);
	}

	/**
	 * Synchronized on the class, so concurrent first calls build only one instance.
	 */
	public static final synchronized GlobalManager getInstance() {
		if (instance == null) {
			AppLog.debug("global-manager", "######## Creating new instance of GlobalManager.");
			instance = new GlobalManager();
		}
		return instance;
	}

	public void login(User user, AccountApi.BackupChangeListener listener) {
		// stopping is cleared first so isLoggedIn turns true once the user is set below.
		this.stopping = false;
		this.appState.resetRunning();
		// Each account gets its own database file; for example, account "abc" opens
		// "flexcloud_abc.db" at schema version 4.
		CloudDbHelper dbHelper = new CloudDbHelper(app,
				"flexcloud_" + user.accountName + ".db", null, 4);
		this.appState.dbHelper = new ManagedDatabaseHolder(dbHelper);
		this.appState.user = user;
		this.appState.scheduler = new Scheduler(app,
				"flexcloud_" + this.appState.user.accountName);
		// The cache directory is per account, while downloads share a ".c" directory under storage
		// and uploads use its "img" subdirectory, which is created if missing.
		this.appState.cacheDir = new File(CoreEnv.storageDir, this.appState.user.accountName);
		this.appState.downloadDir = new File(CoreEnv.storageDir, ".c");
		this.appState.uploadDir = new File(this.appState.downloadDir, "img");

		this.appState.contentResolver = app.getContentResolver();

		if (!this.appState.uploadDir.isDirectory()) {
			this.appState.uploadDir.mkdirs();
		}
		// A new ErrorHandler per login ties error handling to this session's listener.
		this.appState.services.errorHandler = new ErrorHandler(this.appState, listener);
		this.networkMonitor.updateConfig(getTaskRunner().getSampler());
		ApiClient.addNoPreferHttpsApi("Upload.block");
		ApiClient.addNoPreferHttpsApi("Download.downloadBlock");

		// Download, upload and the task runner are each built here; each getter attaches itself to
		// the progress manager, which already exists, and getBlockSync then reuses all three plus
		// the transfer manager.
		getDownloadDisk();
		getUploadDisk();
		getTaskRunner();
		getBlockSync();

		getStatsProvider().startInit();
		getSyncModule().startInit();

		// The scan interval defaults to 14400000 ms, four hours, when the preference is unset.
		long autoSyncInterval = this.appState.preferences.getLong(
				"global_sync_scan_time", 14400000L);
		AutoSyncHelper.start(autoSyncInterval);
		AutoSyncService.startSync(app, false);
	}

	/**
	 * Only stops the session through onStart; the database and components stay in place until
	 * onFinish runs.
	 */
	public void logout(Context context, boolean flag) {
		MiscUtils.cancelAllNotifications(context);
		AutoSyncHelper.stop();
		this.onStart();
	}

	public boolean isLoggedIn() {
		// Example: after logout stopping is true, so this is false even though the user stays set
		// until onFinish clears it.
		return !isCancelled() && currentUser() != null;
	}

	public User currentUser() {
		return (this.appState != null ? this.appState.user : null);
	}

	/**
	 * Components not built yet are null in this array; callers skip null entries.
	 */
	private final TaskListener[] allComponents() {
		TaskListener[] closables = { workerPool, uploadDisk, downloadDisk, transferManager,
				jobQueue, blockSync, indexManager, statsProvider, syncModule, cleaner };
		return MiscUtils.asArray(closables);
	}

	@Override
	public void onStart() {
		AppLog.debug("global-manager", "############## Stopping GlobalManager.");
		this.stopping = true;
		appState.onStart();
		// Each component is stopped in its own try block, so one that throws does not keep the
		// rest from stopping.
		for (TaskListener component : allComponents()) {
			if (component == null) {
				continue;
			}

			try {
				AppLog.debug("global-manager",
						"Stopping " + component.getClass().getName());
				component.onStart();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		AppLog.debug("global-manager", "############## GlobalManager Stopped");
	}

	@Override
	public void onFinish() {
		AppLog.debug("global-manager", "############## Destroying GlobalManager.");

		for (TaskListener component : allComponents()) {
			if (component == null) {
				continue;
			}

			try {
				AppLog.debug("global-manager", "Destroying "
						+ component.getClass().getName());
				// Components are finished only when the manager was stopped first; otherwise they
				// are just dropped by the nulling below.
				if (isCancelled()) {
					component.onFinish();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		// The database holder is stopped through its onStart only if it is not already cancelled,
		// and the user is cleared along with it.
		if (this.appState != null && this.appState.dbHelper != null
				&& !this.appState.dbHelper.isCancelled()) {
			this.appState.dbHelper.onStart();
			this.appState.dbHelper = null;
			this.appState.user = null;
		}

		// Detaching the workers from the network change handler and the monitor keeps the
		// discarded instances from receiving further network callbacks.
		this.callbacks.primaryListener = null;
		this.callbacks.secondaryListener = null;

		if (this.blockSync != null) {
			this.networkMonitor.removeListener(this.blockSync);
		}
		// Nulling every component lets the lazy getters rebuild them at the next login; even the
		// progress manager is recreated there by getTaskRunner.
		this.workerPool = null;
		this.uploadDisk = null;
		this.downloadDisk = null;
		this.transferManager = null;
		this.jobQueue = null;
		this.blockSync = null;
		this.indexManager = null;
		this.cleaner = null;
		this.statsProvider = null;
		this.syncModule = null;

		ThumbnailCache.clear();

		AppLog.debug("global-manager", "############## GlobalManager Destroyed.");
	}

	@Override
	public boolean isCancelled() {
		return this.stopping;
	}

	public FlexCloudCore getAppState() {
		return this.appState;
	}

	/**
	 * Whichever of the progress manager and the two disk workers is created later connects them,
	 * so creation order does not matter.
	 */
	public final synchronized TransferProgressManager getTaskRunner() {
		if (this.jobQueue == null) {
			this.jobQueue = new TransferProgressManager();
			if (this.downloadDisk != null) {
				this.jobQueue.setSecondarySource(this.downloadDisk);
			}
			if (this.uploadDisk != null) {
				this.jobQueue.setTransferSource(this.uploadDisk);
			}
		}
		return this.jobQueue;
	}

	public synchronized UploadWorker getUploadDisk() {
		if (this.uploadDisk == null) {
			this.uploadDisk = new UploadWorker("upload_disk", "uploadblock_disk", this.appState,
					new IpRank(), null);
			// The upload worker becomes the network handler's primary listener; the download
			// worker set in getDownloadDisk is the secondary one.
			callbacks.primaryListener = this.uploadDisk;
			if (this.jobQueue != null) {
				this.jobQueue.setTransferSource(this.uploadDisk);
			}
		}
		return this.uploadDisk;
	}

	public synchronized DownloadManager2 getDownloadDisk() {
		if (this.downloadDisk == null) {
			this.downloadDisk = new DownloadManager2("download_disk", "downloadblock_disk",
					this.appState);
			callbacks.secondaryListener = this.downloadDisk;
			if (this.jobQueue != null) {
				this.jobQueue.setSecondarySource(this.downloadDisk);
			}
		}
		return this.downloadDisk;
	}


	public synchronized TransferManager2 getTransferManager() {
		if (transferManager == null) {
			transferManager = new TransferManager2(appState, getUploadDisk(),
					getDownloadDisk());
		}
		return transferManager;
	}


	/**
	 * MediaSyncManager needs all the other transfer parts, so this call builds any that are
	 * missing, then subscribes to network changes; onFinish unsubscribes it.
	 */
	public synchronized MediaSyncManager getBlockSync() {
		if (this.blockSync == null) {
			this.blockSync = new MediaSyncManager(this.appState, getUploadDisk(),
					getDownloadDisk(), getTransferManager(), getTaskRunner());
			this.networkMonitor.addListener(this.blockSync);
		}
		return this.blockSync;
	}

	public SmsModuleBase getStatsProvider() {
		if (this.statsProvider == null) {
			this.statsProvider = new SmsModule(app, this.appState);
		}
		return this.statsProvider;
	}

	public CallLogLight getSyncModule() {
		if (this.syncModule == null) {
			this.syncModule = new CallLogLight(app, this.appState);
		}
		return this.syncModule;
	}


	public synchronized ContactManager getIndexManager() {
		if (this.indexManager == null) {
			this.indexManager = new ContactManager(app, this.appState);
		}
		return this.indexManager;
	}

	public synchronized AppManager getCleaner() {
		if (this.cleaner == null) {
			this.cleaner = new AppManager(app, this.appState);
		}
		return this.cleaner;
	}

	/**
	 * Reads the monitor's current connectivity, whereas getNetworkType detects the type afresh
	 * from the app context and returns an empty string when detection throws.
	 */
	public boolean isNetworkAvailable() {
		return this.networkMonitor.isCurrentlyConnected();
	}

	public String getNetworkType() {
		try {
			return NetworkMonitor.detectNetworkType(CoreEnv.appContext);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public IpRank getIpRank() {
		return this.networkMonitor.getIpRank();
	}

}
