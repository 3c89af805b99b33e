/*
 * Keeps the gallery's view of which photos are backed up to the cloud by merging two maps keyed by
 * photo id: backup records from the server side and the photo list from the cloud drive.
 * loadServerImageData starts both loads at once. CloudDataCallback and ServerDataCallback store
 * each result and call mergeIfLoaded, which merges only once both have arrived, replaces
 * backupData and notifies BackupDataListeners on the main thread. YunpanEventCallback,
 * PhotoListCallback and ImageListCallback feed restore, upload, photo node and album events back
 * in, and these changes are saved through ImageDBHelper and pushed to DataManager.
 */
package com.qihoo.gallery.data.bucket;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.qihoo.flexcloud.module.photo.PhotoBackupItem;
import com.qihoo.flexcloud.module.photo.PhotoNode;
import com.qihoo.gallery.R;
import com.qihoo.gallery.data.Model.BackupImageMode;
import com.qihoo.gallery.data.Model.BackupMode;
import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.Model.ImageMode;
import com.qihoo.gallery.data.Model.ServerImageMode;
import com.qihoo.gallery.data.db.ImageDBHelper;
import com.qihoo.gallery.data.loader.DataLoadingState;
import com.qihoo.gallery.data.loader.ImagePathLoader;
import com.qihoo.gallery.yunpan.BackupAndRestoreManager;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.DateUtils;
import com.qihoo.utils.Logger;
import com.qihoo.utils.Md5Utils;
import com.qihoo.utils.ScreenUtils;
import com.qihoo.utils.ToastUtils;
import com.qihoo.utils.thread.ThreadUtils;
import com.qihoo360.accounts.login.UserLoginManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BackupDataManager {
	static final String LOG_TAG = "BackupDataManager";

	public static String cloudDataEndAction = "broadcast_action_cloud_data_get_end";

	/**
	 * Single shared instance, created lazily on the first getInstance call; creating it also
	 * registers the callbacks in initialize.
	 */
	private static BackupDataManager instance;
	/**
	 * Last merged result, photo id to mode; replaced wholesale by serverData after each merge and
	 * read by getBackupMode.
	 */
	private Map<String, BaseMode> backupData = new HashMap<String, BaseMode>();
	/**
	 * Latest results of the two async loads, written by ServerDataCallback and CloudDataCallback
	 * just before they call mergeIfLoaded.
	 */
	Map<String, BaseMode> serverData;
	Map<String, BaseMode> cloudData;
	/**
	 * Album images keyed by String.valueOf(mId), rebuilt by ImageListCallback and used by
	 * onBackupSuccess to find the image behind a backed-up path.
	 */
	Map<String, BaseMode> imagePathMap = new HashMap<String, BaseMode>();
	/**
	 * Set by each callback on success and reset by loadServerImageData, so a merge runs only after
	 * both loads of the same round have arrived.
	 */
	boolean serverDataLoaded = false;
	boolean cloudDataLoaded = false;
	/**
	 * Blocks a second load round while one is in flight; cleared in mergeIfLoaded, on either load
	 * failure and on logout.
	 */
	boolean loading = false;
	/**
	 * Set when a merge found cloud entries without a thumbnail URL and started a new round; forces
	 * the next merge to notify even if the entry count is unchanged.
	 */
	private boolean reloadPending = false;
	private String albumName;
	/**
	 * True from login until the cloud list load ends, on success or failure, or until logout;
	 * cleared by sendCloudDataEndBroadcast.
	 */
	public boolean cloudSyncing = false;
	Set<BackupDataListener> listeners = new HashSet<BackupDataManager.BackupDataListener>();
	/**
	 * Set true only by a successful server load; syncCloud does nothing while it is false.
	 */
	boolean serverDataReady = false;
	private BackupAndRestoreManager.BackupListener yunpanListener = new YunpanEventCallback(this);
	DataChangeListener photoNodeListener = new PhotoListCallback(
			this);

	private BackupDataManager() {
		super();
		backupData = new HashMap<String, BaseMode>();
		initialize();
	}

	public static BackupDataManager getInstance() {
		if (instance == null) {
			instance = new BackupDataManager();
		}
		return instance;
	}

	/**
	 * Subscribes to restore and backup events, to DataManager list changes and to changes of the
	 * album bucket named by the photo_album_name string, which also becomes albumName, the bucket
	 * name given to merged cloud entries.
	 */
	private void initialize() {
		loading = false;
		albumName = AppContext.getAppContext().getString(R.string.photo_album_name);
		if (yunpanListener != null) {
			BackupAndRestoreManager.getInstance().addListener(yunpanListener);
		}
		if (photoNodeListener != null) {
			DataManager.getInstance().addListener(photoNodeListener);
		}
		BucketDataManager.getInstance().addBucketDataChangeListener(
				albumName, new ImageListCallback(
						this));
	}

	/**
	 * Synchronous variant: loads backup records and local cloud images directly on the calling
	 * thread, merges them, makes the result the current backupData and notifies listeners with
	 * reload false.
	 */
	public void loadAllData(Map<String, BaseMode> mData) {
		// get server map
		Logger.debug(LOG_TAG, "getBackupImageData load server begin");
		Map<String, BaseMode> serverData = com.qihoo.gallery.data.loader.BackupDataManager
				.loadBackupRecords();
		// get cloud map
		Logger.debug(LOG_TAG, "getBackupImageData load cloud begin");
		Map<String, BaseMode> cloudData = DataLoadingState.loadLocalImages();
		// merge
		Logger.debug(LOG_TAG, "ServerImageLoader merge begin");
		mergeServerData(serverData, cloudData);

		Logger.debug(LOG_TAG, "ServerImageLoader notify begin");
		backupData = serverData;
		notifyListeners(false, serverData);

	}

	public void loadServerImageData() {
		Logger.debug(LOG_TAG, "getServerImageData");
		// A call while a round is running returns at once, so each round finishes before another
		// starts.
		if (loading) {
			Logger.debug(LOG_TAG, "ServerImageData is loading, return at once");
			return;
		} else {
			loading = true;
		}
		// Both flags are reset so results from an earlier round don't count; the merge then waits
		// for both new callbacks, whichever arrives last.
		cloudDataLoaded = false;
		serverDataLoaded = false;
		DataLoadingState.Callback cloudCall = new CloudDataCallback(this);
		DataLoadingState.getInstance().loadCloudList(cloudCall);

		DataLoadingState.Callback serverCall = new ServerDataCallback(this);
		com.qihoo.gallery.data.loader.BackupDataManager.getInstance().startSync(serverCall);
	}

	/**
	 * Called by each load callback and does nothing until both have arrived. loading is cleared
	 * before merging because mergeServerData may start a new round through loadServerImageData.
	 */
	final void mergeIfLoaded() {
		if (serverDataLoaded && cloudDataLoaded) {
			loading = false;
			// merge server and cloud
			mergeServerData(serverData, cloudData);
			// notify backup UI
			if (reloadPending|| backupData.size() != serverData.size()) {
				notifyListeners(true, serverData);
				reloadPending = false;
			}
			backupData = serverData;
		}
	}

	/**
	 * Ignored until server data is ready; isForce true starts a full cloud sync, false only
	 * refreshes it.
	 */
	public void syncCloud(boolean isForce) {
		if (!this.serverDataReady) {
			return;
		}
		ThreadUtils.runOnMainThread(new CloudSyncTask(this, isForce));
	}

	private void mergeServerData(Map<String, BaseMode> serverList,
			Map<String, BaseMode> yunpanList) {
		// Mutates serverList in place into the merged result and may change fields on cloud
		// entries; does nothing if either map is null or the cloud map is empty.
		if (yunpanList == null || serverList == null || yunpanList.size() == 0) {
			return;
		}
		// server data need fill mPhotoNode mBucketDisplayName mData from
		// backupList
		fillBackupFields(serverList, yunpanList);
		// remove the not in cloud
		removeStaleEntries(serverList, yunpanList);

		// merge the cloud (add the not in server ,and check the disappeared in
		// local)
		boolean newAdded = false;
		// Metadata is filled and stale entries are dropped before this loop, so it only sees
		// server entries still present in the cloud. A cloud image missing from server data is
		// added under albumName; a server entry marked isRemovedInOther is replaced by the cloud
		// entry carrying the old local path; otherwise the server entry takes the cloud photo
		// node.
		for (Map.Entry<String, BaseMode> entry : yunpanList.entrySet()) {
			String name = entry.getKey();
			ServerImageMode image = (ServerImageMode) entry.getValue();
			if (!serverList.containsKey(name)) {
				// add cloud to server
				image.mBucketDisplayName = albumName;
				// A cloud entry without a thumbnail URL counts as incomplete, so after the loop a
				// fresh load round is started.
				if (image.thumbnailUrl == null) {
					newAdded = true;
				}
				serverList.put(image.nid, image);
				continue; // 如果有信息丢失,则重新获取.
			} else {
				BaseMode temp = serverList.get(name);
				// Server entries that are not BackupImageMode are left as they are.
				if (temp instanceof BackupImageMode) {
					if (((BackupImageMode) temp).isRemovedInOther) {
						image.mData = ((BackupImageMode) temp).mData;
						image.mBucketDisplayName = albumName;

						if (image.thumbnailUrl == null) {
							newAdded = true;
						}
						serverList.put(image.nid, image);
					} else {
						((BackupImageMode) temp).mPhotoNode = image.mPhotoNode;
					}
				}
			}
		}
		if (newAdded == true) {
			Logger.debug(LOG_TAG, "some thumb url is null , reloadServerData");
			loadServerImageData();
			// reloadPending is set after the call so the merge of the new round notifies listeners
			// whatever the entry count.
			reloadPending = true;
		}
	}

	/**
	 * Marks each server entry whose local path DataManager no longer knows as isRemovedInOther,
	 * and removes entries whose key is missing from the cloud map; removal goes through the
	 * iterator so the map can shrink during the walk. Every server value must be a BackupImageMode
	 * or the cast fails.
	 */
	private void removeStaleEntries(Map<String, BaseMode> serverList,
			Map<String, BaseMode> yunpanList) {
		Iterator<Map.Entry<String, BaseMode>> iter = serverList.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, BaseMode> mapEntry = iter.next();
			String key = mapEntry.getKey();
			BackupImageMode imageMode = (BackupImageMode) mapEntry.getValue();
			if (DataManager.getInstance().getMode(imageMode.mData) == null) {
				imageMode.isRemovedInOther = true;
			}
			if (!yunpanList.containsKey(key)) {
				iter.remove();
			}
		}
	}

	/**
	 * Probes one stored BackupImageMode; only if its photo node, bucket name and display name are
	 * all empty does it copy metadata from the matching cloud entry into each server entry found
	 * in both maps and save each one.
	 */
	private void fillBackupFields(Map<String, BaseMode> serverList,
			Map<String, BaseMode> yunpanList) {
		if (serverList == null || yunpanList == null) {
			return;
		}
		// 检查数据是否完整，如果不完整，进行填充
		BackupImageMode result = (BackupImageMode) ImageDBHelper.getInstance()
				.load(new BackupImageMode());
		if (result == null
				|| !(TextUtils.isEmpty(result.mPhotoNodeString)
						&& TextUtils.isEmpty(result.mBucketDisplayName) && TextUtils
							.isEmpty(result.mDisplayName))) {
			return;
		}
		Logger.debug(LOG_TAG,
				"verifyBackupDataIsFull set value to serverList with yunpanList");
		for (Map.Entry<String, BaseMode> entry : serverList.entrySet()) {
			String name = entry.getKey();
			BackupMode value = (BackupMode) entry.getValue();
			if (yunpanList.containsKey(name)) {
				ServerImageMode yunImg = (ServerImageMode) yunpanList
						.get(name);
				value.mBucketDisplayName = albumName;
				value.mDisplayName = yunImg.mDisplayName;
				value.mTitle = yunImg.mTitle;
				value.mDateAdded = yunImg.mDateAdded;
				value.mDateModified = yunImg.mDateModified;
				value.mDateTaken = yunImg.mDateTaken;
				// mDateTakenFormat is derived from the copied mDateTaken, which Date reads as
				// milliseconds since the epoch.
				Date date = new Date(value.mDateTaken);
				value.mDateTakenFormat = DateUtils.formatDate(
						AppContext.getAppContext(), date);
				value.mDisplayName = yunImg.mDisplayName;
				value.mPhotoNode = yunImg.mPhotoNode;
				ImageDBHelper.getInstance().save(value);
			}
		}
	}

	/**
	 * Acts only for event 1 with a non-null mode. A BackupImageMode is updated in place; a
	 * ServerImageMode becomes a new BackupImageMode with account id, device id and type 1. Both
	 * get a restore time, an MD5 of the file at mData and isUpdataFailed set, are saved and pushed
	 * to DataManager; then an upload is scheduled and a toast shown.
	 */
	final void restoreMode(BaseMode mode, String url, int event, int state) {
		if (event == 1 && mode != null) {
			if (mode instanceof BackupImageMode) {
				((BackupImageMode) mode).isThumbnail = false;
				((BackupImageMode) mode).restoreTime = System
						.currentTimeMillis();
				((BackupImageMode) mode).strLastMd5 = Md5Utils
						.md5(new File(((BackupImageMode) mode).mData));
				((BackupImageMode) mode).isUpdataFailed = true;
				// An entry removed locally is pushed to DataManager by nid rather than by path,
				// after its flag is cleared and type set to 1.
				if (((BackupImageMode) mode).isRemovedInOther) {
					((BackupImageMode) mode).isRemovedInOther = false;
					((BackupImageMode) mode).type = 1;
					DataManager.getInstance().updateModeFromBackup(
							((BackupImageMode) mode).nid,
							3,
							(BackupImageMode) mode);
				} else {
					DataManager.getInstance().updateModeFromBackup(
							((BackupImageMode) mode).mData,
							3,
							(BackupImageMode) mode);
				}

				ImageDBHelper.getInstance().save(mode);
			} else if (mode instanceof ServerImageMode) {
				BackupImageMode backupImageMode = new BackupImageMode(
						(ServerImageMode) mode);
				backupImageMode.mData = mode.mData;
				backupImageMode.restoreTime = System.currentTimeMillis();
				backupImageMode.isThumbnail = false;
				backupImageMode.strLastMd5 = Md5Utils
						.md5(new File(mode.mData));
				backupImageMode.isUpdataFailed = true;
				backupImageMode.qid = DataManager.accountId;
				backupImageMode.m2 = ScreenUtils.getImei(AppContext
						.getAppContext());
				backupImageMode.type = 1;
				ImageDBHelper.getInstance().save(
						backupImageMode);
				DataManager.getInstance().updateModeFromBackup(
						((ServerImageMode) mode).nid,
						3, backupImageMode);
			}
			com.qihoo.gallery.data.loader.BackupDataManager.getInstance().scheduleUpload();
			ToastUtils.showShort(AppContext.getAppContext(), "恢复成功");
		}
	}

	private String getLastPathSegment(String str) {
		String[] tempArray = str.split("/");
		if (tempArray.length > 0) {
			return tempArray[tempArray.length - 1];
		} else {
			return null;
		}
	}

	/**
	 * Turns an uploaded local image into backup records: finds the image by the last segment of
	 * localPath in imagePathMap, saves a BackupImageMode with nid, account, device id and backup
	 * time, updates DataManager, then saves a matching ServerImageMode. If no image matches,
	 * nothing is saved.
	 */
	public void onBackupSuccess(String localPath, String nid) {
		// The map is filled from ImagePathLoader when empty, so a call before ImageListCallback
		// has fired can still find the image.
		if (imagePathMap == null || imagePathMap.isEmpty()) {
			imagePathMap = ImagePathLoader.getInstance().loadMap();
		}
		String key = getLastPathSegment(localPath);
		if (TextUtils.isEmpty(key)) {
			Logger.debug(LOG_TAG, "id invalid");
		}
		ImageMode mode = (ImageMode) imagePathMap.get(key);

		if (mode == null) {
			Logger.debug(LOG_TAG, "insertBackupData 通过uri查询不到信息");
			if (Logger.isDebug()) {
				ToastUtils.showShort(AppContext.getAppContext(),
						"insertBackupData 通过uri查询不到信息");
			}
		} else if (mode instanceof ImageMode) {
			BackupImageMode backupImageMode = new BackupImageMode(mode);
			backupImageMode.nid = nid;
			backupImageMode.qid = DataManager.accountId;
			backupImageMode.m2 = ScreenUtils.getImei(AppContext
					.getAppContext());
			backupImageMode.backupTime = System.currentTimeMillis();
			// An image counts as a system photo when its bucket is the album named albumName.
			backupImageMode.isSystemPhoto = mode.mBucketDisplayName.equals(albumName);
			backupImageMode.isUpdataFailed = true;
			boolean updateResult = ImageDBHelper.getInstance().save(
					backupImageMode);
			if (!updateResult) {
				Logger.debug(LOG_TAG, "onBackupSuccessExe update backupImageMode failed");
				if (Logger.isDebug()) {
					ToastUtils.showShort(AppContext.getAppContext(),
							"insertBackupData update backupImageMode failed");
				}
			}

			DataManager.getInstance().updateModeFromBackup(
					backupImageMode.mData, 3,
					backupImageMode);

			ServerImageMode serverImageMode = new ServerImageMode(
					backupImageMode);
			updateResult = ImageDBHelper.getInstance().save(serverImageMode);
			if (!updateResult) {
				Logger.debug(LOG_TAG, "onBackupSuccessExe update serverImageMode failed");
				if (Logger.isDebug()) {
					ToastUtils.showShort(AppContext.getAppContext(),
							"insertBackupData update serverImageMode failed");
				}

			}
		}
	}

	/**
	 * Called with a nid and the local path resolved for it; marks the stored record as a thumbnail
	 * with that file's MD5 and also puts it into backupData, so getBackupMode sees it before the
	 * next merge.
	 */
	void onThumbnailDone(String url, String thumbPath) {
		BackupImageMode mode = (BackupImageMode) ImageDBHelper.getInstance()
				.loadByNid(BackupImageMode.class, url);
		if (mode != null) {
			mode.isThumbnail = true;
			mode.strLastMd5 = Md5Utils.md5(new File(thumbPath));
			mode.isUpdataFailed = true;
			boolean updateResult = ImageDBHelper.getInstance().save(mode);
			if (!updateResult) {
				Logger.debug(LOG_TAG, "onBackupSuccessExe updateData failed");
			}
			DataManager.getInstance().updateModeFromBackup(
					mode.mData, 3, mode);
			backupData.put(mode.nid, mode);
		}
	}

	/**
	 * 本地数据过滤
	 */
	void filterBackedUp(HashSet<PhotoBackupItem> local) {
		// filter the existed
		Iterator<PhotoBackupItem> it = local.iterator();
		// Removes from the caller's set each item whose local path already has a stored
		// BackupImageMode, leaving only items not yet backed up.
		while (it.hasNext()) {
			PhotoBackupItem item = it.next();
			BackupImageMode backupModel = (BackupImageMode) ImageDBHelper
					.getInstance().loadByPath(BackupImageMode.class,
							item.localPath);
			if (backupModel != null) {
				it.remove();
			}
		}
		Logger.debug(BackupAndRestoreManager.logTag,
				"onAsyncBackupCallbackExe hashSet size :" + local.size());
	}

	/**
	 * 获取到新的nid信息
	 */
	void onPhotoNodesLoaded(ArrayList<PhotoNode> localPhotoNodes) {
		Logger.debug(LOG_TAG,
				"onPhotoNodeGetSuccessExe arrayList size:"
						+ localPhotoNodes.size());
		// For each node, matched by nid, the stored backup record, its DataManager entry, the
		// in-memory backupData entry and the stored server record all receive the new photo node;
		// nodes with no record are skipped.
		for (PhotoNode photoNode : localPhotoNodes) {
			BackupImageMode model = (BackupImageMode) ImageDBHelper
					.getInstance().loadByNid(BackupImageMode.class,
							photoNode.nid);
			if (model != null) {
				model.mPhotoNode = photoNode;
				ImageDBHelper.getInstance().save(model);
				DataManager.getInstance()
						.updateModeFromBackup(model.mData,
								3,
								model);
				BackupMode backupMode = (BackupMode) getBackupMode(model.nid);
				if (backupMode != null) {
					backupMode.mPhotoNode = photoNode;
				}
			}

			ServerImageMode temp = (ServerImageMode) ImageDBHelper
					.getInstance().loadByNid(ServerImageMode.class,
							photoNode.nid);
			if (temp != null) {
				temp.mPhotoNode = photoNode;
				ImageDBHelper.getInstance().save(temp);
			}
		}
	}

	/**
	 * serverDataReady is cleared so syncCloud waits for the new account's server data; a load
	 * round starts even when no user is logged in.
	 */
	public void onAccountLoggedIn() {
		if (UserLoginManager.getInstance().isLoggedIn()) {
			cloudSyncing = true;
			serverDataReady = false;
			DataManager.accountId = UserLoginManager.getInstance().getLoginInfo().qid;
			Logger.debug(LOG_TAG, "qid = " + DataManager.accountId);
		}
		loadServerImageData();
	}

	/**
	 * Listeners get reload true with null data, cached data is dropped, the cloud loading state is
	 * reset and the end broadcast sent; clearing loading lets the next login start a round.
	 */
	public void onLogout() {
		DataManager.accountId = null;
		ImageDBHelper.getInstance().releaseInstance();
		notifyListeners(true, null);
		backupData.clear();
		serverDataReady = false;
		DataLoadingState.getInstance().reset();
		sendCloudDataEndBroadcast();
		this.loading = false;
	}

	/**
	 * Only with an account set: schedules pending deletes and reloads the cloud data.
	 */
	public void onCloudListChanged(List arrayList) {
		if (!TextUtils.isEmpty(DataManager.accountId)) {
			com.qihoo.gallery.data.loader.BackupDataManager.getInstance().scheduleDeleteNow();
			DataLoadingState.getInstance().reloadCloudData();
		}
	}

	/**
	 * listeners is locked here and in removeListener; notification itself runs over a copy of the
	 * set.
	 */
	public void addListener(BackupDataListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeListener(BackupDataListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Posts the notification to the main thread, so listeners run there, after this call returns.
	 */
	private <T extends BaseMode> void notifyListeners(Boolean force,
			Map<String, T> data) {
		ThreadUtils.runOnMainThread(new ListenerNotifyTask(this, force, data));
	}

	public BaseMode getBackupMode(String nid) {
		if (this.backupData != null) {
			return this.backupData.get(nid);
		} else {
			return null;
		}
	}

	/**
	 * Clears cloudSyncing and sends a local broadcast with cloudDataEndAction to receivers inside
	 * this app.
	 */
	final void sendCloudDataEndBroadcast() {
		Logger.debug(LOG_TAG, "sendGetCloudDataEndBroadcast");
		cloudSyncing = false;

		Intent intent = new Intent(cloudDataEndAction);
		LocalBroadcastManager.getInstance(AppContext.getAppContext())
				.sendBroadcast(intent);

	}

	/**
	 * reload is true after async merges and logout, false after loadAllData; data is null on
	 * logout.
	 */
	public interface BackupDataListener<T extends BaseMode> {
		public void onDataChanged(Boolean reload, Map<String, T> data);
	}
}
