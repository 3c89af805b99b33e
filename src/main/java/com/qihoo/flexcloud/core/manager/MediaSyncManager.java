/*
 * Bridges a photo backup module to the transfer core. It listens to upload, download and progress
 * sources, turns their numeric events into module TransferJob and TransferStatus values, and
 * rebroadcasts them under a second set of codes that notifyListener routes to
 * PhotoBackupModule.TransferListener or TransferCallback. Caller requests are queued as named
 * Invocation commands on a three-thread pool keyed by sessionKey, and invoke maps each command
 * string to a private worker that queries local media, calls the cloud album, photo and thumbnail
 * APIs, or reads transfer totals from the database, then posts results back through post.
 * performAutoBackup runs the staged backup pipeline, checking the paused and released state
 * between stages and using the stopped flag to keep runs from overlapping. The two album maps are
 * shared by album fetches, backup and restore, which use them to turn album names into nids and
 * back.
 */
package com.qihoo.flexcloud.core.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.qihoo.flexcloud.core.beans.Node;

import com.qihoo.flexcloud.core.beans.transfer.UploadJobInfo;
import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.config.AppInfo;
import com.qihoo.flexcloud.core.db.TransferDao2;
import com.qihoo.flexcloud.core.init.CoreEnv;
import com.qihoo.flexcloud.core.manager.task.NamedThreadFactory;
import com.qihoo.flexcloud.core.manager.util.Dispatcher;
import com.qihoo.flexcloud.core.manager.util.ManagedInvoker;
import com.qihoo.flexcloud.core.manager.util.NetworkChangeListener;
import com.qihoo.flexcloud.core.module.media.MediaQuery;
import com.qihoo.flexcloud.core.module.media.MediaSync;
import com.qihoo.flexcloud.core.module.media.QueryParams;
import com.qihoo.flexcloud.core.module.media.ThumbnailCache;
import com.qihoo.flexcloud.core.net.NetworkPolicy;
import com.qihoo.flexcloud.core.net.CloudApi.AlbumApi;
import com.qihoo.flexcloud.core.net.CloudApi.PhotoApi;
import com.qihoo.flexcloud.core.net.CloudApi.ThumbApi;
import com.qihoo.flexcloud.core.util.CallbackPoster;
import com.qihoo.flexcloud.core.util.FileUtils;
import com.qihoo.flexcloud.core.util.ManagedRuntimeException;
import com.qihoo.flexcloud.core.util.MiscUtils;
import com.qihoo.flexcloud.core.util.ProgressWeights;
import com.qihoo.flexcloud.module.ErrorUtils;
import com.qihoo.flexcloud.module.ProgressCallback;
import com.qihoo.flexcloud.module.StateCallback;
import com.qihoo.flexcloud.module.photo.AlbumListListener;
import com.qihoo.flexcloud.module.photo.AlbumNode;
import com.qihoo.flexcloud.module.photo.PathListener;
import com.qihoo.flexcloud.module.photo.PhotoBackupItem;
import com.qihoo.flexcloud.module.photo.PhotoBackupModule;
import com.qihoo.flexcloud.module.photo.PhotoItemSetListener;
import com.qihoo.flexcloud.module.photo.PhotoListListener;
import com.qihoo.flexcloud.module.photo.PhotoNode;
import com.qihoo.flexcloud.module.photo.PhotoTables;
import com.qihoo.flexcloud.module.photo.StringMapListener;
import com.qihoo.flexcloud.module.transfer.FileInfo;
import com.qihoo.flexcloud.module.transfer.TransferJob;
import com.qihoo.flexcloud.module.transfer.TransferStatus;
import com.qihoo.flexcloud.module.transfer.TransferStatusListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Plays three roles. It is the Dispatcher for the three sources it registers with, a
 * NetworkChangeListener, and a ManagedInvoker whose invoke runs queued commands. Registration
 * happens in the constructor and is undone by a single release.
 */
public class MediaSyncManager extends ManagedInvoker implements Dispatcher, NetworkChangeListener {
    /**
     * Built once per instance. It names the thread pool registered with executor, the queue every
     * queue method submits to, and the queue handleRetry is given, so it must not change before
     * release unregisters it.
     */
    private String sessionKey;
    /**
     * Upload source: dispatch receives its events, performAutoBackup passes it to MediaSync for
     * diffing, cancelling and uploading, and the cancel and resume methods send it type-based
     * requests.
     */
    private UploadWorker jobScheduler;
    /**
     * Download source. It also receives the restore download jobs built by restorePhotos, through
     * getListenerRegistry.
     */
    private DownloadManager2 listenerRegistry;
    private TransferManager2 taskFactory;
    /**
     * Third event source registered in the constructor. Its events arrive in dispatch alongside
     * the upload and download events.
     */
    private TransferProgressManager networkMonitor;
    private FlexCloudCore syncEnvironment;
    /**
     * Handed to MediaSync.removeFiltered in stage 3 of auto backup; it stays null until
     * setMediaCallback is called.
     */
    private PhotoItemSetListener mediaCallback;
    /**
     * Turns a stage number and that stage's 0 to 100 progress into the cumulative value that is
     * broadcast. Stages 0 to 5 come from reportProgress and stage 6 from upload session progress;
     * it is built from the PhotoPriorityTable table.
     */
    private ProgressWeights progressCalculator;
    /**
     * Album name to nid, with the inverse map below. fetchServerAlbumsEx fills both,
     * performAutoBackup clears and refills them, and restorePhotos fills them only when empty.
     * When two albums share a name, the nid seen last wins here.
     */
    private Map<String, String> albumNidByName = new HashMap<>();
    private Map<String, String> albumNameByNid = new HashMap<>();
    /**
     * Last progress recorded for the TransferCallback side of notifyListener: 0 on start, error or
     * job load, the broadcast percentage on progress, and 100 on a status update.
     */
    private int photoProgress;
    /**
     * Same bookkeeping as photoProgress, for the TransferListener side. setBackupEnabled resets
     * both fields.
     */
    private int albumProgress;

    public MediaSyncManager(FlexCloudCore env, UploadWorker jobSchedulerRef, DownloadManager2 listenerSchemeRef, TransferManager2 taskFactoryRef, TransferProgressManager networkMonitorRef) {
        super(env);
        syncEnvironment = env;
        jobScheduler = jobSchedulerRef;
        listenerRegistry = listenerSchemeRef;
        taskFactory = taskFactoryRef;
        networkMonitor = networkMonitorRef;
        // The prefix "media-" plus the formatted construction time identifies this instance's pool
        // and queue.
        sessionKey = "media-" + MiscUtils.secondFormat.format(new Date());
        // A fixed pool of three named threads lets up to three queued commands run at once.
        // Overlapping backup runs are held apart by the stopped flag, not by the pool.
        executor.register(sessionKey,
                Executors.newFixedThreadPool(3, new NamedThreadFactory(sessionKey)));

        // The table is created once here, so every progress value this instance reports uses the
        // same stage layout.
        progressCalculator = new ProgressWeights(PhotoTables.PhotoPriorityTable.createTable());

        // Registering with all three sources routes their events into dispatch; release removes
        // each registration in turn.
        jobScheduler.registerListener(this, null);
        listenerRegistry.registerListener(this, null);
        networkMonitor.registerListener(this, null);
    }

    /**
     * Exposed so restore jobs reach the download manager; restorePhotos calls it for both of its
     * job types.
     */
    public DownloadManager2 getListenerRegistry() {
        return listenerRegistry;
    }

    @Override
    public void onNetworkChanged(Context context, String type, NetworkPolicy policy) {
        // Ignores the network type and policy and always asks MediaSync to resync, with false as
        // its flag.
        MediaSync.syncOnChange(context, false);
    }

    @Override
    public synchronized void addListener(Dispatcher dispatcher) {
        super.addListener(dispatcher);
    }

    @Override
    public synchronized void removeListener(Dispatcher dispatcher) {
        super.removeListener(dispatcher);
    }

    /**
     * Routes each broadcast code to the dispatcher's matching callback. Codes 176947201 to
     * 176947208 go only to TransferListener and update albumProgress, codes 176947210 to 176947217
     * go only to TransferCallback and update photoProgress, and 176947220 picks its side from a
     * type argument. Progress fields are set before the instanceof check, so they change even when
     * the dispatcher is of the other kind.
     */
    @Override
    protected void notifyListener(Dispatcher dispatcher, int actionCode, Object... params) {
        switch (actionCode) {
            case 176947201:
                albumProgress = 0;
                if (dispatcher instanceof PhotoBackupModule.TransferListener) {
                    ((PhotoBackupModule.TransferListener) dispatcher).onStart();
                }
                break;
            case 176947202:
                // params[0] is the stage and params[1] the cumulative progress in every broadcast
                // of this code from this class. Example: broadcast(176947202, 6, 40, status) sets
                // albumProgress to 40 and calls onProgress(6, 40, status).
                albumProgress = (Integer) params[1];
                if (dispatcher instanceof PhotoBackupModule.TransferListener) {
                    ((PhotoBackupModule.TransferListener) dispatcher).onProgress((Integer) params[0], (Integer) params[1], (TransferStatus) params[2]);
                }
                break;
            case 176947203: {
                albumProgress = 0;
                // Copies the optional list so each listener gets its own ArrayList. With no
                // params, as when shouldAbort broadcasts, listeners receive an empty list.
                ArrayList lst = new ArrayList<>();
                if (params.length > 0) {
                    lst.addAll((ArrayList) params[0]);
                }
                if (dispatcher instanceof PhotoBackupModule.TransferListener) {
                    ((PhotoBackupModule.TransferListener) dispatcher).onJobsLoaded(lst);
                }
                break;
            }
            case 176947204: {
                albumProgress = 100;
                // info stays null when the code is broadcast without params, as performAutoBackup
                // does when nothing needs uploading.
                FileInfo info = null;
                if (params.length > 0) {
                    info = (FileInfo) params[0];
                }
                if (dispatcher instanceof PhotoBackupModule.TransferListener) {
                    ((PhotoBackupModule.TransferListener) dispatcher).onStatusUpdated(info);
                }
                break;
            }
            case 176947205:
                if (dispatcher instanceof PhotoBackupModule.TransferListener) {
                    ((PhotoBackupModule.TransferListener) dispatcher).onJobRemoved((TransferJob) params[0]);
                }
                break;
            case 176947206:
                albumProgress = 0;
                if (dispatcher instanceof PhotoBackupModule.TransferListener) {
                    // params[0] must be an Integer and params[1] a String or null; restorePhotos
                    // relies on a null message here.
                    int state = (Integer) params[0];
                    String msg = (String) params[1];
                    ((PhotoBackupModule.TransferListener) dispatcher).onError(state, msg);
                }
                break;
            case 176947207: {
                ArrayList lst = new ArrayList<>();
                if (params.length > 0) {
                    lst.addAll((ArrayList) params[0]);
                }

                // The status of the first job stands for the whole list, and an empty list reports
                // 1000. Example: jobs with statuses 3 and 5 give state 3.
                int state = 1000;
                if (lst.size() > 0) {
                    state = ((TransferJob) lst.get(0)).status;
                }

                if (dispatcher instanceof PhotoBackupModule.TransferListener) {
                    ((PhotoBackupModule.TransferListener) dispatcher).onJobsLoadedWithCount(lst, state);
                }
                break;
            }
            case 176947208:
                if (dispatcher instanceof PhotoBackupModule.TransferListener) {
                    TransferJob job = (TransferJob) params[0];
                    ((PhotoBackupModule.TransferListener) dispatcher).onJobUpdated(job);
                }
                break;
            case 176947210:
                photoProgress = 0;
                if (dispatcher instanceof PhotoBackupModule.TransferCallback) {
                    ((PhotoBackupModule.TransferCallback) dispatcher).onStart();
                }
                break;
            case 176947211:
                // Same layout as 176947202: params[1] holds the progress that is stored, here
                // always the raw download percentage.
                photoProgress = (Integer) params[1];
                if (dispatcher instanceof PhotoBackupModule.TransferCallback) {
                    ((PhotoBackupModule.TransferCallback) dispatcher).onProgress((Integer) params[0], (Integer) params[1], (TransferStatus) params[2]);
                }
                break;
            case 176947212: {
                photoProgress = 0;
                ArrayList lst = new ArrayList<>();
                // With no list param, TransferCallback gets an empty list, mirroring the
                // TransferListener case.
                if (params.length > 0) {
                    lst.addAll((ArrayList) params[0]);
                }
                if (dispatcher instanceof PhotoBackupModule.TransferCallback) {
                    ((PhotoBackupModule.TransferCallback) dispatcher).onJobsLoaded(lst);
                }
                break;
            }
            case 176947213: {
                photoProgress = 100;
                FileInfo info = null;
                if (params.length > 0) {
                    info = (FileInfo) params[0];
                }
                if (dispatcher instanceof PhotoBackupModule.TransferCallback) {
                    ((PhotoBackupModule.TransferCallback) dispatcher).onStatusUpdated(info);
                }
                break;
            }
            case 176947214:
                if (dispatcher instanceof PhotoBackupModule.TransferCallback) {
                    ((PhotoBackupModule.TransferCallback) dispatcher).onJobRemoved((TransferJob) params[0]);
                }
                break;
            case 176947215: {
                ArrayList lst = new ArrayList<>();
                if (params.length > 0) {
                    lst.addAll((ArrayList) params[0]);
                }

                // Same first-job rule as 176947207: an empty list gives 1000.
                int state = 1000;
                if (lst.size() > 0) {
                    state = ((TransferJob) lst.get(0)).status;
                }

                if (dispatcher instanceof PhotoBackupModule.TransferCallback) {
                    ((PhotoBackupModule.TransferCallback) dispatcher).onJobsLoadedWithCount(lst, state);
                }
                break;
            }
            case 176947216:
                photoProgress = 0;
                if (dispatcher instanceof PhotoBackupModule.TransferCallback) {
                    int state = (Integer) params[0];
                    String msg = (String) params[1];
                    ((PhotoBackupModule.TransferCallback) dispatcher).onError(state, msg);
                }
                break;
            case 176947217:
                if (dispatcher instanceof PhotoBackupModule.TransferCallback) {
                    TransferJob job = (TransferJob) params[0];
                    ((PhotoBackupModule.TransferCallback) dispatcher).onJobUpdated(job);
                }
                break;
            case 176947220: {
                // Type 1 stops the TransferListener side and type 2 the TransferCallback side.
                // dispatch sends 1 for 137625608 and 2 for 131072001, and any other type does
                // nothing.
                int type = (Integer) params[0];
                if (type == 1) {
                    if (dispatcher instanceof PhotoBackupModule.TransferListener) {
                        ((PhotoBackupModule.TransferListener) dispatcher).onStop();
                    }
                    break;
                }
                if (type == 2 && dispatcher instanceof PhotoBackupModule.TransferCallback) {
                    ((PhotoBackupModule.TransferCallback) dispatcher).onStop();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Receives raw events from the registered sources, converts core beans into module values, and
     * rebroadcasts them. Codes under the download label map onto 176947210 to 176947217, codes
     * under the upload label onto 176947201 to 176947208, and the last two codes onto both ranges.
     * Each cast assumes its code arrives with the parameter types used here. MemLocks.lock is
     * returned for every code, handled or not.
     */
    @Override
    public Object dispatch(int actionCode, Object... params) {
        AppLog.debug("PhotoSync", "actionCode=" + actionCode);
        switch (actionCode) {
            // download events
            case 131072001:
                broadcast(176947220, 2);
                break;
            case 131072003:
                // The job bean is converted before broadcast, so listeners only ever see module
                // TransferJob objects.
                broadcast(176947217, TransferJob.fromBean((com.qihoo.flexcloud.core.beans.job.TransferJob) params[0]));
                break;
            case 131072008:
                broadcast(176947210);
                break;
            case 131072009: {
                // Session-wide counts are copied into the download-specific fields before
                // broadcasting, so TransferCallback finds them there.
                TransferStatus status = TransferStatus.fromSessionInfo((com.qihoo.flexcloud.core.manager.transfer.TransferStatus) params[0]);
                status.fileDownloadInSession = status.fileTransferedInSession;
                status.fileDownloadFailedInSession = status.fileFailedInSession;
                broadcast(176947211, 0, status.downloadProgress, status);

                // The same counts go to fillDownloadResult on the pool, which adds the database
                // totals and broadcasts 176947213.
                FileInfo downloadResult = new FileInfo();
                downloadResult.transferredCount = status.fileTransferedInSession;
                downloadResult.failedCount = status.fileFailedInSession;
                queueDownloadResult(downloadResult);
                break;
            }
            case 131072010:
                // Needs both the exception and the job. A job of another bean type leaves job
                // null, and then nothing is broadcast.
                if (params.length > 1) {
                    TransferJob job = null;
                    if (params[1] instanceof com.qihoo.flexcloud.core.beans.job.TransferJob) {
                        job = TransferJob.fromBean((com.qihoo.flexcloud.core.beans.job.TransferJob) params[1]);
                    }

                    if (params[0] instanceof ManagedRuntimeException) {
                        ManagedRuntimeException e = (ManagedRuntimeException) params[0];
                        if (job != null) {
                            // Error details from the server response win over the exception's own
                            // code and message.
                            if (e.errorResponse != null) {
                                job.errNumber = e.errorResponse.errorCode;
                                job.errorDesc = e.errorResponse.errorMessage;
                            } else {
                                job.errNumber = e.errorCode;
                                job.errorDesc = e.errorMessage;
                            }

                            broadcast(176947214, job);
                        }
                    }
                }
                break;
            case 131072016: {
                int jobType = (Integer) params[0];
                int jobId = (Integer) params[1];
                int jobCount = (Integer) params[2];
                // Only the case with job type 0 and job id 0 is handled. It simulates a finished
                // session: a start broadcast, then 100 percent download progress with jobCount
                // files, then a queued result with jobCount transferred and none failed. Example:
                // jobCount 12 gives fileDownloadInSession 12 and transferredCount 12.
                if (jobType == 0 && jobId == 0) {
                    broadcast(176947210);

                    TransferStatus status2 = new TransferStatus();
                    status2.running = false;
                    status2.fileDownloadInSession = jobCount;
                    status2.downloadProgress = 100;
                    broadcast(176947211, 0, status2.downloadProgress, status2);

                    FileInfo downloadResult2 = new FileInfo();
                    downloadResult2.transferredCount = jobCount;
                    downloadResult2.failedCount = 0;
                    queueDownloadResult(downloadResult2);
                }
                break;
            }
            case 131072017:
            case 131072018: {
                // Both codes carry a list of core job beans. Each bean is converted, then
                // 131072017 rebroadcasts the list as 176947215, whose state comes from the first
                // job, and 131072018 rebroadcasts it as 176947212.
                ArrayList from = (ArrayList) params[0];
                ArrayList<TransferJob> to = new ArrayList<>();
                for (com.qihoo.flexcloud.core.beans.job.TransferJob j : (ArrayList<com.qihoo.flexcloud.core.beans.job.TransferJob>) from) {
                    to.add(TransferJob.fromBean(j));
                }
                if (actionCode == 131072017) {
                    broadcast(176947215, to);
                    break;
                }
                if (actionCode == 131072018) {
                    broadcast(176947212, to);
                }
                break;
            }

            // upload events
            case 137625601: {
                TransferStatus result = TransferStatus.fromSessionInfo((com.qihoo.flexcloud.core.manager.transfer.TransferStatus) params[0]);
                // Upload session progress is reported as stage 6, after the stage numbers 0 to 5
                // that performAutoBackup uses for its preparation.
                broadcast(176947202, 6, progressCalculator.getCumulativeProgress(6, result.uploadProgress), result);
                break;
            }
            case 137625602: {
                // On this event the sync time is recorded first. Then the session counts are
                // copied into the upload fields, final progress is broadcast, and fillUploadResult
                // is queued; it broadcasts 176947204, which sets albumProgress to 100.
                setLastSyncTime(System.currentTimeMillis());
                TransferStatus result = TransferStatus.fromSessionInfo((com.qihoo.flexcloud.core.manager.transfer.TransferStatus) params[0]);
                result.fileUploadInSession = result.fileTransferedInSession;
                result.fileUploadFailedInSession = result.fileFailedInSession;
                int progress1 = progressCalculator.getCumulativeProgress(6, result.uploadProgress);
                broadcast(176947202, 6, progress1, result);
                FileInfo info = new FileInfo();
                info.transferredCount = result.fileTransferedInSession;
                info.failedCount = result.fileFailedInSession;
                queueUploadResult(info);
                break;
            }
            case 137625606:
                // Upload job beans use the UploadJobInfo overload of fromBean, unlike the download
                // events.
                broadcast(176947208, TransferJob.fromBean((UploadJobInfo) params[0]));
                break;
            case 137625607:
                // Mirrors 131072010 for upload job beans, rebroadcast as 176947205 to the
                // TransferListener side.
                if (params.length > 1) {
                    TransferJob job2 = null;
                    if (params[1] instanceof UploadJobInfo) {
                        job2 = TransferJob.fromBean((UploadJobInfo) params[1]);
                    }

                    if (params[0] instanceof ManagedRuntimeException) {
                        ManagedRuntimeException e = (ManagedRuntimeException) params[0];
                        if (job2 != null) {
                            if (e.errorResponse != null) {
                                job2.errNumber = e.errorResponse.errorCode;
                                job2.errorDesc = e.errorResponse.errorMessage;
                            } else {
                                job2.errNumber = e.errorCode;
                                job2.errorDesc = e.errorMessage;
                            }

                            broadcast(176947205, job2);
                        }
                    }
                }
                break;
            case 137625608:
                // Type 1 selects the TransferListener onStop in notifyListener.
                broadcast(176947220, 1);
                break;
            case 137625630:
            case 137625631: {
                // Same conversion as the download list codes: 137625630 becomes 176947207 and
                // 137625631 becomes 176947203.
                ArrayList all = (ArrayList) params[0];
                ArrayList<TransferJob> res = new ArrayList<>();
                for (com.qihoo.flexcloud.core.beans.job.TransferJob j : (ArrayList<com.qihoo.flexcloud.core.beans.job.TransferJob>) all) {
                    res.add(TransferJob.fromBean(j));
                }
                if (actionCode == 137625630) {
                    broadcast(176947207, res);
                    break;
                }
                if (actionCode == 137625631) {
                    broadcast(176947203, res);
                }
                break;
            }
            // A single status may carry both directions. Upload progress is broadcast only when
            // uploadCount is above 0 and download progress only when downloadCount is above 0, so
            // one event can fire both, either or neither.
            case 163840003: {
                TransferStatus status = TransferStatus.fromSessionInfo((com.qihoo.flexcloud.core.manager.transfer.TransferStatus) params[0]);
                if (status.uploadCount > 0) {
                    int progress3 = progressCalculator.getCumulativeProgress(6, status.uploadProgress);
                    broadcast(176947202, 6, progress3, status);
                }

                if (status.downloadCount > 0) {
                    broadcast(176947211, 0, status.downloadProgress, status);
                }
                break;
            }
            // Handled exactly as 163840003.
            case 163840005: {
                TransferStatus status = TransferStatus.fromSessionInfo((com.qihoo.flexcloud.core.manager.transfer.TransferStatus) params[0]);
                if (status.uploadCount > 0) {
                    int progress3 = progressCalculator.getCumulativeProgress(6, status.uploadProgress);
                    broadcast(176947202, 6, progress3, status);
                }

                if (status.downloadCount > 0) {
                    broadcast(176947211, 0, status.downloadProgress, status);
                }
                break;
            }
            default:
                break;
        }
        return MemLocks.lock;
    }

    @Override
    public void release() {
        executor.unregister(sessionKey);
        super.release();
        networkMonitor.unregisterListener(this);
        jobScheduler.unregisterListener(this);
        listenerRegistry.unregisterListener(this);
    }

    public boolean isUploading() {
        // Each scheduler wrapper forwards only when the environment and its scheduler exist and
        // the environment is not cancelled. Otherwise the getters return a fixed default, which is
        // false for all of them except canSync.
        if (syncEnvironment != null && syncEnvironment.scheduler != null && !syncEnvironment.isCancelled()) {
            return syncEnvironment.scheduler.isUploading();
        }
        return false;
    }

    public void setBackupEnabled(boolean autoSyncEnabled) {
        if (syncEnvironment != null && syncEnvironment.scheduler != null && !syncEnvironment.isCancelled()) {
            syncEnvironment.scheduler.setBackupEnabled(autoSyncEnabled);
        }
        // Both progress fields are reset even when the scheduler cannot be reached.
        albumProgress = 0;
        photoProgress = 0;
    }

    public void setLastSyncTime(long lastSyncTime) {
        // Called from dispatch when an upload session ends and from performAutoBackup when there
        // is nothing to upload.
        if (syncEnvironment != null && syncEnvironment.scheduler != null && !syncEnvironment.isCancelled()) {
            syncEnvironment.scheduler.setLastSyncTime(lastSyncTime);
        }
    }

    public boolean canSync() {
        if (syncEnvironment != null && syncEnvironment.scheduler != null && !syncEnvironment.isCancelled()) {
            return syncEnvironment.scheduler.canSync();
        }
        // Unlike the other getters, syncing is allowed when no scheduler can be asked.
        return true;
    }

    public boolean isPowerOk() {
        // With no usable scheduler, the power check fails.
        if (syncEnvironment != null && syncEnvironment.scheduler != null && !syncEnvironment.isCancelled()) {
            return syncEnvironment.scheduler.isPowerOk();
        }
        return false;
    }

    public void setWifiOnly(boolean wifiOnly) {
        if (syncEnvironment != null && syncEnvironment.scheduler != null && !syncEnvironment.isCancelled()) {
            syncEnvironment.scheduler.setWifiOnly(wifiOnly);
        }
    }

    public boolean isLocalSyncing() {
        if (syncEnvironment != null && syncEnvironment.scheduler != null && !syncEnvironment.isCancelled()) {
            // Defaults to false when the scheduler is unavailable, like isUploading.
            return syncEnvironment.scheduler.isLocalSyncing();
        }
        return false;
    }

    public void setCharging(boolean isCharging) {
        if (syncEnvironment != null && syncEnvironment.scheduler != null && !syncEnvironment.isCancelled()) {
            syncEnvironment.scheduler.setCharging(isCharging);
        }
    }

    public boolean isRoaming() {
        // performAutoBackup reads this value and copies it into AppInfo.roaming before each run.
        if (syncEnvironment != null && syncEnvironment.scheduler != null && !syncEnvironment.isCancelled()) {
            return syncEnvironment.scheduler.isRoaming();
        }
        return false;
    }

    public void setMediaCallback(PhotoItemSetListener callback) {
        // The listener is read at stage 3 of each backup run, so a change takes effect at the next
        // run.
        mediaCallback = callback;
    }

    public boolean isDataAllowed() {
        // performAutoBackup calls this only on API 18 and above.
        if (syncEnvironment != null && syncEnvironment.scheduler != null && !syncEnvironment.isCancelled()) {
            return syncEnvironment.scheduler.isDataAllowed();
        }
        return false;
    }

    /**
     * Runs on a pool thread for each queued Invocation. It matches the command string and casts
     * params by position, so callers must build params in exactly the order shown; for example,
     * load_server_photo_list_by_nids needs a listener, a nid list and a count. Server commands
     * also get the invocation itself, so handleRetry can requeue it. Unknown commands are ignored.
     */
    @Override
    protected void invoke(Invocation invocation, String command, Object... params) {
        if ("load_local_album_list".equals(command)) {
            loadLocalAlbums((AlbumListListener) params[0], (Integer) params[1], (Boolean) params[2], (Boolean) params[3]);
        } else if ("load_local_photo_list".equals(command)) {
            loadLocalPhotos((PhotoListListener) params[0], (Integer) params[1], (Boolean) params[2], (Boolean) params[3]);
        } else if ("load_local_photo_list_by_album".equals(command)) {
            loadLocalPhotosByAlbum((PhotoListListener) params[0], (String) params[1], (Integer) params[2], (Boolean) params[3], (Boolean) params[4]);
        } else if ("load_local_photo_list_by_albums".equals(command)) {
            loadLocalPhotosByAlbums((PhotoListListener) params[0], (ArrayList<String>) params[1], (Integer) params[2], (Boolean) params[3], (Boolean) params[4]);
        } else if ("load_local_photo_count".equals(command)) {
            loadLocalPhotoCount((ProgressCallback) params[0], (Boolean) params[1], (Boolean) params[2]);
        } else if ("load_local_photo_count_by_album".equals(command)) {
            loadLocalPhotoCountByAlbum((ProgressCallback) params[0], (String) params[1], (Boolean) params[2], (Boolean) params[3]);
        } else if ("load_local_photo_count_by_albums".equals(command)) {
            loadLocalPhotoCountByAlbums((ProgressCallback) params[0], (ArrayList<String>) params[1], (Boolean) params[2], (Boolean) params[3]);
        } else if ("load_local_unback_photo_count".equals(command)) {
            countLocalUnbackPhotos((StateCallback) params[0], (ArrayList<String>) params[1], (Boolean) params[2], (Boolean) params[3]);
        } else if ("load_local_unback_photo_list".equals(command)) {
            loadLocalUnbackPhotos((PhotoListListener) params[0], (ArrayList<String>) params[1], (Integer) params[2], (Boolean) params[3], (Boolean) params[4]);
        } else if ("load_server_album_list".equals(command)) {
            fetchServerAlbums(invocation, (AlbumListListener) params[0], (Integer) params[1]);
        } else if ("load_server_album_ex_list".equals(command)) {
            fetchServerAlbumsEx(invocation, (AlbumListListener) params[0], (String) params[1], (Integer) params[2], (Integer) params[3]);
        } else if ("load_server_photo_list".equals(command)) {
            fetchServerPhotos(invocation, (PhotoListListener) params[0], (Integer) params[1]);
        } else if ("load_server_photo_ex_list".equals(command)) {
            fetchServerPhotosEx(invocation, (PhotoListListener) params[0], (String) params[1], (Integer) params[2], (Integer) params[3]);
        } else if ("load_server_photo_list_by_album".equals(command)) {
            fetchServerPhotosByAlbum(invocation, (PhotoListListener) params[0], (String) params[1], (Integer) params[2]);
        } else if ("load_server_photo_list_ex_by_album".equals(command)) {
            fetchServerPhotosExByAlbum(invocation, (PhotoListListener) params[0], (String) params[1], (String) params[2], (Integer) params[3], (Integer) params[4]);
        } else if ("load_server_photo_list_by_nids".equals(command)) {
            fetchServerPhotosByNids(invocation, (PhotoListListener) params[0], (ArrayList<String>) params[1], (Integer) params[2]);
        } else if ("load_server_photo_count".equals(command)) {
            fetchServerPhotoCount(invocation, (ProgressCallback) params[0]);
        } else if ("delete_server_photo".equals(command)) {
            deleteServerPhotos(invocation, (ProgressCallback) params[0], (ArrayList<String>) params[1]);
        } else if ("move_server_photo".equals(command)) {
            moveServerPhotos(invocation, (ProgressCallback) params[0], (ArrayList<String>) params[1], (String) params[2]);
        } else if ("get_photo_thumb_url".equals(command)) {
            fetchPhotoThumbUrl(invocation, (PathListener) params[0], (String) params[1], (Integer) params[2], (Integer) params[3]);
        } else if ("get_multi_photo_thumb_url".equals(command)) {
            fetchMultiPhotoThumbUrls(invocation, (StringMapListener) params[0], (ArrayList<String>) params[1], (Integer) params[2], (Integer) params[3]);
        } else if ("get_photo_preview_url".equals(command)) {
            fetchPhotoPreviewUrl(invocation, (PathListener) params[0], (String) params[1]);
        } else if ("get_multi_photo_preview_url".equals(command)) {
            fetchMultiPhotoPreviewUrls(invocation, (StringMapListener) params[0], (ArrayList<String>) params[1]);
        } else if ("get_album_cover_url".equals(command)) {
            fetchAlbumCoverUrl(invocation, (PathListener) params[0], (String) params[1], (Integer) params[2], (Integer) params[3]);
        } else if ("get_multi_album_cover_url".equals(command)) {
            fetchMultiAlbumCoverUrls(invocation, (StringMapListener) params[0], (ArrayList<String>) params[1], (Integer) params[2], (Integer) params[3]);
        } else if ("start_auto_backup".equals(command)) {
            // Runs the whole backup pipeline on the pool thread that picked up this command.
            performAutoBackup((QueryParams) params[0]);
        } else if ("get_download_pause_info".equals(command)) {
            // Pause info goes straight to the given listener, unlike the result commands below,
            // which broadcast.
            queueDownloadPauseInfo((TransferStatusListener) params[0]);
        } else if ("get_upload_pause_info".equals(command)) {
            queueUploadPauseInfo((TransferStatusListener) params[0]);
        } else if ("get_download_result_info".equals(command)) {
            fillDownloadResult((FileInfo) params[0]);
        } else if ("get_upload_result_info".equals(command)) {
            fillUploadResult((FileInfo) params[0]);
        } else if ("submit_restore_jobs".equals(command)) {
            // Restore runs on the pool because it may fetch the album list over the network first.
            restorePhotos((ArrayList<PhotoNode>) params[0], (String) params[1]);
        }
    }

    /**
     * Each queue method only submits an Invocation to this instance's pool and returns at once;
     * results reach callbacks later, from the worker, via post.
     */
    public void queueLocalPhotoCount(ProgressCallback callback, boolean addImages, boolean assending) {
        executor.submit(sessionKey, new Invocation("load_local_photo_count", callback, addImages, assending));
    }

    public void queueServerPhotoList(PhotoListListener callback, int albumCount) {
        executor.submit(sessionKey, new Invocation("load_server_photo_list", callback, albumCount));
    }

    public void queueServerPhotosByNids(PhotoListListener callback, ArrayList<String> photos, int photoCount) {
        // The nid list is passed to the worker as given, not copied.
        executor.submit(sessionKey, new Invocation("load_server_photo_list_by_nids", callback, photos, photoCount));
    }

    public void queueDeleteServerPhotos(ProgressCallback callback, ArrayList<String> photoList) {
        executor.submit(sessionKey, new Invocation("delete_server_photo", callback, photoList));
    }

    public void queueAutoBackup(QueryParams params) {
        // Several runs can be queued, but each waits on the stopped flag for up to about 10
        // seconds before taking over.
        executor.submit(sessionKey, new Invocation("start_auto_backup", params));
    }

    public void cancelAllJobs() {
        // Asks the upload worker to delete jobs of types 2 and 3; the next two methods each handle
        // one of these types.
        jobScheduler.requestDeleteTypes(2, 3);
    }

    public void cancelJobType2() {
        jobScheduler.requestDeleteTypes(new int[]{2});
    }

    public void cancelJobType3() {
        jobScheduler.requestDeleteTypes(new int[]{3});
    }

    public void resumeAllJobs() {
        // Same pair of types, sent to requestRemoveTypes instead of requestDeleteTypes.
        jobScheduler.requestRemoveTypes(2, 3);
    }

    public void queueMultiPhotoThumbUrls(StringMapListener callback, ArrayList<String> media, int width, int height) {
        executor.submit(sessionKey, new Invocation("get_multi_photo_thumb_url", callback, media, width, height));
    }

    /**
     * Called from dispatch when a download session ends, so the database reads in
     * fillDownloadResult happen on the pool.
     */
    public void queueDownloadResult(FileInfo info) {
        executor.submit(sessionKey, new Invocation("get_download_result_info", info));
    }

    public void queueUploadResult(FileInfo result) {
        // Upload counterpart, queued from dispatch at the end of an upload session.
        executor.submit(sessionKey, new Invocation("get_upload_result_info", result));
    }

    public void queueRestoreJobs(ArrayList<PhotoNode> photos, String path) {
        executor.submit(sessionKey, new Invocation("submit_restore_jobs", photos, path));
    }

    /**
     * Local loaders run the MediaQuery lookup on the pool thread and post the whole list in one
     * callback, with an empty next key and false for more pages.
     */
    private void loadLocalAlbums(final AlbumListListener listener, int sortOption, boolean includeCameraAlbum, boolean isAscending) {
        final ArrayList<AlbumNode> albums = MediaQuery.getAlbums(CoreEnv.appContext, sortOption, includeCameraAlbum, isAscending);

        post(new Runnable() {
            @Override
            public void run() {
                listener.onAlbumsLoaded(albums, "", false);
            }
        });
    }

    private void loadLocalPhotos(final PhotoListListener callback, int sortOption, boolean includeCameraAlbum, boolean isAscending) {
        final ArrayList<PhotoNode> photos = MediaQuery.getAllPhotos(CoreEnv.appContext, sortOption, includeCameraAlbum, isAscending);

        post(new Runnable() {
            @Override
            public void run() {
                callback.onPhotosLoaded(photos, "", false);
            }
        });
    }

    private void loadLocalPhotosByAlbum(final PhotoListListener callback, String album, int sortOption, boolean includeCameraAlbum, boolean isAscending) {
        final ArrayList<PhotoNode> photos = MediaQuery.getPhotosInBucket(CoreEnv.appContext, album, sortOption, includeCameraAlbum, isAscending);

        post(new Runnable() {
            @Override
            public void run() {
                callback.onPhotosLoaded(photos, "", false);
            }
        });
    }

    private void loadLocalPhotosByAlbums(final PhotoListListener callback, ArrayList<String> albums, int sortOption, boolean includeCameraAlbum, boolean isAscending) {
        final ArrayList<PhotoNode> photos = MediaQuery.getPhotosInBuckets(CoreEnv.appContext, albums, sortOption, includeCameraAlbum, isAscending);

        post(new Runnable() {
            @Override
            public void run() {
                callback.onPhotosLoaded(photos, "", false);
            }
        });
    }

    /**
     * Counting reuses the full photo query with sort option 3 and hands the list to
     * ListSizeNotifierA, which is posted like the other results.
     */
    private void loadLocalPhotoCount(final ProgressCallback callback, boolean addImages, boolean ascending) {
        final ArrayList<PhotoNode> photos = MediaQuery.getAllPhotos(CoreEnv.appContext, 3, addImages, ascending);

        post(new ListSizeNotifierA(this, callback, photos));
    }

    /**
     * Same as loadLocalPhotoCount for a single album, using ListSizeNotifierB.
     */
    private void loadLocalPhotoCountByAlbum(final ProgressCallback callback, String album, boolean addImages, boolean ascending) {
        final ArrayList<PhotoNode> photos = MediaQuery.getPhotosInBucket(CoreEnv.appContext, album, 3, addImages, ascending);

        post(new ListSizeNotifierB(this, callback, photos));
    }

    /**
     * Same for several albums, using ListSizeNotifierC.
     */
    private void loadLocalPhotoCountByAlbums(final ProgressCallback callback, ArrayList<String> albums, boolean addImages, boolean ascending) {
        final ArrayList<PhotoNode> photos = MediaQuery.getPhotosInBuckets(CoreEnv.appContext, albums, 3, addImages, ascending);

        post(new ListSizeNotifierC(this, callback, photos));
    }

    /**
     * Starts from the first page: an empty start key and a limit of -1.
     */
    private void fetchServerAlbums(Invocation invocation, AlbumListListener callback, int albumCount) {
        fetchServerAlbumsEx(invocation, callback, "", -1, albumCount);
    }

    /**
     * Loads one page of server albums, records each name and nid in both album maps, then posts
     * the page with its next key and more flag. A ManagedRuntimeException goes to handleRetry with
     * this invocation first, and onError with the exception's code is posted only when handleRetry
     * declines. Any other exception posts -1. The server methods below follow this pattern unless
     * noted.
     */
    private void fetchServerAlbumsEx(Invocation invocation, final AlbumListListener callback, String startAlbum, int nextAlbumLimit, int albumCount) {
        try
        {
            final AlbumApi.AlbumPage data = AlbumApi.getAlbumPage(startAlbum, nextAlbumLimit, albumCount, syncEnvironment.user, syncEnvironment.dbHelper);

            // The maps are updated only when both the page and its node list are non-null.
            if(data != null && data.nodes != null) {
                for (AlbumNode ni : data.nodes) {
                    albumNidByName.put(ni.name, ni.nid);
                    albumNameByNid.put(ni.nid, ni.name);
                }
            }

            post(new Runnable() {
                @Override
                public void run() {
                    callback.onAlbumsLoaded(data.nodes, data.nextKey, data.hasNext);
                }
            });

        } catch (final ManagedRuntimeException e) {
            if (!handleRetry(e, sessionKey, invocation)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(e.errorCode, null);
                    }
                });
            }
        } catch (Exception e) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(-1, null);
                }
            });
        }
    }

    /**
     * First timeline page: an empty start nid and a limit of -1.
     */
    private void fetchServerPhotos(Invocation invocation, PhotoListListener callback, int photoCount) {
        fetchServerPhotosEx(invocation, callback, "", -1, photoCount);
    }

    private void fetchServerPhotosEx(Invocation invocation, final PhotoListListener callback, String startNid, int nextTimeLimit, int photoCount) {
        try {
            // Reads the timeline page after startNid; the next key it returns is what a caller
            // passes back for the following page.
            final PhotoApi.PhotoPage data = PhotoApi.getPhotoTimeline(startNid, nextTimeLimit, photoCount, syncEnvironment.user, syncEnvironment.dbHelper);
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onPhotosLoaded(data.nodes, data.nextKey, data.hasNext);
                }
            });
        } catch (final ManagedRuntimeException e) {
            if (!handleRetry(e, sessionKey, invocation)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(e.errorCode, null);
                    }
                });
            }
        } catch (Exception e) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(-1, null);
                }
            });
        }
    }

    /**
     * First page of one album: an empty start nid and a limit of -1.
     */
    private void fetchServerPhotosByAlbum(Invocation invocation, PhotoListListener callback, String albumRemotePath, int photoCount) {
        fetchServerPhotosExByAlbum(invocation, callback, albumRemotePath, "", -1, photoCount);
    }

    private void fetchServerPhotosExByAlbum(Invocation invocation, final PhotoListListener callback, String albumRemotePath, String startNid, int nextTimeLimit, int photoCount) {
        try {
            final PhotoApi.PhotoPage data = PhotoApi.getPhotoPageByAlbum(albumRemotePath, startNid, nextTimeLimit, photoCount, syncEnvironment.user, syncEnvironment.dbHelper);

            post(new Runnable() {
                @Override
                public void run() {
                    callback.onPhotosLoaded(data.nodes, data.nextKey, data.hasNext);
                }
            });
        } catch (final ManagedRuntimeException e) {
            if (!handleRetry(e, sessionKey, invocation)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(e.errorCode, null);
                    }
                });
            }
        } catch (Exception e) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(-1, null);
                }
            });
        }
    }

    /**
     * All requested photos come back in one callback, so the paging values are empty and false.
     */
    private void fetchServerPhotosByNids(Invocation invocation, final PhotoListListener callback, ArrayList<String> nids, int photoCount) {
        try {
            final ArrayList<PhotoNode> data = PhotoApi.getPhotosByNids(nids, photoCount, syncEnvironment.user);

            post(new Runnable() {
                @Override
                public void run() {
                    callback.onPhotosLoaded(data, "", false);
                }
            });
        } catch (final ManagedRuntimeException e) {
            if (!handleRetry(e, sessionKey, invocation)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(e.errorCode, null);
                    }
                });
            }
        } catch (Exception e) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(-1, null);
                }
            });
        }
    }

    private void fetchServerPhotoCount(Invocation invocation, final ProgressCallback callback) {
        try {
            // The count is stored in the scheduler before it is reported to the callback through
            // onProgress.
            final int count = PhotoApi.getPhotoCount("", 0, syncEnvironment.user);
            syncEnvironment.scheduler.setServerPhotoCount(count);

            post(new Runnable() {
                @Override
                public void run() {
                    callback.onProgress(count);
                }
            });

        } catch (final ManagedRuntimeException e) {
            if (!handleRetry(e, sessionKey, invocation)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(e.errorCode, null);
                    }
                });
            }
        } catch (Exception e) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(-1, null);
                }
            });
        }
    }

    private void deleteServerPhotos(Invocation invocation, final ProgressCallback callback, final ArrayList<String> photos) {
        try {
            // A false result from the API is reported as -1. On success onProgress gets the number
            // of nids sent, so 3 nids give onProgress(3).
            final boolean resultat = PhotoApi.recyclePhotos(photos, syncEnvironment.user);
            post(new Runnable() {
                @Override
                public void run() {
                    if (resultat) {
                        callback.onProgress(photos.size());
                    } else {
                        callback.onError(-1, null);
                    }
                }
            });
        } catch (final ManagedRuntimeException e) {
            if (!handleRetry(e, sessionKey, invocation)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(e.errorCode, null);
                    }
                });
            }
        } catch (Exception e) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(-1, null);
                }
            });
        }
    }

    private void moveServerPhotos(Invocation invocation, final ProgressCallback callback, final ArrayList<String> photos, final String target) {
        try {
            // Same reporting as deleteServerPhotos: the size of the sent list on success, -1 on
            // false.
            final boolean success = PhotoApi.movePhotos(photos, target, syncEnvironment.user);
            post(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        callback.onProgress(photos.size());
                    } else {
                        callback.onError(-1, null);
                    }
                }
            });
        } catch (final Exception e) {
            if (e instanceof ManagedRuntimeException) {
                if (!handleRetry((ManagedRuntimeException) e, sessionKey, invocation)) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(((ManagedRuntimeException) e).errorCode, null);
                        }
                    });
                }
            } else {
                if (callback != null) {
                    callback.onError(-1, null);
                }
            }
        }
    }

    /**
     * Runs the backup pipeline as stages 0 to 5. Each stage is wrapped by reportProgress(stage, 0)
     * and reportProgress(stage, 100) and followed by shouldAbort, which ends the run on release or
     * pause. Every exit path reaches the finally block, which clears stopped so the next run can
     * start.
     */
    private void performAutoBackup(QueryParams params) {
        try {
            // These flags reach uploadMedia as 1 or 0. AppInfo is updated along the way, so its
            // global roaming and data state match the values used for this run.
            int bRoaming = 0;
            int bDataAllowed = 0;
            AppInfo.roaming = isRoaming();
            if (AppInfo.roaming) {
                bRoaming = 1;
            }

            // Data permission is checked only on API 18 and above; below that, bDataAllowed stays
            // 0 and AppInfo.dataAllowed keeps its old value. The inner condition assigns the
            // result, then tests it.
            if (Build.VERSION.SDK_INT >= 18) {
                if (AppInfo.dataAllowed = isDataAllowed()) {
                    bDataAllowed = 1;
                }
            }

            // Listeners get the start, which resets albumProgress, before the wait for an earlier
            // run.
            broadcast(176947201);
            int count = 0;
            // Waits for another run that holds the stopped flag, polling every 10 ms up to 1000
            // times, about 10 seconds, then takes the flag either way.
            while (isStopped() && count < 1000) {
                MiscUtils.sleep(10L);
                count++;
            }

            setStopped(true);
            AppLog.debug("MediaSync", "\n## 0. Start generating uploaded cache");
            AppLog.startThreadTimer("MediaSync");
            reportProgress(0, 0, null);
            try {
                // Stage 0 rebuilds the upload information. If it fails, the run ends with an error
                // broadcast and none of the later stages run.
                MediaSync.rebuildUploadInfo();
            } catch (ManagedRuntimeException e) {
                int errorCode = e.errorCode;
                String errorMessage = e.errorMessage;
                // Fallbacks: a code of 0 or an empty message is replaced from errorResponse when
                // one exists. Example: errorCode 0 with a response code of 1814 becomes 1814,
                // which also disables backup.
                if (errorCode == 0 && e.errorResponse != null) {
                    errorCode = e.errorResponse.errorCode;
                }

                if (TextUtils.isEmpty(errorMessage) && e.errorResponse != null) {
                    errorMessage = e.errorResponse.errorMessage;
                }

                // These two codes also turn auto backup off, which resets both progress fields
                // before the error reaches listeners.
                if (errorCode == 1814 || errorCode == 9043) {
                    setBackupEnabled(false);
                }

                broadcast(176947206, errorCode, errorMessage);
                return;
            } catch (Throwable e) {
                // Any non-managed failure is reported as code 350, with its text from ErrorUtils.
                broadcast(176947206, 350, ErrorUtils.describeCode(350));
                return;
            }

            reportProgress(0, 100, null);
            AppLog.debug("MediaSync", "\n## Finished generating uploaded cache, time taken: " + AppLog.stopThreadTimer("MediaSync"));
            if (shouldAbort()) {
                setStopped(false);
                return;
            }

            AppLog.debug("MediaSync", "\n## 1. Start generating backup media list, bucket id " + params.paths.toString());
            AppLog.startThreadTimer("MediaSync");
            reportProgress(1, 0, null);
            // Stage 1 returns a pair of sets. Stages 2 to 4 all read its first set, and stage 2
            // also reads the second; a fresh empty HashSet is passed in as the second argument.
            Pair localAndRemote = MediaSync.loadLocalMedia(params, new HashSet<PhotoBackupItem>());
            reportProgress(1, 100, null);
            AppLog.debug("MediaSync", "\n## Finished generating backup media list, time taken: " + AppLog.stopThreadTimer("MediaSync"));
            if (shouldAbort()) {
                setStopped(false);
                return;
            }

            AppLog.debug("MediaSync", "\n## 2. Start processing backup media list against remote node list.");
            AppLog.startThreadTimer("MediaSync");
            reportProgress(2, 0, null);
            // Stage 2 compares the pair's two sets using the same query params.
            MediaSync.compareToRemote((HashSet) localAndRemote.first, (HashSet) localAndRemote.second, params);
            reportProgress(2, 100, null);
            AppLog.debug("MediaSync", "\n## Finished processing backup media list against remote node list, time taken: " + AppLog.stopThreadTimer("MediaSync"));
            if (shouldAbort()) {
                setStopped(false);
                return;
            }

            AppLog.debug("MediaSync", "\n## 2.1 Start processing backup media list by third-party caller.");
            AppLog.startThreadTimer("MediaSync");
            reportProgress(3, 0, null);
            // Stage 3 filters through mediaCallback; stage 4 is given the same first-set object
            // afterwards.
            MediaSync.removeFiltered((HashSet) localAndRemote.first, mediaCallback);
            reportProgress(3, 100, null);
            AppLog.debug("MediaSync", "\n## Finished processing backup media list by third-party caller, time taken: " + AppLog.stopThreadTimer("MediaSync"));
            if (shouldAbort()) {
                setStopped(false);
                return;
            }

            AppLog.debug("MediaSync", "\n## 3. Start finding diff set of items need to upload and cancel");
            AppLog.startThreadTimer("MediaSync");
            reportProgress(4, 0, null);
            // Stage 4 returns a pair whose first list is what stage 5 uploads and whose second is
            // what it cancels. It works with the upload worker and the writable database.
            Pair diffs = MediaSync.collectUploadAndCancel(
                    (HashSet) localAndRemote.first, jobScheduler, syncEnvironment.dbHelper.getWritableDb());
            reportProgress(4, 100, null);
            AppLog.debug("MediaSync", "\n## Finished finding diff, time taken: " + AppLog.stopThreadTimer("MediaSync"));
            if (shouldAbort()) {
                setStopped(false);
                return;
            }

            AppLog.debug("MediaSync", "\n## 4. Going to cancel jobs no longer need to upload.");
            // The cancel step and its progress reports run only when there is something to cancel.
            if (((ArrayList) diffs.second).size() != 0) {
                reportProgress(5, 0, null);
                MediaSync.cancelUploads((ArrayList) diffs.second, jobScheduler);
                reportProgress(5, 100, null);
            }
            if (shouldAbort()) {
                setStopped(false);
                return;
            }

            try
            {
                // The album maps are cleared, then rebuilt from page "" with limit -1 and count 0;
                // uploadMedia receives albumNidByName. A failure is only printed, and the upload
                // goes ahead with whatever the cleared maps hold.
                albumNidByName.clear();
                albumNameByNid.clear();

                AlbumApi.AlbumPage data = AlbumApi.getAlbumPage("", -1, 0, syncEnvironment.user, syncEnvironment.dbHelper);

                if(data != null && data.nodes != null) {
                    for (AlbumNode ni : data.nodes) {
                        albumNidByName.put(ni.name, ni.nid);
                        albumNameByNid.put(ni.nid, ni.name);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            AppLog.debug("MediaSync", "\n## 5. Going to send jobs to upload manager");
            // When nothing needs uploading and the worker is idle, the run counts as a completed
            // sync: the time is recorded and 176947204 is broadcast without info, so listeners get
            // onStatusUpdated(null) and albumProgress becomes 100.
            if (((ArrayList) diffs.first).size() != 0) {
                ArrayList lst = (ArrayList) diffs.first;

                // items other than type 4 first; type 4 items by ascending size
                Collections.sort(lst, new MediaOrderComparator());

                // The upload list is sorted first, so non-type-4 items are handed over before
                // type-4 items, and type-4 items go smallest first.
                MediaSync.uploadMedia(lst, albumNidByName, bRoaming, bDataAllowed, jobScheduler);
            } else {
                if (!jobScheduler.isUploading()) {
                    setLastSyncTime(System.currentTimeMillis());
                    broadcast(176947204);
                }
            }
            setStopped(false);
        } finally {
            setStopped(false);
        }
    }

    /**
     * Reports a pipeline stage as its cumulative value. The job becomes the third param, which
     * notifyListener casts to TransferStatus, and every call in this class passes null.
     */
    private void reportProgress(int process, int progress, TransferJob job) {
        broadcast(176947202, process, progressCalculator.getCumulativeProgress(process, progress), job);
    }

    /**
     * Checked between stages. Broadcasting 176947203 with no list gives listeners an empty job
     * list and sets albumProgress to 0.
     */
    private boolean shouldAbort() {
        if (isReleased() || isPaused()) {
            broadcast(176947203);
            return true;
        }
        return false;
    }

    /**
     * Set by callers to pause the pipeline. It is read only at stage boundaries, so a stage
     * already running finishes first.
     */
    private boolean paused = false;
    private boolean isPaused() {
        synchronized (this) {
            return paused;
        }
    }

    /**
     * Changes only the flag; a paused run stops at its next stage check and is not resumed here.
     */
    public void setPaused(boolean flag) {
        synchronized (this) {
            if (paused != flag) {
                paused = flag;
            }
        }
    }

    /**
     * Checks the thumbnail cache, kind 0 keyed by nid and size, before asking ThumbApi. Only
     * non-empty URLs are cached, and an empty result posts onError(-1).
     */
    private void fetchPhotoThumbUrl(Invocation invocation, final PathListener callback, String nid, int width, int height) {
        try {
            String cachedPath = ThumbnailCache.get(0, nid, width, height);
            if (TextUtils.isEmpty(cachedPath)) {
                cachedPath = ThumbApi.getThumbUrl(nid, width, height, syncEnvironment.user);
                if (!TextUtils.isEmpty(cachedPath)) {
                    ThumbnailCache.put(0, nid, width, height, cachedPath);
                }
            }

            final String foundPath = cachedPath;
            if (TextUtils.isEmpty(foundPath)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(-1, null);
                    }
                });
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPathChanged(foundPath);
                    }
                });
            }
        } catch (final ManagedRuntimeException e) {
            if (!handleRetry(e, sessionKey, invocation)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(e.errorCode, null);
                    }
                });
            }
        } catch (Exception e) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(-1, null);
                }
            });
        }
    }

    /**
     * The multi-item variants skip the cache and post the map exactly as the API returns it.
     */
    private void fetchMultiPhotoThumbUrls(Invocation invocation, final StringMapListener callback, ArrayList<String> nids, int width, int height) {
        try {
            final Map<String, String> data = ThumbApi.getThumbUrls(nids, width, height, syncEnvironment.user);
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded(data);
                }
            });
        } catch (final ManagedRuntimeException e) {
            if (!handleRetry(e, sessionKey, invocation)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(e.errorCode, null);
                    }
                });
            }
        } catch (Exception e) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(-1, null);
                }
            });
        }
    }

    /**
     * Previews use cache kind 1 with -1 for both sizes; otherwise this works like
     * fetchPhotoThumbUrl.
     */
    private void fetchPhotoPreviewUrl(Invocation invocation, final PathListener callback, String nid) {
        try {
            String cachedPath = ThumbnailCache.get(1, nid, -1, -1);
            if (TextUtils.isEmpty(cachedPath)) {
                cachedPath = ThumbApi.getPreviewUrl(nid, syncEnvironment.user);
                if (!TextUtils.isEmpty(cachedPath)) {
                    ThumbnailCache.put(1, nid, -1, -1, cachedPath);
                }
            }

            final String foundPath = cachedPath;
            if (TextUtils.isEmpty(foundPath)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(-1, null);
                    }
                });
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPathChanged(foundPath);
                    }
                });
            }
        } catch (final ManagedRuntimeException e) {
            if (!handleRetry(e, sessionKey, invocation)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(e.errorCode, null);
                    }
                });
            }
        } catch (Exception e) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(-1, null);
                }
            });
        }
    }

    private void fetchMultiPhotoPreviewUrls(Invocation invocation, final StringMapListener callback, ArrayList<String> nids) {
        try {
            final Map<String, String> data = ThumbApi.getPreviewUrls(nids, syncEnvironment.user);

            post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded(data);
                }
            });
        } catch (final ManagedRuntimeException e) {
            if (!handleRetry(e, sessionKey, invocation)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(e.errorCode, null);
                    }
                });
            }
        } catch (Exception e) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(-1, null);
                }
            });
        }
    }

    /**
     * Album covers are not cached, so every request goes to ThumbApi.
     */
    private void fetchAlbumCoverUrl(Invocation invocation, final PathListener callback, String nid, int width, int height) {
        try {
            final String thumbUrl = ThumbApi.getCoverUrl(nid, width, height, syncEnvironment.user);
            if (TextUtils.isEmpty(thumbUrl)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(-1, null);
                    }
                });
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPathChanged(thumbUrl);
                    }
                });
            }
        } catch (final ManagedRuntimeException e) {
            if (!handleRetry(e, sessionKey, invocation)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(e.errorCode, null);
                    }
                });
            }
        } catch (Exception e) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(-1, null);
                }
            });
        }
    }

    private void fetchMultiAlbumCoverUrls(Invocation invocation, final StringMapListener callback, ArrayList<String> nids, int width, int height) {
        try {
            final Map<String, String> data = ThumbApi.getCoverUrls(nids, width, height, syncEnvironment.user);
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded(data);
                }
            });
        } catch (final ManagedRuntimeException e) {
            if (!handleRetry(e, sessionKey, invocation)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(e.errorCode, null);
                    }
                });
            }
        } catch (Exception e) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(-1, null);
                }
            });
        }
    }

    /**
     * Adds the database's first, last, total and count values to the session counts set in
     * dispatch, then broadcasts 176947213 to the TransferCallback side. A null info does nothing.
     */
    private void fillDownloadResult(FileInfo info) {
        if (info != null) {
            SQLiteDatabase db = syncEnvironment.dbHelper.getWritableDb();

            info.first = TransferDao2.getDownloadFirst(db);
            info.last = TransferDao2.getDownloadLast(db);
            info.total = TransferDao2.getDownloadTotal(db);
            info.count = TransferDao2.getDownloadCount(db);
            broadcast(176947213, info);
        }
    }

    /**
     * Upload counterpart. Broadcasting 176947204 sets albumProgress to 100 and calls
     * onStatusUpdated with the filled info.
     */
    private void fillUploadResult(FileInfo info) {
        if (info != null) {
            SQLiteDatabase db = syncEnvironment.dbHelper.getWritableDb();

            info.first = TransferDao2.getUploadFirst(db);
            info.last = TransferDao2.getUploadLast(db);
            info.total = TransferDao2.getUploadTotal(db);
            info.count = TransferDao2.getUploadCount(db);
            broadcast(176947204, info);
        }
    }

    /**
     * Reads the same download fields into a fresh FileInfo but posts it only to the given listener
     * instead of broadcasting; the session counts stay unset.
     */
    private void queueDownloadPauseInfo(TransferStatusListener listener) {
        FileInfo info = new FileInfo();
        SQLiteDatabase db = syncEnvironment.dbHelper.getWritableDb();

        info.first = TransferDao2.getDownloadFirst(db);
        info.last = TransferDao2.getDownloadLast(db);
        info.total = TransferDao2.getDownloadTotal(db);
        info.count = TransferDao2.getDownloadCount(db);

        final FileInfo fileInfo = info;
        final TransferStatusListener callback = listener;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onStatus(fileInfo);
            }
        });
    }

    /**
     * Upload counterpart of queueDownloadPauseInfo, using the upload queries.
     */
    private void queueUploadPauseInfo(TransferStatusListener listener) {
        FileInfo info = new FileInfo();
        SQLiteDatabase db = syncEnvironment.dbHelper.getWritableDb();

        info.first = TransferDao2.getUploadFirst(db);
        info.last = TransferDao2.getUploadLast(db);
        info.total = TransferDao2.getUploadTotal(db);
        info.count = TransferDao2.getUploadCount(db);

        final FileInfo fileInfo = info;
        final TransferStatusListener callback = listener;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onStatus(fileInfo);
            }
        });
    }

    /**
     * Counts the items that need backup in the given albums, with videos always included. Progress
     * is posted as 0. When logged out, it then posts 100 and the size of the first set. When
     * logged in, it posts 50, runs compareToRemote, then posts 100 and the integer from that
     * result's first value.
     */
    private void countLocalUnbackPhotos(final StateCallback callback, ArrayList<String> albums, boolean addImages, boolean ascending) {
        QueryParams params = new QueryParams();
        params.withVideos = true;
        params.withImages = addImages;
        params.sortAscending = ascending;
        params.paths = albums;

        CallbackPoster.ProgressPoster.postProgress(this, callback, 0);
        Pair localAndRemote = MediaSync.loadLocalMedia(params, new HashSet<PhotoBackupItem>());
        if (!GlobalManager.getInstance().isLoggedIn()) {
            CallbackPoster.ProgressPoster.postProgress(this, callback, 100);
            CallbackPoster.ProgressPoster.postResult(this, callback, ((HashSet) localAndRemote.first).size());
        } else {
            CallbackPoster.ProgressPoster.postProgress(this, callback, 50);

            Pair result = MediaSync.compareToRemote((HashSet) localAndRemote.first, (HashSet) localAndRemote.second, params);
            CallbackPoster.ProgressPoster.postProgress(this, callback, 100);
            CallbackPoster.ProgressPoster.postResult(this, callback, (Integer) result.first);
        }
    }

    /**
     * MediaSync chooses the photos from the album list and options here; the result is posted as a
     * single unpaged list.
     */
    private void loadLocalUnbackPhotos(final PhotoListListener callback, ArrayList<String> albums, int sortOption, boolean addImages, boolean ascending) {
        final ArrayList<PhotoNode> photos = MediaSync.loadPhotos(albums, sortOption, addImages, ascending);

        post(new Runnable() {
            @Override
            public void run() {
                callback.onPhotosLoaded(photos, "", false);
            }
        });
    }

    /**
     * True while a performAutoBackup run holds the pipeline. It is set after the wait loop and
     * cleared on every exit path. setStopped is public, so outside callers can also change it.
     */
    private boolean stopped = false;
    private boolean isStopped() {
        synchronized (this) {
            return stopped;
        }
    }

    public void setStopped(boolean flag) {
        synchronized (this) {
            if (stopped != flag) {
                stopped = flag;
            }
        }
    }

    /**
     * Turns server photo nodes into local download jobs under base/photo/albumName/remotePath. The
     * album maps are fetched only when empty, so they may come from an earlier load. Type-4 nodes
     * become download job type 3 and all others type 2, both through the download manager.
     */
    public void restorePhotos(ArrayList<PhotoNode> photos, String targetPath) {
        //初始化一下
        if(albumNameByNid.size() == 0) {
            try
            {
                AlbumApi.AlbumPage data = AlbumApi.getAlbumPage("", -1, 0, syncEnvironment.user, syncEnvironment.dbHelper);

                if(data != null && data.nodes != null) {
                    for (AlbumNode ni : data.nodes) {
                        albumNidByName.put(ni.name, ni.nid);
                        albumNameByNid.put(ni.nid, ni.name);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String basePath = "";
        // A null target falls back to the core cache directory; either way, "photo" is then
        // appended to form the base.
        if(targetPath == null) {
            basePath = syncEnvironment.cacheDir.getAbsolutePath();
        } else {
            basePath = targetPath;
        }
        basePath = new File(basePath, "photo").getAbsolutePath();
        File fbase = new File(basePath);
        // mkdir creates only the photo directory itself, so its parent must already exist.
        if(!fbase.exists()) {
            fbase.mkdir();
        }
        ArrayList<Node> playbackLst = new ArrayList<Node>();
        ArrayList<Node> downloadList = new ArrayList<Node>();
        boolean bErr = false;
        for(PhotoNode node : photos) {
            // A node whose pid is not a known album nid ends the loop, and the whole batch is
            // dropped, including nodes already sorted into lists.
            if (albumNameByNid.containsKey(node.pid)) {
                String name = albumNameByNid.get(node.pid);
                String pathSave = FileUtils.joinPaths(fbase.getAbsolutePath(), name, node.path_remote);
                // Paths that resolve outside the photo base, such as remote paths with ..
                // segments, are skipped silently and do not count as an error.
                if (!isWithinBase(fbase, pathSave)) {
                    continue;
                }
                node.path_local = pathSave;
                if(node.type == 4L) {
                    playbackLst.add(node);
                } else {
                    downloadList.add(node);
                }
            } else {
                bErr = true;
                break;
            }
        }

        if(bErr) {
            // Passing an Object[] as the varargs makes it the params array itself, so
            // notifyListener reads 351 as the state and null as the message, and photoProgress is
            // reset.
            broadcast(176947216, new Object[]{351, null});
        } else {
            // Empty lists are not submitted, so a batch of only type-4 nodes adds only job type 3.
            if(!downloadList.isEmpty())
                getListenerRegistry().addDownloadJobs(downloadList, null, 2);

            if(!playbackLst.isEmpty())
                getListenerRegistry().addDownloadJobs(playbackLst, null, 3);
        }
    }

    /**
     * Compares canonical paths with a trailing separator added to the base, so a sibling such as
     * /c/photo2 does not match the base /c/photo. An IOException counts as outside.
     */
    private static boolean isWithinBase(File base, String path) {
        try {
            String basePath = base.getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Orders the upload list before uploadMedia. Two items compare equal unless their types differ
     * and one of them is 4, or both are type 4 with different sizes. Collections.sort is stable,
     * so equal items keep their original order.
     */
    static class MediaOrderComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareMedia((PhotoBackupItem) o1, (PhotoBackupItem) o2);
        }

        public int compareMedia(PhotoBackupItem item1, PhotoBackupItem item2) {
            try {
                if (item1.mediaType != item2.mediaType && (item1.mediaType == 4L || item2.mediaType == 4L)) {
                    // When exactly one item is type 4, the item that is not type 4 sorts first. Example:
                    // types 1 and 4 give -1, and types 4 and 1 give 1.
                    return (item1.mediaType != 4L) ? -1 : 1;
                } else {
                    // Both items type 4: the smaller size goes first. Example: sizes 300 and 100
                    // return 1, so the 100 item moves ahead. Equal sizes, and pairs where neither
                    // item is type 4, fall through to 0.
                    if (item1.mediaType == 4L) {
                        if (item1.size > item2.size)
                            return 1;
                        else if (item1.size < item2.size)
                            return -1;
                    }
                }
            } catch (Throwable e) {
                // A failure inside the comparison, such as a null item, is printed and the pair is
                // treated as equal.
                e.printStackTrace();
            }

            return 0;
        }
    }
}
