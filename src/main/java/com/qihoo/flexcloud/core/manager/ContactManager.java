/*
 * Keeps the device address book and a cloud contact store in step, and also serves restore, photo
 * upload and several read-only contact queries. Work arrives as keyed Invocations on a cached
 * thread pool registered under taskKey, and invoke routes each key to a private worker. A sync
 * repeats rounds until the server gives a final answer: mergeLocalContacts diffs the device
 * against the DbLocalContact mirror tables, buildUploadNodes turns pending mirror rows into a
 * compressed upload, and the reply's result code decides whether to apply remote changes, commit
 * upload results or stop. A restore downloads one server version and rebuilds device contacts and
 * mirror rows through restoreContacts. The restoring, cancelled, paused and photoSyncing flags are
 * guarded by the instance monitor, and progress and outcomes reach listeners as dispatch codes
 * that onDispatch translates into listener calls.
 */
package com.qihoo.flexcloud.core.manager;

import android.app.Application;
import android.content.ContentResolver;
import android.text.TextUtils;

import com.qihoo.flexcloud.core.contact.RankComparator;
import com.qihoo.flexcloud.core.contact.ContactNameComparator;
import com.qihoo.flexcloud.core.contact.accessor.ContactAccessor;
import com.qihoo.flexcloud.core.db.DbLocalContact;
import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.manager.task.NamedThreadFactory;
import com.qihoo.flexcloud.core.manager.util.Dispatcher;
import com.qihoo.flexcloud.core.manager.util.ManagedInvoker;
import com.qihoo.flexcloud.core.manager.util.NetworkMonitor;
import com.qihoo.flexcloud.core.module.contact.ContactData;
import com.qihoo.flexcloud.core.net.CloudApi;
import com.qihoo.flexcloud.core.net.JsonBeanParser;
import com.qihoo.flexcloud.core.util.CallbackPoster;
import com.qihoo.flexcloud.core.util.DataUtils;
import com.qihoo.flexcloud.core.util.ManagedRuntimeException;
import com.qihoo.flexcloud.core.util.MiscUtils;
import com.qihoo.flexcloud.module.ErrorCallback;
import com.qihoo.flexcloud.module.ErrorUtils;
import com.qihoo.flexcloud.module.FinishCallback;
import com.qihoo.flexcloud.module.PathListCallback;
import com.qihoo.flexcloud.module.ProgressCallback;
import com.qihoo.flexcloud.module.StateCallback;
import com.qihoo.flexcloud.module.contacts.ContactCard;
import com.qihoo.flexcloud.module.contacts.ContactGroup;
import com.qihoo.flexcloud.module.contacts.ContactsCallback;
import com.qihoo.flexcloud.module.contacts.ContactMerger;
import com.qihoo.flexcloud.module.contacts.ContactsSyncCallback;
import com.qihoo.flexcloud.module.contacts.PairListCallback;
import com.qihoo.flexcloud.module.contacts.listener.ContactRestoreListener;
import com.qihoo.flexcloud.module.contacts.listener.ContactSyncListener;
import com.qihoo.flexcloud.module.contacts.model.AddressBookDevice;
import com.qihoo.flexcloud.module.contacts.model.Contact;
import com.qihoo.flexcloud.module.contacts.model.ContactChange;
import com.qihoo.flexcloud.module.contacts.model.ContactEntity;
import com.qihoo.flexcloud.module.contacts.model.ContactSummary;
import com.qihoo.flexcloud.module.contacts.model.ContactVersion;
import com.qihoo.flexcloud.module.contacts.model.Photo;
import com.qihoo.flexcloud.module.contacts.model.RelatedContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the inherited executor, dispatch, post, handleRetry and isDestroyed members; every
 * long-running worker below runs on the pool keyed by taskKey.
 */
public class ContactManager extends ManagedInvoker {
	/**
	 * Supplies the scheduler (stored version, last sync time, sync and Wi-Fi settings), dbHelper
	 * for mirror-table access, the user passed to every CloudApi call, and the preferences holding
	 * the account type.
	 */
	FlexCloudCore session;
	private ContentResolver resolver;
	private Application app;
	private DbLocalContact localContactDb;
	/**
	 * Set for a contact sync and for a restore alike, so tryBeginRestoring lets only one of them
	 * run at a time; it also gates whether updateSyncProgress and getRestoreProgress report
	 * anything.
	 */
	private boolean restoring = false;
	/**
	 * Read by updateSyncProgress at each step; once true, a running sync stops at its next
	 * progress check and dispatches a cancel instead of an error.
	 */
	private boolean cancelled = false;
	/**
	 * Restore counterpart of cancelled: checked by updateRestoreProgress, dealRestoreProgress and
	 * restoreContacts between steps.
	 */
	private boolean paused = false;
	private boolean photoSyncing = false;
	/**
	 * Sync percentage sent to listeners, kept between 0 and 99 by updateSyncProgress and reset
	 * whenever restoring changes.
	 */
	private int syncProgress = 0;
	private int restoreProgress = 0;
	/**
	 * Set after a photo upload returns 1507 and a contact sync has been queued, so further 1507
	 * replies do not queue more syncs; cleared by the next successful upload.
	 */
	private boolean photoRetryPending = false;
	/**
	 * "contact-" plus a formatted timestamp, used both as the pool name and as the key for submit,
	 * handleRetry and shutdown.
	 */
	private String taskKey;
	/**
	 * Group-name-to-remote-id map, replaced on each buildUploadNodes that finds changes and read
	 * through getExtraInfo.
	 */
	private HashMap<String, String> extraInfo = new HashMap<String, String>();
	/**
	 * Cached from preferences; null or "-error" makes getDefaultAccountType query the device
	 * again.
	 */
	private String defaultAccountType = null;
	/**
	 * Item count not yet turned into progress, shared by dealSyncProgress and dealRestoreProgress;
	 * zeroed at the start of applyRemoteChanges and restoreContacts.
	 */
	private int stepProgress = 0;
	/**
	 * Holds pending steps once syncProgress reaches 60, so later steps move the bar at half speed.
	 */
	private int tempProgress = 0;
	/**
	 * Number of pending local changes found by buildUploadNodes; reported with remoteTotal in the
	 * sync success callback.
	 */
	private int localTotal = 0;
	/**
	 * Running count of remote items received over all rounds of one sync, from result 1/2 payloads
	 * and result 3 remote counts.
	 */
	private int remoteTotal = 0;
	private ContactAccessor contactHelper = ContactAccessor.getInstance();

	/**
	 * Builds the mirror-table accessor and a dedicated thread pool, then loads the cached account
	 * type; must run before any submit call because the pool is registered here.
	 */
	public ContactManager(Application app, FlexCloudCore core) {
		super(core);
		this.app = app;
		this.resolver = app.getContentResolver();
		localContactDb = new DbLocalContact("local_contact", "local_contact_group", "local_contact_photo");
		session = core;
		taskKey = "contact-" + MiscUtils.secondFormat.format(new Date());
		executor.registerPool(taskKey, Executors.newCachedThreadPool(new NamedThreadFactory(taskKey)));
		defaultAccountType = session.preferences.getString("default_account_type", null);
		// The cancelled flag starts equal to whether sync is enabled; syncContacts clears it at
		// its start, so this only affects progress checks made before a sync begins.
		setSyncCancelled(isSyncEnabled());
	}

	/**
	 * Synchronized on the same monitor as the state flags, so registering a listener waits while a
	 * flag accessor holds the lock.
	 */
	@Override
	public synchronized void register(Dispatcher dispatcher) {
		super.register(dispatcher);
	}

	@Override
	public synchronized void unregister(Dispatcher dispatcher) {
		super.unregister(dispatcher);
	}

	/**
	 * Runs on the pool thread for each submitted Invocation; a null key or an unknown key does
	 * nothing. Arguments are cast without checks, so callers must pass exactly the types and order
	 * each branch reads, or a ClassCastException or index error is thrown here.
	 */
	@Override
	protected void invoke(Invocation invocation, String key, Object... args) {
		if (key == null) {
			return;
		}
		if (key.equals("sync-contact")) {
			syncContacts();
		} else if (key.equals("contact-history")) {
			loadContactHistory((String) args[0], (Integer) args[1], (ContactsSyncCallback) args[2]);
		} else if (key.equals("contact-snapshot")) {
			loadSnapshot((String) args[0], (ContactsCallback) args[1]);
		} else if (key.equals("contact-snapshot-last")) {
			loadSnapshotLast((Boolean) args[0], (ContactsCallback) args[1]);
		} else if (key.equals("contact-restore-version")) {
			restoreByVersion((String) args[0], (Boolean) args[1]);
		} else if (key.equals("remote-contact-count")) {
			loadRemoteContactCount((ProgressCallback) args[0]);
		} else if (key.equals("local-contact-count")) {
			loadLocalContactCount((ProgressCallback) args[0]);
		} else if (key.equals("local-group-count")) {
			loadGroupCount((ProgressCallback) args[0]);
		} else if (key.equals("sync-contact-photo")) {
			syncPhotos();
		} else if (key.equals("local-contact-list")) {
			loadLocalContactList((ContactsCallback) args[0]);
		} else if (key.equals("load-needmerger-list")) {
			loadNeedMergerList((PairListCallback) args[0]);
		} else if (key.equals("contact-delete-list")) {
			deleteContactList((ProgressCallback) args[0], (ArrayList<ContactCard>) args[1]);
		} else if (key.equals("contact-clear-relate")) {
			clearRelate((FinishCallback) args[0]);
		} else if (key.equals("local-unsync-count")) {
			countLocalChanges((StateCallback) args[0]);
		} else if (key.equals("local-unsync-list")) {
			loadLocalChanges((ContactsCallback) args[0]);
		} else if (key.equals("local-do-merge")) {
			loadDuplicateList((ArrayList<ContactMerger>) args[0], (PathListCallback) args[1]);
		} else if (key.equals("local-remove-merge")) {
			removeMergeEntry((String) args[0]);
		}
	}

	// 提交一个联系人同步任务
	public void submitSyncContact() {
		AppLog.debug("ContactManger", "submit sync contact");
		executor.submit(taskKey, new Invocation("sync-contact"));
	}

	// 提交一个图片同步任务
	public void submitSyncPhoto() {
		AppLog.debug("ContactManger", "submit sync photo");
		executor.submit(taskKey, new Invocation("sync-contact-photo"));
	}

	// 开始联系人同步操作
	private void syncContacts() {
		// Clears a cancel left by an earlier cancelSync so it cannot stop this new run at its
		// first progress check.
		setSyncCancelled(false);
		// Only one of sync or restore may run; when busy, this returns without notifying listeners
		// and without queuing a photo sync.
		if (tryBeginRestoring()) {
			try {
				setRestoring(true);
				AppLog.debug("ContactManger", "doStartAsyncContact");
				// Totals are per sync run and are what the success callback reports.
				localTotal = remoteTotal = 0;
				if (!NetworkMonitor.isNetworkConnected(app)) {
					notifySyncError(1, ErrorUtils.describeCode(1));
					return;
				}
				// hasLocalSnapshot returns the scheduler's Wi-Fi-only setting, so off Wi-Fi with
				// that setting on the sync stops with error 2.
				if (!NetworkMonitor.isWifi(app) && hasLocalSnapshot()) {
					notifySyncError(2, ErrorUtils.describeCode(2));
					return;
				}
				dispatch(183500801);
				if (!updateSyncProgress(false, 1, 1)) {
					return;
				}
				// Counts result-3 replies: the first two are applied (t goes 0 to 1, then 1 to 2)
				// and a third one fails with 331.
				int t = 0;
				// Each round re-reads the stored version and re-diffs the device, because results
				// 1, 2 and 3 change the mirror and version and then loop; result 0, -1, an unknown
				// result or any failure ends the loop.
				while (true) {
					String version = session.scheduler.getVersion();
					// No stored version means no server baseline, so the mirror is emptied and
					// every device contact is treated as new by mergeLocalContacts.
					if (TextUtils.isEmpty(version)) {
						localContactDb.clearAllTables(session.dbHelper.getWritableDb());
					}
					if (!contactHelper.checkReadPermission(resolver)) {
						notifySyncError(338, ErrorUtils.describeCode(338));
						return;
					}
					if (!mergeLocalContacts()) {
						notifySyncError(301, ErrorUtils.describeCode(301));
						break;
					}
					if (!updateSyncProgress(false, 1, 1)) {
						break;
					}
					// Null means the upload build stopped on a cancel; an empty string means
					// nothing changed locally and is still compressed and sent so the server can
					// return remote changes.
					String node = buildUploadNodes();
					if (node == null) {
						AppLog.debug("ContactManger", "error:node praser");
						notifySyncError(302, ErrorUtils.describeCode(302));
						break;
					}
					String encodeString = DataUtils.compress(node);
					if (encodeString == null) {
						notifySyncError(306, ErrorUtils.describeCode(306));
						break;
					}
					if (!updateSyncProgress(false, 1, 2)) {
						break;
					}
					// First attempt: an error response with code 1006 ends the sync as a success
					// using the stored version, without saving anything; other errors either end
					// the sync or, when handleRetry returns true, leave response null for the
					// second attempt below.
					ContactData response = null;
					try {
						response = CloudApi.ContactApi.syncContacts(version, encodeString, "2", session.user);
						if (!updateSyncProgress(false, 2, 3)) {
							break;
						}
					} catch (ManagedRuntimeException e) {
						if (e.errorResponse != null && e.errorResponse.errorCode == 1006) {
							recordSyncTime();
							notifySyncSuccess(session.scheduler.getVersion(), false);
							break;
						}
						if (!handleRetry(e, taskKey, null)) {
							notifySyncError(ErrorUtils.getErrorCode(e), ErrorUtils.getErrorMessage(e));
							break;
						}
					}
					// Second attempt after a retry was allowed; an exception here is not caught
					// inside the loop and goes to the outer handlers.
					if (response == null) {
						response = CloudApi.ContactApi.syncContacts(version, encodeString, "2", session.user);
						if (!updateSyncProgress(false, 2, 3)) {
							break;
						}
					}
					if (!updateSyncProgress(false, 2, 3)) {
						break;
					}
					// Result 0 finishes with the returned version and remote ids, 1 and 2 apply
					// remote changes and loop, 3 writes upload results and loops, -1 discards the
					// version and mirror, anything else is error 337.
					int result = response.getResult();
					if (result == 0) {
						// Remote ids assigned to just-uploaded contacts and groups are written
						// into the mirror before the success path purges deleted rows and saves
						// the version.
						version = response.getVersion();
						if (response.hasContactRids()) {
							localContactDb.updateContactRids(response.getContactRids(), session.dbHelper.getWritableDb());
						}
						if (response.hasGroupRids()) {
							localContactDb.updateGroupRids(response.getGroupRids(), session.dbHelper.getWritableDb());
						}
						notifySyncSuccess(version, true);
						response.release();
						break;
					} else if (result == 1) {
						version = response.getVersion();
						if (!updateSyncProgress(false, 2, 3)) {
							break;
						}
						if (!applyRemoteChanges(response)) {
							notifySyncError(330, ErrorUtils.describeCode(330));
							break;
						}
						// Saving the version before the next round makes that round send this
						// version, so the server can move on from the changes just applied.
						saveVersion(version, true);
					} else if (result == 2) {
						version = response.getVersion();
						if (!applyRemoteChanges(response)) {
							notifySyncError(330, ErrorUtils.describeCode(330));
							break;
						}
						saveVersion(version, true);
					} else if (result == 3) {
						if (t > 1) {
							notifySyncError(331, ErrorUtils.describeCode(331));
							break;
						}
						t++;
						version = response.getVersion();
						if (response.hasContactRids()) {
							localContactDb.updateContactRids(response.getContactRids(), session.dbHelper.getWritableDb());
						}
						if (response.hasGroupRids()) {
							localContactDb.updateGroupRids(response.getGroupRids(), session.dbHelper.getWritableDb());
						}
						// Result-3 replies report their own remote count, which is added to the
						// totals shown on success.
						remoteTotal += response.getRemoteCount();
						if (!commitRestore(version, response.getSyncedChanges(), response.getSyncedGroups())) {
							notifySyncError(331, ErrorUtils.describeCode(331));
							break;
						}
						if (!updateSyncProgress(false, 2, 4)) {
							break;
						}
					} else if (result == -1) {
						// Clearing both the version and the mirror makes the next sync start from
						// an empty baseline, as when no version exists.
						saveVersion("", true);
						localContactDb.clearAllTables(session.dbHelper.getWritableDb());
						notifySyncError(332, ErrorUtils.describeCode(332));
						break;
					} else {
						notifySyncError(337, ErrorUtils.describeCode(337));
						break;
					}
					// Releases the reply of a round that loops; the result-0 path releases its
					// reply before breaking.
					response.release();
				}
			} catch (ManagedRuntimeException e) {
				if (e.errorResponse != null && e.errorResponse.errorCode == 1006) {
					recordSyncTime();
					notifySyncSuccess(session.scheduler.getVersion(), false);
				} else {
					notifySyncError(ErrorUtils.getErrorCode(e), ErrorUtils.getErrorMessage(e));
				}
			} catch (JSONException e1) {
				notifySyncError(30, ErrorUtils.describeCode(30));
			} catch (Exception e2) {
				// applyRemoteChanges throws an Exception whose message is the text for code 338
				// when read permission is missing, so that message is mapped back to 338; other
				// messages are reported as -1 and an empty one as 305.
				if (!TextUtils.isEmpty(e2.getMessage())) {
					if (ErrorUtils.describeCode(338).equals(e2.getMessage())) {
						notifySyncError(338, e2.getMessage());
					} else {
						notifySyncError(-1, e2.getMessage());
					}
				} else {
					notifySyncError(305, ErrorUtils.describeCode(305));
				}
			} catch (OutOfMemoryError e3) {
				notifySyncError(336, ErrorUtils.describeCode(336));
			} finally {
				// Always releases the single-run guard, which also resets the progress counters.
				setRestoring(false);
			}
			// Runs after success and failure alike, but only when on Wi-Fi and only for a run that
			// actually started.
			if (NetworkMonitor.isWifi(app)) {
				submitSyncPhoto();
			}
		}
	}

	// 通过恢复联系人任务
	private void restoreByVersion(final String version, boolean addOnly) {
		if (!tryBeginRestoring()) {
			notifyRestoreError(200, ErrorUtils.describeCode(200));
			return;
		}
		dispatch(183500810);
		try {
			setRestoring(true);
			// Clears a pause from an earlier restore or from destroy so this run is not stopped at
			// its first check.
			setPaused(false);
			AppLog.debug("ContactManger", "doRestoreByVersion");
			if (version == null) {
				notifyRestoreError(20, ErrorUtils.describeCode(20));
				return;
			}
			if (!contactHelper.checkReadPermission(resolver)) {
				notifyRestoreError(338, ErrorUtils.describeCode(338));
				return;
			}
			updateRestoreProgress(false, 1, 4);
			if (isPaused()) {
				dispatch(183500812);
				return;
			}
			ContactData response = null;
			// Same retry shape as the sync: when handleRetry allows another try, response stays
			// null and the request is repeated below, where a second failure goes to the outer
			// catch.
			try {
				response = CloudApi.ContactApi.restoreContacts(version, session.user);
			} catch (ManagedRuntimeException e) {
				if (!handleRetry(e, taskKey, null)) {
					notifyRestoreError(ErrorUtils.getErrorCode(e), ErrorUtils.getErrorMessage(e));
					return;
				}
			}
			if (response == null) {
				updateRestoreProgress(false, 5, 2);
				response = CloudApi.ContactApi.restoreContacts(version, session.user);
			}
			// Pausing after the download still clears the stored version before returning.
			if (isPaused()) {
				dispatch(183500812);
				saveVersion("", false);
				return;
			}
			updateRestoreProgress(false, 10, 2);
			if (isPaused()) {
				dispatch(183500812);
				saveVersion("", false);
				return;
			}
			// From here the old baseline is gone: version cleared and mirror emptied before the
			// reply is checked, so a null reply is reported as code 30 with the mirror already
			// empty.
			saveVersion("", false);
			localContactDb.clearAllTables(session.dbHelper.getWritableDb());
			updateRestoreProgress(false, 4, 2);
			if (response == null) {
				notifyRestoreError(30, ErrorUtils.describeCode(30));
				return;
			}
			String newVersion = response.getVersion();
			updateRestoreProgress(false, 5, 1);
			// When addOnly is true, restoreContacts also deletes device groups and contacts that
			// the restored data did not match.
			if (restoreContacts(response.getContacts(), response.getContactGroups(), addOnly)) {
				notifyRestoreSuccess(newVersion);
			} else {
				// A failed or paused restore leaves no stored version, so the next sync treats
				// every device contact as new.
				saveVersion("", false);
				notifyRestoreError(304, ErrorUtils.describeCode(304));
			}
			response.release();
		} catch (ManagedRuntimeException e) {
			notifyRestoreError(ErrorUtils.getErrorCode(e), ErrorUtils.getErrorMessage(e));
		} catch (JSONException e1) {
			notifyRestoreError(30, ErrorUtils.describeCode(30));
		} catch (Exception e2) {
			notifyRestoreError(-1, e2.getMessage());
		} catch (OutOfMemoryError e3) {
			notifyRestoreError(336, ErrorUtils.describeCode(336));
		} finally {
			setRestoring(false);
		}
	}

	/**
	 * Uploads photos for mirror rows that need one, one contact at a time, and stops when the
	 * manager is destroyed. applyPhotoRids first updates the mirror, then getPendingPhotoUploads
	 * maps device contact ids to the value sent with each upload. A contact with no device photo
	 * is skipped, and a successful upload stores the returned remote id through updatePhotoPath.
	 */
	private void syncPhotos() {
		if (!isPhotoSyncing()) {
			try {
				setPhotoSyncing(true);
				AppLog.debug("ContactManger", "start up photo");
				// 查找需要上传照片的联系人
				localContactDb.applyPhotoRids(session.dbHelper.getWritableDb());
				// 逐个上传
				HashMap<Long, String> photos = localContactDb.getPendingPhotoUploads(session.dbHelper.getReadableDb());
				for (Long id : photos.keySet()) {
					if (!isDestroyed()) {
						Photo photo = contactHelper.loadContactPhoto(resolver, id);
						if (photo != null) {
							try {
								String rid = CloudApi.ContactApi
										.uploadContactPhoto(photos.get(id), session.scheduler.getVersion(), session.user, photo);
								localContactDb.updatePhotoPath(id, rid, session.dbHelper.getWritableDb());
								photoRetryPending = false;
								AppLog.error("ContactManger", "UpPhotoSuccess==" + id);
							} catch (ManagedRuntimeException e) {
								// Error 1507 marks the pending photos through
								// markPendingPhotosOperate, queues one contact sync if that
								// marking succeeded and sync is enabled, and ends the pass. Error
								// 1503 drops that contact's photo row and moves on. Any other
								// error ends the pass.
								if (e.errorResponse != null) {
									if (e.errorResponse.errorCode == 1507) {
										if (localContactDb.markPendingPhotosOperate(session.dbHelper.getWritableDb())) {
											if (isSyncEnabled()) {
												if (!photoRetryPending) {
													submitSyncContact();
													photoRetryPending = true;
												}
											}
										}
										break;
									} else if (e.errorResponse.errorCode == 1503) {
										localContactDb.deletePhotoRow(session.dbHelper.getWritableDb(), id);
										continue;
									}
								}
								break;
							}
						} else {
							continue;
						}
					} else {
						break;
					}
				}
			} finally {
				// Reset in finally so an exception during upload does not block later passes.
				setPhotoSyncing(false);
			}
		}
	}

	/**
	 * Only sets the flag; the running sync notices it at its next updateSyncProgress call.
	 */
	public void cancelSync() {
		setSyncCancelled(true);
	}

	private void loadGroupCount(ProgressCallback callback) {
		int groupCount = contactHelper.countVisibleGroups(resolver);
		post(new CallbackIntNotifier(this, callback, groupCount));
	}

	private void loadLocalContactCount(ProgressCallback callback) {
		// Fills the cache (and preferences) before counting, so the count is limited to that
		// account type.
		if (null == defaultAccountType) {
			getDefaultAccountType();
		}
		int local = contactHelper.countExistingContacts(resolver, defaultAccountType);
		post(new IntDispatchTask(this, callback, local));
	}

	/**
	 * Reports the contact count of the first history entry, or 0 when the history is empty. Any
	 * exception, including a failed retry, becomes -1 and is posted as error 333 with no message.
	 */
	private void loadRemoteContactCount(ProgressCallback callback) {
		int remoteTotal = 0;
		try {
			ArrayList<AddressBookDevice> histories = null;
			try {
				histories = CloudApi.ContactApi.getContactHistory("", "1", session.user);
			} catch (ManagedRuntimeException e) {
				if (handleRetry(e, taskKey, null)) {
					histories = CloudApi.ContactApi.getContactHistory("", "1", session.user);
				} else {
					throw e;
				}
			}
			if (!DataUtils.isEmpty(histories)) {
				remoteTotal = histories.get(0).contactCount;
			}
		} catch (Exception e) {
			remoteTotal = -1;
		}
		if (remoteTotal == -1) {
			postError(callback, 333, null);
		} else {
			post(new IntDispatchTask(this, callback, remoteTotal));
		}
	}

	/**
	 * With fromLocal false and a cached snapshot present, the cache is parsed without any network
	 * call. Otherwise the newest history version is fetched: a match with the cached version
	 * reuses the cache, anything else downloads the current snapshot and stores it together with
	 * that version for next time. An empty history posts empty lists.
	 */
	private void loadSnapshotLast(boolean fromLocal, ContactsCallback callback) {
		ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>();
		ArrayList<ContactCard> cards = new ArrayList<ContactCard>();
		try {
			String localVersion = localContactDb.getSyncValue(session.dbHelper.getReadableDb());
			String localSnapshot = localContactDb.getSyncExtra(session.dbHelper.getReadableDb());
			JSONObject response = null;
			if (!TextUtils.isEmpty(localSnapshot) && !fromLocal) {
				response = new JSONObject(localSnapshot);
				JsonBeanParser.ContactParser.parseContacts(response, cards, groups);
			} else {
				ArrayList<AddressBookDevice> histories = null;
				try {
					histories = CloudApi.ContactApi.getContactHistory("", "1", session.user);
				} catch (ManagedRuntimeException e) {
					if (handleRetry(e, taskKey, null)) {
						histories = CloudApi.ContactApi.getContactHistory("", "1", session.user);
					} else {
						postError(callback, ErrorUtils.getErrorCode(e), ErrorUtils.getErrorMessage(e));
						return;
					}
				}
				if (DataUtils.isEmpty(histories)) {
					Collections.sort(cards, new ContactNameComparator());
					post(new ListDispatchRunnable(this, callback, cards, groups));
					return;
				}
				String snapshot = histories.get(0).version;
				if (!histories.isEmpty()) {
					if (snapshot.equals(localVersion)) {
						response = new JSONObject(localSnapshot);
						JsonBeanParser.ContactParser.parseContacts(response, cards, groups);
					} else {
						response = CloudApi.ContactApi.getContactSnapshot("", session.user);
						JsonBeanParser.ContactParser.parseContacts(response, cards, groups);
						localContactDb.saveContactSyncState(response.toString(), snapshot, session.dbHelper.getWritableDb());
					}
				}
			}
			AppLog.debug("ContactManger", "GetSnapShotLast==size==" + cards.size());
			Collections.sort(cards, new ContactNameComparator());
			post(new SyncListRunnable(this, callback, cards, groups));
		} catch (JSONException e) {
			postError(callback, 30, ErrorUtils.describeCode(30));
		} catch (ManagedRuntimeException e) {
			postError(callback, ErrorUtils.getErrorCode(e), ErrorUtils.getErrorMessage(e));
		} catch (Exception e) {
			postError(callback, -1, e.getMessage());
		}
	}

	// 获取指定版本的联系人快照
	private void loadSnapshot(String version, ContactsCallback callback) {
		try {
			ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>();
			ArrayList<ContactCard> cards = new ArrayList<ContactCard>();
			JSONObject response = CloudApi.ContactApi.getContactSnapshot(version, session.user);
			JsonBeanParser.ContactParser.parseContacts(response, cards, groups);
			Collections.sort(cards, new ContactNameComparator());
			post(new BatchListRunnable(this, callback, cards, groups));
		} catch (ManagedRuntimeException e) {
			postError(callback, ErrorUtils.getErrorCode(e), ErrorUtils.getErrorMessage(e));
		} catch (JSONException e) {
			postError(callback, 30, ErrorUtils.describeCode(30));
		} catch (Exception e) {
			postError(callback, -1, e.getMessage());
		}
	}

	/**
	 * Requests history page index + 1, sorts it with RankComparator, then removes the entry at
	 * index and reports its version as the latest with current true. Example: index 0 asks for
	 * page "1" and removes the first sorted entry; a list of length index or less reports "" and
	 * false.
	 */
	private void loadContactHistory(String version, int index, ContactsSyncCallback callback) {
		try {
			ArrayList<AddressBookDevice> histories = null;
			try {
				histories = CloudApi.ContactApi.getContactHistory(version, String.valueOf(index + 1), session.user);
			} catch (ManagedRuntimeException e) {
				if (handleRetry(e, taskKey, null)) {
					histories = CloudApi.ContactApi.getContactHistory(version, String.valueOf(index + 1), session.user);
				} else {
					postError(callback, ErrorUtils.getErrorCode(e), ErrorUtils.getErrorMessage(e));
					return;
				}
			} catch (JSONException e) {
				postError(callback, 333, ErrorUtils.describeCode(333));
				return;
			}
			if (!DataUtils.isEmpty(histories)) {
				Collections.sort(histories, new RankComparator());
			}
			String latest = "";
			boolean current = false;
			if (histories.size() > index) {
				latest = histories.remove(index).version;
				current = true;
			}
			post(new FlaggedListRunnable(this, callback, histories, latest, current));
		} catch (ManagedRuntimeException e) {
			postError(callback, ErrorUtils.getErrorCode(e), ErrorUtils.getErrorMessage(e));
		} catch (JSONException e) {
			postError(callback, 333, ErrorUtils.describeCode(333));
		}
	}

	/**
	 * Lists every device contact of the default account and every device group as unsorted cards;
	 * the groups are listed independently of the contacts.
	 */
	private void loadLocalContactList(ContactsCallback callback) {
		HashMap<Long, Contact> contacts = contactHelper.loadLocalContacts(resolver, getDefaultAccountType(), false);
		HashMap<Long, String> groupTitles = contactHelper.loadGroupNames(resolver);
		ArrayList<ContactCard> contactCards = new ArrayList<ContactCard>();
		ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>();
		for (Long id : groupTitles.keySet()) {
			ContactGroup cardGroup = new ContactGroup();
			cardGroup.localId = id;
			cardGroup.name = groupTitles.get(id);
			groups.add(cardGroup);
		}
		for (Long id : contacts.keySet()) {
			Contact item = contacts.get(id);
			ContactCard card = new ContactCard();
			card.contactId = id;
			card.setContact(item);
			contactCards.add(card);
		}
		post(new RecordListRunnable(this, callback, contactCards, groups));
	}

	private void deleteContactList(ProgressCallback callback, ArrayList<ContactCard> contacts) {
	}

	/**
	 * Clearing the version together with the mirror makes the next sync upload every device
	 * contact as new; a failed clear is reported as 307.
	 */
	private void clearRelate(FinishCallback callback) {
		saveVersion("", false);
		boolean result = localContactDb.clearAllTables(session.dbHelper.getWritableDb());
		if (result) {
			post(new ServiceStopRunnable(this, callback));
		} else {
			postError(callback, 307, ErrorUtils.describeCode(307));
		}
	}

	/**
	 * Groups device contacts by key, excluding the accounts recorded by removeMergeEntry. Entries
	 * without multiple values go in the second list, the rest in the first. A null grouping posts
	 * error 0 with an empty message.
	 */
	private void loadNeedMergerList(PairListCallback callback) {
		ArrayList<ContactMerger> handleContacts = new ArrayList<ContactMerger>();
		ArrayList<ContactMerger> duplicates = new ArrayList<ContactMerger>();
		ArrayList<ContactMerger> mergers = contactHelper.groupContactsByKey(resolver, getDefaultAccountType(), loadAccountSet());
		if (null != mergers) {
			for (ContactMerger merger : mergers) {
				if (!merger.hasMultipleValues()) {
					duplicates.add(merger);
				} else {
					handleContacts.add(merger);
				}
			}
			post(new PairListNotifyTask(this, callback, handleContacts, duplicates));
		} else {
			postError(callback, 0, "");
		}
	}

	/**
	 * Looks up the mirror row for a server remote id; null when no row carries that id.
	 */
	private ContactEntity loadAccount(String id) {
		return localContactDb.getContactByRid(id, session.dbHelper.getReadableDb());
	}

	/**
	 * Finds a device contact matching the remote card, skipping ids already in linkedLocalId. A
	 * match gets the card's remote id and operate 2, and its id is added to the set so no other
	 * card can claim the same device contact.
	 */
	private ContactEntity buildLocalRelation(ContactCard item, HashSet<Long> linkedLocalId, HashMap<Long, RelatedContact> relateMap) {
		ContactEntity actionItem = contactHelper.findMatchingContact(item, linkedLocalId, relateMap);
		if (actionItem != null) {
			actionItem.remoteId = item.rid;
			actionItem.operate = 2;
			linkedLocalId.add(actionItem.contactId);
			return actionItem;
		}
		return null;
	}

	// 合并本地联系人数据，结果是数据库更新到最新状态
	private boolean mergeLocalContacts() {
		ArrayList<Long> deleteLocal = new ArrayList<Long>();
		ArrayList<Long> deleteRelation = new ArrayList<Long>();
		ArrayList<ContactEntity> mergeLocal = new ArrayList<ContactEntity>();
		ArrayList<ContactEntity> insertLocal = new ArrayList<ContactEntity>();
		HashMap<Long, ContactEntity> updateLocal = new HashMap<Long, ContactEntity>();
		ArrayList<ContactGroup> insertGroup = new ArrayList<ContactGroup>();
		ArrayList<ContactGroup> updateGroup = new ArrayList<ContactGroup>();
		HashMap<Long, ContactVersion> oldLocal = localContactDb.getContactVersions(session.dbHelper.getReadableDb());
		HashMap<Long, ContactVersion> newLocal = contactHelper.loadContactVersions(resolver, getDefaultAccountType());
		HashMap<Long, String> oldGroups = localContactDb.getGroupNames(session.dbHelper.getWritableDb());
		HashMap<Long, String> newGroups = contactHelper.loadGroupNames(resolver);
		if (newLocal == null) {
			return false;
		}
		if (!updateSyncProgress(false, 2, 1)) {
			return false;
		}
		// The part of a lookup key before the first "-" is compared by containment. Example: old
		// "12-ab" and new "7-cd" give "12".contains("7") false, so the relation is marked deleted
		// with a time. Keys without "-" are never compared.
		for (Long id : oldLocal.keySet()) {
			if (!newLocal.containsKey(id)) {
				deleteLocal.add(id);
			} else {
				String oldRemote = oldLocal.get(id).lookupKey;
				String newRemote = newLocal.get(id).lookupKey;
				if (oldRemote.contains("-") && newRemote.contains("-")) {
					String oldPid = oldRemote.substring(0, oldRemote.indexOf("-"));
					String newPid = newRemote.substring(0, newRemote.indexOf("-"));
					if (!oldPid.contains(newPid)) {
						deleteRelation.add(id);
					}
				}
			}
		}
		if (!updateSyncProgress(false, 1, 1)) {
			return false;
		}
		if (!deleteRelation.isEmpty()) {
			localContactDb.markContactsDeletedWithTime(deleteRelation, session.dbHelper.getWritableDb());
		}
		if (!deleteLocal.isEmpty()) {
			localContactDb.markContactsDeleted(deleteLocal, session.dbHelper.getWritableDb());
		}
		// Re-read after the deletion marks so the insert/update pass below works from the rows as
		// they are now stored.
		oldLocal.clear();
		oldLocal = localContactDb.getContactVersions(session.dbHelper.getReadableDb());
		if (!updateSyncProgress(false, 1, 1)) {
			return false;
		}
		for (Long id : newLocal.keySet()) {
			ContactVersion item = newLocal.get(id);
			if (!oldLocal.containsKey(id)) {
				ContactEntity entity = new ContactEntity();
				entity.contactId = id;
				entity.operate = 1;
				entity.remoteId = "0";
				updateLocal.put(id, entity);
			} else {
				long oldLocalVersion = oldLocal.get(id).localVersion;
				if (item.localVersion != oldLocalVersion) {
					ContactEntity entity = new ContactEntity();
					entity.contactId = id;
					entity.operate = 2;
					updateLocal.put(id, entity);
				}
			}
		}
		if (!updateSyncProgress(false, 1, 1)) {
			return false;
		}
		if (!updateLocal.isEmpty()) {
			// A false from fillContactInfo skips both the inserts and the updates without failing
			// the merge; on success each entry takes the device's current local version.
			if (contactHelper.fillContactInfo(updateLocal, resolver)) {
				for (ContactEntity item : updateLocal.values()) {
					if (newLocal.containsKey(item.contactId)) {
						item.localVersion = newLocal.get(item.contactId).localVersion;
					}
					if (item.operate == 1) {
						insertLocal.add(item);
					} else {
						mergeLocal.add(item);
					}
				}
			}
		}
		if (!updateSyncProgress(false, 1, 1)) {
			return false;
		}
		if (!insertLocal.isEmpty()) {
			AppLog.error("ContactManger", "insert db " + insertLocal.size());
			if (localContactDb.insertContacts(insertLocal, session.dbHelper.getWritableDb()) == -1) {
				return false;
			}
		}
		if (!mergeLocal.isEmpty()) {
			AppLog.error("ContactManger", "update db " + mergeLocal.size());
			localContactDb.updateContacts(mergeLocal, session.dbHelper.getWritableDb());
		}
		if (!updateSyncProgress(false, 1, 1)) {
			return false;
		}
		// Groups removed on the device (operate 3) and renamed ones (operate 2) both go to
		// markGroupsDeleted; new device groups are inserted with operate 1 and remote id "0".
		for (Long id : oldGroups.keySet()) {
			if (!newGroups.containsKey(id)) {
				ContactGroup group = new ContactGroup();
				group.localId = id;
				group.name = newGroups.get(id);
				group.operate = 3;
				updateGroup.add(group);
			} else if (!oldGroups.get(id).equals(newGroups.get(id))) {
				ContactGroup group = new ContactGroup();
				group.name = newGroups.get(id);
				group.localId = id;
				group.operate = 2;
				updateGroup.add(group);
			}
		}
		for (Long id : newGroups.keySet()) {
			if (!oldGroups.containsKey(id)) {
				ContactGroup group = new ContactGroup();
				group.name = newGroups.get(id);
				group.localId = id;
				group.operate = 1;
				group.remoteId = "0";
				insertGroup.add(group);
			}
		}
		if (!updateGroup.isEmpty()) {
			localContactDb.markGroupsDeleted(updateGroup, session.dbHelper.getWritableDb());
		}
		if (!insertGroup.isEmpty()) {
			localContactDb.insertGroups(insertGroup, session.dbHelper.getWritableDb());
		}
		return true;
	}

	/**
	 * Gives each entry with a nonzero contact id operate 0, fills its details from the device,
	 * then inserts the whole list, entries with id 0 included, into the mirror. Returns false when
	 * filling fails or the insert returns -1.
	 */
	private boolean saveRelations(ArrayList<ContactEntity> insertRelations, ContentResolver resolver) {
		HashMap<Long, ContactEntity> relationLocal = new HashMap<Long, ContactEntity>();
		for (ContactEntity item : insertRelations) {
			if (item.contactId != 0) {
				item.operate = 0;
				relationLocal.put(item.contactId, item);
			}
		}
		if (!relationLocal.isEmpty()) {
			if (!contactHelper.fillContactInfo(relationLocal, resolver)) {
				return false;
			}
			if (localContactDb.insertContacts(insertRelations, session.dbHelper.getWritableDb()) == -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes a downloaded snapshot onto the device and records matching mirror rows. Groups are
	 * handled first so contact cards can resolve group remote ids to names. Contacts matched to
	 * existing device contacts are merged in mode 1, and the rest are inserted. Returns true at
	 * once for an empty snapshot, and false when paused or when the merge fails. It throws when no
	 * inserted contacts come back.
	 */
	private boolean restoreContacts(ArrayList<ContactCard> remoteContacts, ArrayList<ContactGroup> remoteGroups, boolean append) throws Exception {
		int remoteCount = remoteContacts.size() + remoteGroups.size();
		if (isPaused()) {
			return false;
		}
		stepProgress = 0;
		if (remoteCount == 0) {
			return true;
		}
		AppLog.debug("ContactManger", "RestoreC:" + remoteContacts.size() + "RestoreG:" + remoteGroups.size());
		HashSet<Long> insertRealIds = new HashSet<Long>();
		HashMap<Long, ContactEntity> relationLocal = new HashMap<Long, ContactEntity>();
		ArrayList<ContactEntity> insertRelations = new ArrayList<ContactEntity>();
		ArrayList<ContactCard> insertContacts = new ArrayList<ContactCard>();
		ArrayList<ContactCard> mergeContacts = new ArrayList<ContactCard>();
		ArrayList<ContactGroup> insertGroups = new ArrayList<ContactGroup>();
		ArrayList<ContactGroup> mergeRelations = new ArrayList<ContactGroup>();
		if (isPaused()) {
			return false;
		}
		updateRestoreProgress(false, 1, 3);
		HashSet<Long> freezeGroups = new HashSet<Long>();
		contactHelper.initGroupTitles(resolver);
		// Only groups with a real remote id and change type 1 or 2 are restored: fillGroupId
		// success keeps the found device group; otherwise the group is created later through
		// updateGroupIds.
		for (ContactGroup cardGroup : remoteGroups) {
			if (!cardGroup.rid.equals("0")) {
				if (cardGroup.changeType == 1 || cardGroup.changeType == 2) {
					cardGroup.changeType = 0;
					if (contactHelper.fillGroupId(cardGroup)) {
						insertGroups.add(cardGroup);
						freezeGroups.add(cardGroup.localId);
					} else {
						mergeRelations.add(cardGroup);
					}
				}
			}
		}
		if (isPaused()) {
			return false;
		}
		HashSet<Long> invalidGroups = contactHelper.loadGroupIds(resolver);
		// In this mode every device group not matched by fillGroupId above is deleted.
		if (append && !DataUtils.isEmpty(invalidGroups)) {
			invalidGroups.removeAll(freezeGroups);
			AppLog.debug("ContactManger", "opS delete groups " + invalidGroups.size());
			contactHelper.deleteGroups(invalidGroups, resolver);
		}
		invalidGroups.clear();
		freezeGroups.clear();
		if (!mergeRelations.isEmpty()) {
			if (isPaused()) {
				return false;
			}
			if (contactHelper.updateGroupIds(resolver, mergeRelations)) {
				insertGroups.addAll(mergeRelations);
			}
			// Recovery progress scales by 6/10 in updateRestoreProgress. Example: 30 groups of a
			// 200-item snapshot give 30*100/200 = 15, which adds 9 percent.
			updateRestoreProgress(true, (mergeRelations.size() * 100) / remoteCount, 3);
		}
		if (!insertGroups.isEmpty()) {
			if (isPaused()) {
				return false;
			}
			localContactDb.replaceGroups(withRemoteIds(insertGroups), session.dbHelper.getWritableDb());
			updateRestoreProgress(true, (insertGroups.size() * 100) / remoteCount, 3);
		}
		if (isPaused()) {
			return false;
		}
		// A null relation map is replaced by an empty one, so the restore goes on and every card
		// becomes an insert.
		HashMap<Long, RelatedContact> relateMap = contactHelper.loadRelatedContacts(getDefaultAccountType(), resolver, new NegatedBusyFilter(this));
		if (relateMap == null) {
			AppLog.error("ContactManger", "opS relateMap null");
			relateMap = new HashMap<Long, RelatedContact>();
		}
		updateRestoreProgress(false, 1, 3);
		HashMap<String, String> groupMap = localContactDb.getGroupNamesByRid(session.dbHelper.getReadableDb());
		// insertRealIds collects the device contacts claimed by matches; it both stops double
		// matching and is the keep-set for the deletion below.
		for (ContactCard item : remoteContacts) {
			if (item.changeType == 1 || item.changeType == 2) {
				item.resolveGroups(groupMap);
				ContactEntity actionItem = buildLocalRelation(item, insertRealIds, relateMap);
				if (actionItem != null) {
					actionItem.operate = 0;
					item.contactId = actionItem.contactId;
					mergeContacts.add(item);
					relationLocal.put(actionItem.contactId, actionItem);
				} else {
					insertContacts.add(item);
				}
			}
		}
		relateMap.clear();
		HashSet<Long> freezeContacts = contactHelper.loadContactIds(resolver);
		// In this mode device contacts not claimed by a matching card are deleted before the new
		// ones are inserted.
		if (append && !DataUtils.isEmpty(freezeContacts)) {
			freezeContacts.removeAll(insertRealIds);
			AppLog.debug("ContactManger", "opS delete contacts " + freezeContacts.size());
			contactHelper.deleteContacts(freezeContacts, resolver, new ForcedSyncFilterB(this));
		}
		updateRestoreProgress(false, 3, 3);
		freezeContacts.clear();
		insertRealIds.clear();

		if (!insertContacts.isEmpty()) {
			if (isPaused()) {
				return false;
			}
			ArrayList<ContactEntity> insertResults = contactHelper.insertContacts(insertContacts, resolver, new SyncModeFilterC(this, remoteCount));
			if (isPaused()) {
				return false;
			}
			if (DataUtils.isEmpty(insertResults)) {
				// An empty insert result is turned into an exception carrying the text for code
				// 339, which restoreByVersion reports as -1 with that message.
				throw new Exception(ErrorUtils.describeCode(339));
			}
			saveRelations(insertResults, resolver);
			AppLog.debug("ContactManger", "RInsert:" + insertContacts.size());
		}
		if (!mergeContacts.isEmpty()) {
			if (isPaused()) {
				return false;
			}
			boolean result = contactHelper.mergeContacts(mergeContacts, relationLocal, 1, resolver, getDefaultAccountType(),
					new SyncModeFilterD(this, remoteCount));
			if (!result)
				return false;
			AppLog.debug("ContactManger", "RSync:" + mergeContacts.size());
		}
		// Matched contacts are written to the mirror only after merging, so their stored details
		// reflect the restored data.
		if (contactHelper.fillContactInfo(relationLocal, resolver)) {
			for (ContactEntity entity : relationLocal.values()) {
				insertRelations.add(entity);
			}
		}
		if (!insertRelations.isEmpty()) {
			localContactDb.replaceContacts(insertRelations, session.dbHelper.getWritableDb());
		}
		updateRestoreProgress(false, 3, 3);
		return true;
	}

	// 对上传数据返回的重复数据进行处理
	private boolean applyRemoteChanges(ContactData response) throws Exception {
		ArrayList<ContactCard> remoteContacts = response.getContacts();
		ArrayList<ContactGroup> remoteGroups = response.getContactGroups();
		ArrayList<String> deleteIds = response.getDeletedIds();
		int remoteCount = remoteContacts.size() + remoteGroups.size() + deleteIds.size();
		// Added before any work, so the success callback counts every remote item received,
		// including those that fail later.
		remoteTotal += remoteCount;
		if (remoteCount == 0) {
			return true;
		}
		if (!contactHelper.checkReadPermission(resolver)) {
			AppLog.error("ContactManger", "opR have no read");
			throw new Exception(ErrorUtils.describeCode(338));
		}
		AppLog.error("ContactManger", "opR remote count:" + remoteCount);
		stepProgress = 0;
		HashMap<Long, ContactEntity> relationLocal = new HashMap<Long, ContactEntity>();
		ArrayList<ContactEntity> insertRelations = new ArrayList<ContactEntity>();
		ArrayList<ContactCard> insertremoteAdd = new ArrayList<ContactCard>();
		ArrayList<ContactCard> insertremoteUpdate = new ArrayList<ContactCard>();
		ArrayList<ContactCard> mergeContacts = new ArrayList<ContactCard>();
		HashSet<Long> freezeRawIds = new HashSet<Long>();
		HashSet<Long> deleteRealIds = new HashSet<Long>();
		ArrayList<ContactGroup> updateGroups = new ArrayList<ContactGroup>();
		ArrayList<ContactGroup> ensureGroups = new ArrayList<ContactGroup>();
		ArrayList<ContactGroup> insertGroups = new ArrayList<ContactGroup>();
		HashSet<Long> delGroupIds = new HashSet<Long>();
		contactHelper.initGroupTitles(resolver);
		for (ContactGroup remoteGroup : remoteGroups) {
			if (!remoteGroup.rid.equals("0")) {
				// A remote group deletion known to the mirror deletes the device group and resets
				// the mirror row to operate 0 with remote id "0"; an unknown one is removed from
				// the count.
				if (remoteGroup.changeType == 3) {
					ContactGroup localGroup = localContactDb.getGroupByRid(remoteGroup.rid, session.dbHelper.getReadableDb());
					if (localGroup != null) {
						localGroup.operate = 0;
						localGroup.rid = "0";
						delGroupIds.add(localGroup.localId);
						updateGroups.add(localGroup);
					} else {
						remoteCount--;
					}
				} else if (remoteGroup.changeType == 1) {
					ContactGroup localGroup = localContactDb.getGroupByRid(remoteGroup.rid, session.dbHelper.getReadableDb());
					remoteGroup.changeType = 0;
					// A group already in the mirror is updated on the device and in the mirror;
					// otherwise an existing device group found by fillGroupId is only linked, and
					// a missing one is created through updateGroupIds.
					if (localGroup != null) {
						remoteGroup.localId = localGroup.localId;
						updateGroups.add(remoteGroup);
						insertGroups.add(remoteGroup);
					} else if (contactHelper.fillGroupId(remoteGroup)) {
						updateGroups.add(remoteGroup);
					} else {
						ensureGroups.add(remoteGroup);
					}
				} else if (remoteGroup.changeType == 2) {
					ContactGroup localGroup = localContactDb.getGroupByRid(remoteGroup.rid, session.dbHelper.getReadableDb());
					remoteGroup.changeType = 0;
					if (localGroup != null) {
						remoteGroup.localId = localGroup.localId;
						updateGroups.add(remoteGroup);
						insertGroups.add(remoteGroup);
					} else if (contactHelper.fillGroupId(remoteGroup)) {
						remoteGroup.changeType = 0;
						updateGroups.add(remoteGroup);
					} else {
						ensureGroups.add(remoteGroup);
					}
				}
			}
		}
		// Reached with zero only when every remote item was a deletion of a group unknown to the
		// mirror.
		if (remoteCount == 0) {
			return true;
		}
		if (!delGroupIds.isEmpty()) {
			contactHelper.deleteGroups(delGroupIds, resolver);
			if (!updateSyncProgress(true, (delGroupIds.size() * 100) / remoteCount, 4)) {
				return false;
			}
		}
		if (!insertGroups.isEmpty()) {
			contactHelper.updateGroups(insertGroups, resolver);
			if (!updateSyncProgress(true, (insertGroups.size() * 100) / remoteCount, 4)) {
				return false;
			}
		}
		if (!ensureGroups.isEmpty()) {
			if (contactHelper.updateGroupIds(resolver, ensureGroups)) {
				updateGroups.addAll(ensureGroups);
			}
			if (!updateSyncProgress(true, (ensureGroups.size() * 100) / remoteCount, 4)) {
				return false;
			}
		}
		if (!updateGroups.isEmpty()) {
			localContactDb.replaceGroups(withRemoteIds(updateGroups), session.dbHelper.getWritableDb());
			if (!updateSyncProgress(true, (updateGroups.size() * 100) / remoteCount, 4)) {
				return false;
			}
		}
		if (!updateSyncProgress(false, 2, 4)) {
			return false;
		}
		HashSet<Long> freezeRealIds = contactHelper.loadContactIds(resolver);
		ContactEntity localItem = null;
		// A server deletion whose device contact still exists is unlinked in the mirror and then
		// deleted from the device; when the device contact is already gone, only the mirror row is
		// removed.
		if (!deleteIds.isEmpty()) {
			for (String id : deleteIds) {
				localItem = loadAccount(id);
				if (localItem != null) {
					if (freezeRealIds.contains(localItem.contactId)) {
						freezeRawIds.add(localItem.contactId);
					} else {
						deleteRealIds.add(localItem.contactId);
					}
				}
			}
		}
		if (!deleteRealIds.isEmpty()) {
			localContactDb.deleteContacts(deleteRealIds, session.dbHelper.getWritableDb());
			AppLog.error("ContactManger", "opR db delete count" + deleteRealIds.size());
			deleteRealIds.clear();
		}
		if (!freezeRawIds.isEmpty()) {
			localContactDb.markContactsUnlinked(freezeRawIds, session.dbHelper.getWritableDb());
			// Only the ids the device deletion reports as removed are dropped from the mirror, so
			// rows for contacts that were not deleted stay unlinked.
			HashSet<Long> removedIds = contactHelper.deleteContacts(freezeRawIds, resolver, new SyncModeFilterA(this, remoteCount));
			if (!DataUtils.isEmpty(removedIds)) {
				localContactDb.deleteContacts(removedIds, session.dbHelper.getWritableDb());
			}
			AppLog.debug("ContactManger", "opR delete count" + freezeRawIds.size());
		}

		if (!updateSyncProgress(false, 1, 4)) {
			return false;
		}
		// Device ids already linked to mirror rows; passed to buildLocalRelation so content
		// matching never claims a contact that already has a remote partner.
		HashSet<Long> safeIds = localContactDb.getLinkedContactIds(session.dbHelper.getReadableDb());
		AppLog.debug("ContactManger", "opR db relate count" + safeIds.size());
		if (!updateSyncProgress(false, 1, 4)) {
			return false;
		}
		HashMap<Long, RelatedContact> relateMap = contactHelper.loadRelatedContacts(getDefaultAccountType(), resolver, new NegatedStateFilter(this));
		if (relateMap == null) {
			AppLog.error("ContactManger", "error:opR relateMap null");
			notifySyncError(303, ErrorUtils.describeCode(303));
			return false;
		}
		if (!updateSyncProgress(false, 1, 4)) {
			return false;
		}
		HashMap<String, String> groupMap = localContactDb.getGroupNamesByRid(session.dbHelper.getReadableDb());
		int remoteStep = remoteContacts.size() - freezeRawIds.size();
		int remoteFlag = 0;
		for (ContactCard remoteContact : remoteContacts) {
			if (remoteContact.changeType == 1) {
				remoteContact.resolveGroups(groupMap);
				remoteFlag++;
				localItem = loadAccount(remoteContact.rid);
				// A mirror row pointing at a device contact that no longer exists is queued for
				// removal, and the card is then matched by content as if it had no row.
				if (localItem != null && !freezeRealIds.contains(localItem.contactId)) {
					deleteRealIds.add(localItem.contactId);
					localItem = null;
				}
				// With a live mirror row, change-type-1 cards go to insertremoteUpdate (merged in
				// mode 1) and change-type-2 cards to mergeContacts (mode 2).
				if (localItem != null) {
					remoteContact.contactId = localItem.contactId;
					if (remoteContact.changeType == 2) {
						mergeContacts.add(remoteContact);
					} else {
						insertremoteUpdate.add(remoteContact);
					}
					relationLocal.put(localItem.contactId, localItem);
				} else {
					localItem = buildLocalRelation(remoteContact, safeIds, relateMap);
					if (localItem != null) {
						remoteContact.contactId = localItem.contactId;
						mergeContacts.add(remoteContact);
						relationLocal.put(localItem.contactId, localItem);
					} else {
						insertremoteAdd.add(remoteContact);
					}
				}
			} else if (remoteContact.changeType == 2) {
				remoteFlag++;
				remoteContact.resolveGroups(groupMap);
				localItem = loadAccount(remoteContact.rid);
				if (localItem != null && !freezeRealIds.contains(localItem.contactId)) {
					deleteRealIds.add(localItem.contactId);
					localItem = null;
				}
				if (localItem != null) {
					remoteContact.contactId = localItem.contactId;
					if (remoteContact.changeType == 2) {
						mergeContacts.add(remoteContact);
					} else {
						insertremoteUpdate.add(remoteContact);
					}
					relationLocal.put(localItem.contactId, localItem);
				} else {
					localItem = buildLocalRelation(remoteContact, safeIds, relateMap);
					if (localItem != null) {
						remoteContact.contactId = localItem.contactId;
						relationLocal.put(localItem.contactId, localItem);
						mergeContacts.add(remoteContact);
					} else {
						insertremoteAdd.add(remoteContact);
					}
				}
			}
			// Large batches report one extra step each time more than a third of the non-frozen
			// cards have been processed. Example: remoteStep 3000 reports after the 1001st counted
			// card.
			if (remoteStep > 1000) {
				if (remoteFlag * 3 > remoteStep) {
					updateSyncProgress(false, 1, 4);
					remoteFlag = 0;
				}
			}
		}
		relateMap.clear();
		freezeRealIds.clear();
		if (!deleteRealIds.isEmpty()) {
			localContactDb.deleteContacts(deleteRealIds, session.dbHelper.getWritableDb());
			deleteRealIds.clear();
		}
		if (!updateSyncProgress(false, 1, 4)) {
			return false;
		}

		if (!insertremoteAdd.isEmpty()) {
			ArrayList<ContactEntity> insertResults = contactHelper.insertContacts(insertremoteAdd, resolver, new SyncModeFilterB(this, remoteCount));
			if (isSyncCancelled()) {
				return false;
			}
			if (DataUtils.isEmpty(insertResults)) {
				throw new Exception(ErrorUtils.describeCode(338));
			}
			saveRelations(insertResults, resolver);
			// Relations for the inserted contacts are saved first, and only then does a partial
			// insert fail this round.
			if (insertResults.size() != insertremoteAdd.size()) {
				return false;
			}
		}
		if (!insertremoteUpdate.isEmpty()) {
			boolean result = contactHelper.mergeContacts(insertremoteUpdate, relationLocal, 1, resolver,
					getDefaultAccountType(), new IntCheckAdapter(this, remoteCount));
			if (!result) {
				return false;
			}
		}
		if (!mergeContacts.isEmpty()) {
			boolean result = contactHelper.mergeContacts(mergeContacts, relationLocal, 2, resolver, getDefaultAccountType(),
					new IntCheckAdapter(this, remoteCount));
			if (!result) {
				return false;
			}
		}
		// Mirror rows for every matched contact are refreshed from the device after the merges,
		// leaving photo columns untouched.
		if (contactHelper.fillContactInfo(relationLocal, resolver)) {
			for (ContactEntity entity : relationLocal.values()) {
				insertRelations.add(entity);
			}
		}
		if (!insertRelations.isEmpty()) {
			localContactDb.replaceContactsWithoutPhoto(insertRelations, session.dbHelper.getWritableDb());
		}
		if (!updateSyncProgress(false, 1, 4)) {
			return false;
		} else {
			return true;
		}
	}

	// 核对本地数据，构造对应的上传请求数据
	private String buildUploadNodes() throws Exception {
		HashSet<Long> deleteRealIds = new HashSet<Long>();
		ArrayList<Long> deleteGroupIds = new ArrayList<Long>();
		HashMap<Long, ContactEntity> summaries = localContactDb.getPendingContacts(session.dbHelper.getReadableDb());
		ArrayList<ContactGroup> groups = localContactDb.getPendingGroups(session.dbHelper.getWritableDb());
		ArrayList<ContactGroup> groupUpdates = new ArrayList<ContactGroup>();
		ArrayList<ContactCard> cards = new ArrayList<ContactCard>();
		// Photo changes are saved to the mirror before the early return, so they are recorded even
		// when no contact or group is pending.
		localContactDb.savePhotoChanges(summaries, session.dbHelper.getWritableDb());
		if (summaries.isEmpty() && groups.isEmpty()) {
			AppLog.debug("ContactManger", "local  no change");
			return "";
		}
		ArrayList<ContactCard> noDetails = new ArrayList<ContactCard>();
		extraInfo = localContactDb.getGroupRidsByName(session.dbHelper.getReadableDb());
		contactHelper.initGroupTitles(resolver);
		for (ContactEntity item : summaries.values()) {
			if (item.operate == 3) {
				if (!item.remoteId.equals("0")) {
					ContactCard card = new ContactCard();
					card.rid = item.remoteId;
					card.changeType = 3;
					noDetails.add(card);
				} else {
					deleteRealIds.add(item.contactId);
				}
			} else if (item.operate == 2 || item.operate == 1) {
				ContactCard card = new ContactCard();
				card.contactId = item.contactId;
				card.localId = item.contactId;
				card.getContact().setSortKey(item.sortKey);
				card.getContact().setName(item.fullName);
				card.getContact().setPhotoRid(item.photoRid);
				card.getContact().setPhotoHash(item.photoHash);
				if (item.remoteId.equals("0")) {
					card.changeType = 1;
				} else {
					card.changeType = 2;
				}
				card.rid = item.remoteId;
				cards.add(card);
			}
		}
		if (!updateSyncProgress(false, 2, 2)) {
			return null;
		}
		if (!cards.isEmpty()) {
			// 获取联系人的详细信息
			if (!contactHelper.loadContactDetailsInBatches(cards, resolver, new ForcedSyncFilter(this))) {
				throw new Exception(ErrorUtils.describeCode(334));
			}
		}
		if (!updateSyncProgress(false, 2, 2)) {
			return null;
		}
		// Local-only deletions are removed from the mirror only after detail loading succeeded, so
		// an exception above leaves them in place.
		if (!deleteRealIds.isEmpty()) {
			localContactDb.deleteContacts(deleteRealIds, session.dbHelper.getWritableDb());
		}
		if (!noDetails.isEmpty()) {
			cards.addAll(noDetails);
		}
		for (ContactGroup group : groups) {
			// mirror rows keep their op and remote id in operate and remoteId; the upload reads changeType and rid
			group.rid = group.remoteId;
			group.changeType = group.operate;
			if (group.operate == 1 || group.operate == 2) {
				if (group.remoteId.equals("0")) {
					group.changeType = 1;
				} else {
					group.changeType = 2;
				}
				groupUpdates.add(group);
			} else if (group.operate == 3) {
				if (group.remoteId.equals("0")) {
					deleteGroupIds.add(group.localId);
				} else {
					groupUpdates.add(group);
				}
			}
		}
		if (!deleteGroupIds.isEmpty()) {
			localContactDb.deleteGroups(deleteGroupIds, session.dbHelper.getWritableDb());
		}
		// Counts every pending contact, including local-only deletions that are not sent.
		localTotal = summaries.size();
		AppLog.error("ContactManger", "local jobs size  " + summaries.size());
		String node = JsonBeanParser.ContactParser.buildUploadRequest(cards, groupUpdates);
		cards.clear();
		groupUpdates.clear();
		if (!updateSyncProgress(false, 1, 2)) {
			return null;
		}
		return node;
	}

	// 销毁模块逻辑
	@Override
	public void destroy() {
		super.destroy();
		cancelSync();
		setPaused(true);
		executor.shutdown(taskKey);
	}

	// 保存联系人同步状态--lastVersion: 版本号,isSync: 是否需要添加同步时间
	private void saveVersion(String lastVersion, boolean isSync) {
		if (!isDestroyed()) {
			session.scheduler.setVersion(lastVersion);
			if (!TextUtils.isEmpty(lastVersion) && isSync) {
				recordSyncTime();
			}
		}
	}

	/**
	 * False when the session, its scheduler is missing, or the session reports cancelled;
	 * otherwise the scheduler's setting.
	 */
	public boolean isSyncEnabled() {
		return session == null || session.scheduler == null || session.isCancelled() ? false : session.scheduler.isSyncEnabled();
	}

	public boolean hasLocalSnapshot() {
		return session == null || session.scheduler == null || session.isCancelled() ? false : session.scheduler.isWifiOnly();
	}

	// 保存最后一次同步时间
	private void recordSyncTime() {
		if (!isDestroyed()) {
			session.scheduler.setLastSyncTime(System.currentTimeMillis());
		}
	}

	/**
	 * Returns 0 under the same conditions that make isSyncEnabled false.
	 */
	public long getLastSyncTime() {
		return session == null || session.scheduler == null || session.isCancelled() ? 0l : session.scheduler.getLastSyncTime();
	}

	public boolean isRestoring() {
		synchronized (this) {
			return restoring;
		}
	}

	/**
	 * The check and set happen under one lock, so two workers starting together cannot both get
	 * true.
	 */
	private boolean tryBeginRestoring() {
		synchronized (this) {
			if (restoring) {
				return false;
			}
			setRestoring(true);
			return true;
		}
	}

	/**
	 * Counters are zeroed only on an actual change, which happens both when a run starts and when
	 * it ends.
	 */
	private void setRestoring(boolean flag) {
		synchronized (this) {
			if (restoring != flag) {
				restoring = flag;
				syncProgress = 0;
				restoreProgress = 0;
				tempProgress = 0;
			}
		}
	}

	private boolean isPhotoSyncing() {
		synchronized (this) {
			return photoSyncing;
		}
	}

	private void setPhotoSyncing(boolean flag) {
		synchronized (this) {
			if (photoSyncing != flag) {
				photoSyncing = flag;
			}
		}
	}

	final boolean isSyncCancelled() {
		synchronized (this) {
			return cancelled;
		}
	}

	private void setSyncCancelled(boolean flag) {
		synchronized (this) {
			if (cancelled != flag) {
				cancelled = flag;
			}
		}
	}

	final boolean isPaused() {
		synchronized (this) {
			return paused;
		}
	}

	/**
	 * Public so callers can pause a restore; a sync ignores this flag.
	 */
	public void setPaused(boolean flag) {
		synchronized (this) {
			if (paused != flag) {
				paused = flag;
			}
		}
	}

	/**
	 * Applies a result-3 reply: rows marked deleted are purged, then the group and contact results
	 * are written, then the version and sync time are saved.
	 */
	// Groups parsed from the server carry their remote id in rid; the mirror table stores remoteId.
	private static ArrayList<ContactGroup> withRemoteIds(ArrayList<ContactGroup> groups) {
		for (ContactGroup group : groups) {
			group.remoteId = group.rid;
		}
		return groups;
	}

	/**
	 * Purges rows marked deleted before writing the upload results, so rows marked in
	 * mergeLocalContacts do not survive the round. The version and sync time are saved only when
	 * applySyncResults succeeds.
	 */
	private boolean commitRestore(String version, ArrayList<ContactChange> deltas, ArrayList<ContactGroup> groups) {
		localContactDb.purgeDeletedContacts(session.dbHelper.getWritableDb());
		localContactDb.purgeDeletedGroups(session.dbHelper.getWritableDb());
		if (!groups.isEmpty()) {
			localContactDb.updateGroups(withRemoteIds(groups), session.dbHelper.getWritableDb());
		}
		if (!deltas.isEmpty()) {
			if (localContactDb.applySyncResults(deltas, session.dbHelper.getWritableDb()) == -1) {
				return false;
			}
		}
		saveVersion(version, true);
		return true;
	}

	private void resetRestoreProgress() {
		restoreProgress = 0;
	}

	/**
	 * Reports 0 and zeroes the counter when no run is active; during a run the value is capped at
	 * 99 so completion is signalled only by the success callback.
	 */
	public int getRestoreProgress() {
		int totalProgress = 0;
		synchronized (this) {
			if (!restoring) {
				resetRestoreProgress();
				AppLog.verbose("ContactManger", "getRestoreProcess== " + totalProgress);
				return totalProgress;
			}
			if (restoreProgress >= 100) {
				restoreProgress = 99;
			}
			totalProgress = restoreProgress;
		}
		AppLog.verbose("ContactManger", "getRestoreProcess== " + totalProgress);
		return totalProgress;
	}

	/**
	 * After a cancel every error is reported as a cancel. Without a network the code becomes 1
	 * whatever the cause, while the original message is kept.
	 */
	private void notifySyncError(int errCode, String errMsg) {
		if (isSyncCancelled()) {
			dispatch(183500803);
		} else {
			if (!NetworkMonitor.isNetworkConnected(app)) {
				errCode = 1;
			}
			dispatch(183500805, errCode, errMsg);
		}
		AppLog.error("ContactManger", "SyncError " + errCode + ": " + errMsg);
	}

	/**
	 * The 1006 paths pass false, so nothing is purged or saved there and only the stored version
	 * is reported. Listeners get 100 percent in phase 4, then the success callback with the run's
	 * totals.
	 */
	private void notifySyncSuccess(String version, boolean isSync) {
		if (isSync) {
			localContactDb.purgeDeletedContacts(session.dbHelper.getWritableDb());
			localContactDb.purgeDeletedGroups(session.dbHelper.getWritableDb());
			saveVersion(version, true);
		}
		dispatch(183500802, 4, 100);
		dispatch(183500804, version);
		AppLog.debug("ContactManger", "SyncSuccess " + version);
	}

	/**
	 * Returns false only on a cancel, after dispatching it. Outside a run it returns true without
	 * reporting. Below 60 each step adds directly; from 60 on, steps add at half rate. Example: at
	 * 60, step 1 stores tempProgress 1, and the next step 1 gives translate 2 and moves the bar to
	 * 61. Recovery steps add step*4/10 with integer division, so a step of 2 adds 0. The result is
	 * capped at 99.
	 */
	boolean updateSyncProgress(boolean isRecovery, int step, int process) {
		if (isSyncCancelled()) {
			AppLog.debug("ContactManger", "stop sync");
			dispatch(183500803);
			return false;
		} else if (!isRestoring()) {
			return true;
		} else {
			if (!isRecovery) {
				if (syncProgress >= 60) {
					int translate = tempProgress > 0 ? tempProgress + step : 0;
					if (translate >= 2) {
						syncProgress += translate / 2;
						tempProgress = 0;
					} else {
						tempProgress += step;
					}
				} else {
					syncProgress += step;
				}
			} else {
				syncProgress += step * 4 / 10;
			}
			if (syncProgress >= 100) {
				syncProgress = 99;
			}
			AppLog.verbose("ContactManger", "SyncProcess  " + syncProgress);
			dispatch(183500802, process, syncProgress);
			return true;
		}
	}

	private void notifyRestoreSuccess(String version) {
		saveVersion(version, false);
		dispatch(183500813, version);
		AppLog.debug("ContactManger", "RestoreSuccess " + version);
	}

	private void notifyRestoreError(int errCode, String errMsg) {
		if (isPaused()) {
			dispatch(183500812);
		} else {
			if (!NetworkMonitor.isNetworkConnected(app)) {
				errCode = 1;
			}
			dispatch(183500814, errCode, errMsg);
		}
		AppLog.error("ContactManger", "RestoreError " + errCode + ": " + errMsg);
	}

	/**
	 * Returns false and dispatches a pause when paused. Recovery steps add step*6/10, plain steps
	 * add step, and the total is capped at 99.
	 */
	boolean updateRestoreProgress(boolean isRecovery, int step, int process) {
		if (isPaused()) {
			dispatch(183500812);
			return false;
		}
		if (!isRecovery) {
			restoreProgress += step;
		} else {
			restoreProgress += step * 6 / 10;
		}
		if (restoreProgress >= 100) {
			restoreProgress = 99;
		}
		AppLog.verbose("ContactManger", "RestoreProcess " + restoreProgress);
		dispatch(183500811, process, restoreProgress);
		return true;
	}

	private void postError(ErrorCallback callback, int errCode, String errMsg) {
		post(new ModuleStatusTask(this, callback, errCode, errMsg));
	}

	@Override
	protected void onDispatch(Dispatcher dispatcher, int msgWhat, Object... args) {
		switch (msgWhat) {
		case 183500801:
			if (dispatcher instanceof ContactSyncListener) {
				((ContactSyncListener) dispatcher).onStart();
			}
			break;
		case 183500803:
			if (dispatcher instanceof ContactSyncListener) {
				((ContactSyncListener) dispatcher).onCancel();
			}
			break;
		case 183500802:
			if (dispatcher instanceof ContactSyncListener) {
				((ContactSyncListener) dispatcher).onProgress(((Integer) args[0]).intValue(), ((Integer) args[1]).intValue());
			}
			break;
		case 183500804:
			if (dispatcher instanceof ContactSyncListener) {
				((ContactSyncListener) dispatcher).onSuccess(localTotal, remoteTotal);
			}
			break;
		case 183500805:
			if (dispatcher instanceof ContactSyncListener) {
				((ContactSyncListener) dispatcher).onError(((Integer) args[0]).intValue(), (String) args[1]);
			}
			break;
		case 183500810:
			if (dispatcher instanceof ContactRestoreListener) {
				((ContactRestoreListener) dispatcher).onStart();
			}
			break;
		case 183500812:
			if (dispatcher instanceof ContactRestoreListener) {
				((ContactRestoreListener) dispatcher).onPause();
			}
			break;
		case 183500811:
			if (dispatcher instanceof ContactRestoreListener) {
				((ContactRestoreListener) dispatcher).onProgress(((Integer) args[0]).intValue(), ((Integer) args[1]).intValue());
			}
			break;
		case 183500813:
			if (dispatcher instanceof ContactRestoreListener) {
				((ContactRestoreListener) dispatcher).onSuccess();
			}
			break;
		case 183500814:
			if (dispatcher instanceof ContactRestoreListener) {
				((ContactRestoreListener) dispatcher).onError(((Integer) args[0]).intValue(), (String) args[1]);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Re-queries the device when the cache is empty or holds "-error" and writes the result back
	 * to preferences.
	 */
	public String getDefaultAccountType() {
		if (defaultAccountType == null || defaultAccountType.equals("-error")) {
			defaultAccountType = contactHelper.getAccountType(resolver);
			setDefaultAccountType(defaultAccountType);
		}
		return defaultAccountType;
	}

	/**
	 * Writes only the preference, synchronously through commit; the cached field is set by the
	 * caller.
	 */
	public void setDefaultAccountType(String info) {
		session.preferences.edit().putString("default_account_type", info).commit();
	}

	/**
	 * Returns "" for names missing from the map built by the latest buildUploadNodes.
	 */
	public String getExtraInfo(String name) {
		return this.extraInfo.containsKey(name) ? extraInfo.get(name) : "";
	}

	/**
	 * Turns item counts into sync progress. f = (stepProgress + newCount) * 100 / totalCount;
	 * below 3 the count is held, otherwise f is reported as a recovery step. Example: totalCount
	 * 500, newCount 10 gives f 2 and is held; the next 10 gives 4, reported as 4*4/10 = 1.
	 * totalCount must be nonzero or the division throws ArithmeticException.
	 */
	boolean dealSyncProgress(int newCount, int totalCount, int process) {
		AppLog.verbose("ContactManger", "dealSyncP" + process);
		int f = (stepProgress + newCount) * 100 / totalCount;
		if (f < 3) {
			stepProgress += newCount;
			if (isSyncCancelled()) {
				return false;
			}
		} else {
			stepProgress = 0;
			if (!updateSyncProgress(true, f, process)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Restore version of dealSyncProgress with a threshold of 2 and recovery scaling of 6/10.
	 * Example: totalCount 400, newCount 12 gives f 3 and adds 1. A zero totalCount throws
	 * ArithmeticException.
	 */
	boolean dealRestoreProgress(int newCount, int totalCount, int process) {
		AppLog.verbose("ContactManger", "dealRestoreP" + newCount);
		int f = (stepProgress + newCount) * 100 / totalCount;
		if (f < 2) {
			stepProgress += newCount;
			if (isPaused()) {
				return false;
			}
		} else {
			stepProgress = 0;
			if (!updateRestoreProgress(true, f, process)) {
				return false;
			}
		}
		return true;
	}

	// 统计尚未同步的本地联系人和分组变更数
	private void countLocalChanges(StateCallback callback) {
		int groupChanges = 0;
		CallbackPoster.ProgressPoster.postProgress(this, callback, 10);
		if (!GlobalManager.getInstance().isLoggedIn()) {
			HashMap<Long, ContactVersion> contacts = contactHelper.loadContactVersions(resolver, getDefaultAccountType());
			HashMap<Long, String> groupNames = contactHelper.loadGroupNames(resolver);
			CallbackPoster.ProgressPoster.postResult(this, callback, contacts.size() + groupNames.size());
		} else {
			HashMap<Long, ContactSummary> oldLocal = localContactDb.getLinkedContacts(session.dbHelper.getReadableDb());
			CallbackPoster.ProgressPoster.postProgress(this, callback, 30);
			HashMap<Long, ContactVersion> newLocal = contactHelper.loadContactVersions(resolver, getDefaultAccountType());
			CallbackPoster.ProgressPoster.postProgress(this, callback, 40);
			if (newLocal == null) {
				CallbackPoster.ProgressPoster.postCallback(this, callback, 334, ErrorUtils.describeCode(334));
			} else {
				CallbackPoster.ProgressPoster.postProgress(this, callback, 60);
				int contactChanges = 0;
				for (Long id : oldLocal.keySet()) {
					ContactSummary item = oldLocal.get(id);
					if (newLocal.containsKey(id)) {
						String oldRemote = item.lookupKey;
						String newRemote = newLocal.get(id).lookupKey;
						if (oldRemote.contains("-") && newRemote.contains("-")
								&& !oldRemote.substring(0, oldRemote.indexOf("-")).contains(newRemote.substring(0, newRemote.indexOf("-")))) {
							contactChanges++;
						}
						continue;
					}
					contactChanges++;
				}
				CallbackPoster.ProgressPoster.postProgress(this, callback, 70);
				for (Long id : newLocal.keySet()) {
					ContactVersion newItem = newLocal.get(id);
					if (!oldLocal.containsKey(id)) {
						contactChanges++;
						continue;
					}
					long oldVersion = oldLocal.get(id).localVersion;
					if (newItem.localVersion != oldVersion) {
						contactChanges++;
					}
				}
				HashMap<Long, String> oldGroups = localContactDb.getGroupNames(session.dbHelper.getWritableDb());
				HashMap<Long, String> newGroups = contactHelper.loadGroupNames(resolver);
				for (Long id : oldGroups.keySet()) {
					if (!newGroups.containsKey(id)) {
						ContactGroup group = new ContactGroup();
						group.localId = id;
						group.name = newGroups.get(id);
						group.changeType = 3;
						groupChanges++;
						continue;
					}
					if (!oldGroups.get(id).equals(newGroups.get(id))) {
						ContactGroup group = new ContactGroup();
						group.name = newGroups.get(id);
						group.localId = id;
						group.changeType = 2;
						groupChanges++;
					}
				}
				CallbackPoster.ProgressPoster.postProgress(this, callback, 80);
				for (Long id : newGroups.keySet()) {
					if (!oldGroups.containsKey(id)) {
						ContactGroup group = new ContactGroup();
						group.name = newGroups.get(id);
						group.localId = id;
						group.changeType = 1;
						groupChanges++;
					}
				}
				CallbackPoster.ProgressPoster.postProgress(this, callback, 100);
				CallbackPoster.ProgressPoster.postResult(this, callback, contactChanges + groupChanges);
			}
		}
	}

	/**
	 * Lists pending changes as cards for display. Without a database helper, every changed device
	 * contact and every group is listed with no change type. Otherwise it uses the same diff rules
	 * as mergeLocalContacts, with removed contacts shown by their mirrored name and phones. A null
	 * device read posts error 334.
	 */
	private void loadLocalChanges(ContactsCallback callback) {
		ArrayList<ContactCard> changes = new ArrayList<ContactCard>();
		ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>();
		if (session.dbHelper == null) {
			HashMap<Long, ContactSummary> contactMap = contactHelper.loadChangedContacts(resolver, getDefaultAccountType());
			HashMap<Long, String> groupMap = contactHelper.loadGroupNames(resolver);
			for (ContactSummary summary : contactMap.values()) {
				ContactCard card = new ContactCard();
				card.getContact().setName(summary.fullName);
				card.getContact().setPhoneNumbers(summary.getPhones());
				changes.add(card);
			}
			for (String gname : groupMap.values()) {
				ContactGroup cardGroup = new ContactGroup();
				cardGroup.name = gname;
				groups.add(cardGroup);
			}
		} else {
			HashMap<Long, ContactSummary> oldLocal = localContactDb.getLinkedContacts(session.dbHelper.getReadableDb());
			HashMap<Long, ContactSummary> newLocal = contactHelper.loadChangedContacts(resolver, getDefaultAccountType());
			HashMap<Long, String> oldGroups = localContactDb.getGroupNames(session.dbHelper.getWritableDb());
			HashMap<Long, String> newGroups = contactHelper.loadGroupNames(resolver);
			if (newLocal == null) {
				postError(callback, 334, ErrorUtils.describeCode(334));
				return;
			}
			for (Long id : oldLocal.keySet()) {
				ContactSummary item = oldLocal.get(id);
				if (!newLocal.containsKey(id)) {
					ContactCard card = new ContactCard();
					card.changeType = 3;
					card.getContact().setName(item.fullName);
					card.getContact().setPhoneNumbers(item.getPhones());
					changes.add(card);
				} else {
					String oldRemote = item.lookupKey;
					String newRemote = newLocal.get(id).lookupKey;
					if (oldRemote.contains("-") && newRemote.contains("-")) {
						String oldPid = oldRemote.substring(0, oldRemote.indexOf("-"));
						String newPid = newRemote.substring(0, newRemote.indexOf("-"));
						if (!oldPid.contains(newPid)) {
							ContactCard card = new ContactCard();
							card.getContact().setName(item.fullName);
							card.changeType = 3;
							card.getContact().setPhoneNumbers(item.getPhones());
							changes.add(card);
						}
					}
				}
			}
			for (Long id : newLocal.keySet()) {
				ContactSummary newItem = newLocal.get(id);
				if (!oldLocal.containsKey(id)) {
					ContactCard card = new ContactCard();
					card.changeType = 1;
					card.getContact().setName(newItem.fullName);
					card.getContact().setPhoneNumbers(newItem.getPhones());
					changes.add(card);
				} else {
					long oldVersion = oldLocal.get(id).localVersion;
					if (newItem.localVersion != oldVersion) {
						ContactCard card = new ContactCard();
						card.changeType = 2;
						card.getContact().setName(newItem.fullName);
						card.getContact().setPhoneNumbers(newItem.getPhones());
						changes.add(card);
					}
				}
			}
			for (Long id : oldGroups.keySet()) {
				if (!newGroups.containsKey(id)) {
					ContactGroup group = new ContactGroup();
					group.localId = id;
					group.name = newGroups.get(id);
					group.changeType = 3;
					groups.add(group);
				} else {
					if (!oldGroups.get(id).equals(newGroups.get(id))) {
						ContactGroup group = new ContactGroup();
						group.name = newGroups.get(id);
						group.localId = id;
						group.changeType = 2;
						groups.add(group);
					}
				}
			}
			for (Long id : newGroups.keySet()) {
				if (!oldGroups.containsKey(id)) {
					ContactGroup cardGroup = new ContactGroup();
					cardGroup.name = newGroups.get(id);
					cardGroup.localId = id;
					cardGroup.changeType = 1;
					groups.add(cardGroup);
				}
			}
		}
		post(new TaskListRunnable(this, callback, changes, groups));
	}

	/**
	 * An empty result from mergeGroups posts the start callback; otherwise the returned strings
	 * are posted as a list.
	 */
	private void loadDuplicateList(ArrayList<ContactMerger> checkGroups, PathListCallback callback) {
		ArrayList<String> duplicates = contactHelper.mergeGroups(checkGroups, resolver);
		if (duplicates.isEmpty()) {
			post(new ModuleStartRunnable(this, callback));
		} else {
			post(new ModuleListRunnable(this, callback, duplicates));
		}
	}

	/**
	 * Accounts recorded by removeMergeEntry, passed to groupContactsByKey by loadNeedMergerList.
	 */
	private HashSet<String> loadAccountSet() {
		return localContactDb.getMergeRecords(session.dbHelper.getReadableDb());
	}

	/**
	 * Appends the account to the merge-record set that loadAccountSet returns.
	 */
	private void removeMergeEntry(String account) {
		localContactDb.appendMergeRecord(account, session.dbHelper.getReadableDb());
	}
}
