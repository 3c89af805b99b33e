/*
 * Runs the five auto-sync jobs one at a time. enqueue records a job key in a shared SparseArray of
 * QueueItem states and calls runNext, which starts the first waiting job only when no entry is
 * RUNNING. runSync attaches a per-job callback to the matching module, fetched from
 * FlexCloudManager in the constructor, and starts that module. The callbacks report back through
 * markRunning, updateProgress, markCancelled, markStopped and markFailed, and the last three
 * record an end state and call runNext again, so each finished job pulls in the next waiting one.
 * State changes go through the itemStates monitor, and enqueue is also synchronized on the queue
 * itself.
 */
package com.qihoo.flexcloud.module.sync;

import android.content.Context;
import android.util.SparseArray;

import com.qihoo.flexcloud.FlexCloudManager;
import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.module.app.AppModule;
import com.qihoo.flexcloud.module.backup.BackupModule;
import com.qihoo.flexcloud.module.contacts.ContactsModule;
import com.qihoo.flexcloud.module.light.LightModule;
import com.qihoo.flexcloud.module.sms.SmsLightModule;
import com.qihoo.flexcloud.module.transfer.FileInfo;
import com.qihoo.flexcloud.module.transfer.TransferJob;
import com.qihoo.flexcloud.module.transfer.TransferStatus;
import com.qihoo.flexcloud.module.photo.PhotoBackupModule;

import java.util.ArrayList;

public class AutoSyncQueue {

    /**
     * These keys index itemStates and are the cases that runSync, isAvailable and isInProgress
     * switch on; enqueue with any other value stores an entry that runNext then marks CANCELLED,
     * because isAvailable returns false for it.
     */
    private static final int ITEM_MEDIA = 1;
    private static final int ITEM_PHOTO = 2;
    private static final int ITEM_CALL = 3;
    private static final int ITEM_CATEGORY = 4;
    private static final int ITEM_APP = 5;

    /**
     * Only WAITING entries are picked by runNext, and only a RUNNING entry blocks it, so STOPPED,
     * CANCELLED and FAILED all act as finished until the item is enqueued again.
     */
    private static final int STATE_WAITING = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_STOPPED = 2;
    private static final int STATE_CANCELLED = 3;
    private static final int STATE_FAILED = 4;

    private final Context context;
    private final ContactsModule mediaSync;
    private final PhotoBackupModule photoSync;
    private final SmsLightModule callLogSync;
    private final BackupModule contactSync;
    private final AppModule appSync;
    /**
     * Holds one QueueItem per key, created on first enqueue and never removed; SparseArray keeps
     * its keys sorted, so runNext tries waiting items in ascending key order, MEDIA first and APP
     * last.
     */
    private final SparseArray<QueueItem> itemStates = new SparseArray<QueueItem>(5);

    /**
     * Callbacks are created lazily on their item's first run and reused on later runs, so each
     * module is always handed the same listener instance.
     */
    private MediaCallback mediaCallback;
    private PhotoCallback photoCallback;
    private CallLogCallback callLogCallback;
    private ContactCallback contactCallback;
    private AppCallback appCallback;

    /**
     * Module references are fetched once here from the FlexCloudManager singleton and are not
     * refreshed afterwards.
     */
    public AutoSyncQueue(Context context) {
        this.context = context;
        this.mediaSync = FlexCloudManager.getInstance().getPluginModule();
        this.photoSync = FlexCloudManager.getInstance().getPhotoModule();
        this.callLogSync = FlexCloudManager.getInstance().getFileModule();
        this.contactSync = FlexCloudManager.getInstance().getBackupModule();
        this.appSync = FlexCloudManager.getInstance().getAppModule();
    }

    /**
     * Re-enqueuing an existing item resets it to WAITING unless it is RUNNING, so a request during
     * a run does not queue a second run; e.g. enqueue(2) while photo is RUNNING leaves it RUNNING,
     * and runNext returns early.
     */
    public synchronized void enqueue(int item) {
        AppLog.debug("AutoSyncQueue", "auto sync add " + item);
        synchronized (itemStates) {
            QueueItem qi = itemStates.get(item);
            if(qi == null) {
                qi = new QueueItem();
                itemStates.put(item, qi);
            } else {
                if(qi.state != STATE_RUNNING) {
                    qi.state = STATE_WAITING;
                }
            }
        }
        // Called after the itemStates block is released, but still under the queue's own monitor.
        runNext();
    }

    /**
     * Starts at most one item per call: in key order it cancels waiting items whose module is
     * disabled, skips those whose module reports mid-way progress, and starts the first remaining
     * one.
     */
    private void runNext() {
        // A RUNNING entry means that job's callback will call runNext again when the job ends, so
        // nothing else is started now.
        if(isRunning()) {
            AppLog.debug("AutoSyncQueue", "auto sync is running");
            return;
        }
        synchronized (itemStates) {
            for (int i = 0; i < itemStates.size(); i++) {
                final QueueItem qi = itemStates.valueAt(i);
                if (qi != null && qi.state == STATE_WAITING) {
                    final int item = itemStates.keyAt(i);
                    if(!isAvailable(item)) {
                        qi.state = STATE_CANCELLED;
                        continue;
                    }
                    // Skipped items stay WAITING, so a later runNext from enqueue or from a
                    // finishing callback retries them.
                    if(isInProgress(item)) {
                        continue;
                    }
                    AppLog.debug("AutoSyncQueue", "auto sync run " + item);
                    // Marked RUNNING before runSync, so any runNext reached in the meantime sees a
                    // run in progress and returns.
                    qi.state = STATE_RUNNING;
                    runSync(item);
                    return;
                }
            }
        }
        // Reached when nothing was started: no entry is WAITING, or every waiting one was
        // cancelled or skipped.
        AppLog.debug("AutoSyncQueue", "auto sync queue empty");
    }

    private boolean isRunning() {
        synchronized (itemStates) {
            for (int i = 0; i < itemStates.size(); i++) {
                final QueueItem qi = itemStates.valueAt(i);
                if (qi != null && qi.state == STATE_RUNNING) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each branch registers its item's callback with the module before starting it, so that start,
     * progress and end events reach the mark methods below.
     */
    private void runSync(int item) {
        switch (item) {
            case ITEM_MEDIA:
                if(mediaCallback == null) {
                    mediaCallback = new MediaCallback();
                }
                mediaSync.setListener(mediaCallback);
                mediaSync.startSync();
                break;
            case ITEM_PHOTO:
                if(photoCallback == null) {
                    photoCallback = new PhotoCallback();
                }
                photoSync.addListener(photoCallback);
                photoSync.startBackup();
                break;
            case ITEM_CALL:
                if(callLogCallback == null) {
                    callLogCallback = new CallLogCallback();
                }
                callLogSync.addListener(callLogCallback);
                callLogSync.startSync();
                break;
            case ITEM_CATEGORY:
                if(contactCallback == null) {
                    contactCallback = new ContactCallback();
                }
                contactSync.addListener(contactCallback);
                contactSync.startSync();
                break;
            case ITEM_APP:
                if(appCallback == null) {
                    appCallback = new AppCallback();
                }
                appSync.setListener(appCallback);
                appSync.startSync();
            default:
                break;
        }
    }

    /**
     * Asks the module whether this kind of sync is turned on; unknown keys count as unavailable.
     */
    private boolean isAvailable(int item) {
        switch (item) {
            case ITEM_MEDIA:
                return mediaSync.isSyncEnabled(context);
            case ITEM_PHOTO:
                return photoSync.isBackupEnabled(context);
            case ITEM_CALL:
                return callLogSync.isEnabled(context);
            case ITEM_CATEGORY:
                return contactSync.isEnabled(context);
            case ITEM_APP:
                return appSync.isSyncEnabled(context);
            default:
                return false;
        }
    }

    // A module whose progress lies strictly between 0 and 100 is still busy
    private boolean isInProgress(int item) {
        // PHOTO and APP have no query here, so they stay at 0 and never count as busy; for CALL
        // and CATEGORY the module's status value is tested against the same range, e.g. 0 or 100
        // is not busy and 50 is.
        int progress = 0;
        switch (item) {
            case ITEM_MEDIA:
                progress = mediaSync.getProgress();
                break;
            case ITEM_CALL:
                progress = callLogSync.getStatus();
                break;
            case ITEM_CATEGORY:
                progress = contactSync.getStatus();
                break;
            default:
                break;
        }
        return (progress > 0 && progress < 100);
    }

    /**
     * Only logs and, when next is true, hands control back to runNext; every caller in this class
     * passes true.
     */
    private void finishItem(int item, boolean next) {
        AppLog.debug("AutoSyncQueue", "auto sync cancel/stop/failed " + item);
        if(next) {
            runNext();
        }
    }

    /**
     * Also turns a WAITING or finished entry back to RUNNING, which stops runNext from starting
     * another item.
     */
    private void markRunning(int item) {
        synchronized (itemStates) {
            final QueueItem qi = itemStates.get(item);
            if(qi != null) {
                qi.state = STATE_RUNNING;
            }
        }
    }

    /**
     * The progress value is not stored; a progress event only reasserts RUNNING for the item.
     */
    private void updateProgress(int item, int progress) {
        synchronized (itemStates) {
            final QueueItem qi = itemStates.get(item);
            if(qi != null) {
                qi.state = STATE_RUNNING;
            }
        }
    }

    /**
     * The end-state methods call finishItem while still holding itemStates; runNext then re-enters
     * the same monitor, which Java allows for the thread that owns it.
     */
    private void markCancelled(int item) {
        synchronized (itemStates) {
            final QueueItem qi = itemStates.get(item);
            if(qi != null) {
                qi.state = STATE_CANCELLED;
                finishItem(item, true);
            }
        }
    }

    /**
     * The progress argument is not recorded; the item just becomes STOPPED and the queue moves on.
     */
    private void markStopped(int item, int progress) {
        synchronized (itemStates) {
            final QueueItem qi = itemStates.get(item);
            if(qi != null) {
                qi.state = STATE_STOPPED;
                finishItem(item, true);
            }
        }
    }

    /**
     * state and msg are not kept; the failure is recorded only as FAILED before the queue moves
     * on.
     */
    private void markFailed(int item, int state, String msg) {
        synchronized (itemStates) {
            final QueueItem qi = itemStates.get(item);
            if(qi != null) {
                qi.state = STATE_FAILED;
                finishItem(item, true);
            }
        }
    }

    /**
     * New entries start WAITING so that runNext picks them up.
     */
    private class QueueItem {
        public int state = STATE_WAITING;
    }

    /**
     * Maps media module events to queue transitions; onSuccess is routed through onStop, so a
     * finished media sync ends as STOPPED.
     */
    private class MediaCallback implements ContactsModule.ContactsListener {

        @Override
        public Object dispatch(int what, Object... args) {
            return null;
        }

        @Override
        public void onStart() {
            markRunning(ITEM_MEDIA);
        }

        @Override
        public void onProgress(int total, int current) {
            updateProgress(ITEM_MEDIA, current);
        }

        @Override
        public void onCancel() {
            markCancelled(ITEM_MEDIA);
        }

        @Override
        public void onStop(int state, int reason) {
            markStopped(ITEM_MEDIA, state + reason);
        }

        @Override
        public void onError(int state, String msg) {
            markFailed(ITEM_MEDIA, state, msg);
        }

        @Override
        public void onSuccess(int localCount, int remoteCount) {
            onStop(localCount, remoteCount);
        }
    }

    /**
     * Only start, progress, status-update and error events change queue state; job-list events and
     * onStop are ignored.
     */
    private class PhotoCallback implements PhotoBackupModule.TransferListener {

        @Override
        public Object dispatch(int what, Object... args) {
            return null;
        }

        @Override
        public void onStart() {
            markRunning(ITEM_PHOTO);
        }

        @Override
        public void onProgress(int state, int progress, TransferStatus status) {
            updateProgress(ITEM_PHOTO, progress);
        }

        @Override
        public void onJobsLoaded(ArrayList<TransferJob> list) {
        }

        @Override
        public void onJobsLoadedWithCount(ArrayList<TransferJob> list, int count) {
        }

        @Override
        public void onJobRemoved(TransferJob job) {
        }

        @Override
        public void onJobUpdated(TransferJob job) {
        }

        @Override
        public void onStatusUpdated(FileInfo item) {
            // A single file status update is enough to mark the photo item STOPPED and advance the
            // queue.
            markStopped(ITEM_PHOTO, 0);
        }

        @Override
        public void onError(int errcode, String msg) {
            markFailed(ITEM_PHOTO, errcode, msg);
        }

        @Override
        public void onStop() {
        }
    }

    /**
     * onEnd is handled as a stop with its count passed as the code, while the no-argument onStop
     * is handled as a cancel.
     */
    private class CallLogCallback implements LightModule.LightStateListener {

        @Override
        public Object dispatch(int what, Object... args) {
            return null;
        }

        @Override
        public void onStart(int path) {
            markRunning(ITEM_CALL);
        }

        @Override
        public void onProgress(int total,int current) {
            updateProgress(ITEM_CALL, current);
        }

        @Override
        public void onStop(int code) {
            markStopped(ITEM_CALL, code);
        }

        @Override
        public void onCancel() {
            markCancelled(ITEM_CALL);
        }

        @Override
        public void onError(int state,String msg) {
            markFailed(ITEM_CALL, state, msg);
        }

        @Override
        public void onEnd(int count) {
            onStop(count);
        }

        @Override
        public void onStop() {
            onCancel();
        }
    }

    /**
     * Uses the same event mapping as CallLogCallback, applied to the CATEGORY key.
     */
    private class ContactCallback implements LightModule.LightStateListener {

        @Override
        public Object dispatch(int what, Object... args) {
            return null;
        }

        @Override
        public void onStart(int path) {
            markRunning(ITEM_CATEGORY);
        }

        @Override
        public void onProgress(int total,int current) {
            updateProgress(ITEM_CATEGORY, current);
        }

        @Override
        public void onStop(int code) {
            markStopped(ITEM_CATEGORY, code);
        }

        @Override
        public void onCancel() {
            markCancelled(ITEM_CATEGORY);
        }

        @Override
        public void onError(int state,String msg) {
            markFailed(ITEM_CATEGORY, state, msg);
        }

        @Override
        public void onEnd(int count) {
            onStop(count);
        }

        @Override
        public void onStop() {
            onCancel();
        }
    }

    /**
     * onBegin and onFinish forward to onStart and onStop, so a finished app sync ends as STOPPED.
     */
    private class AppCallback implements AppModule.BackupCallback {


        @Override
        public Object dispatch(int what, Object... args) {
            return null;
        }

        @Override
        public void onStart() {
            markRunning(ITEM_APP);
        }

        @Override
        public void onProgress(int total, int current) {
            updateProgress(ITEM_APP, current);
        }

        @Override
        public void onCancel() {
            markCancelled(ITEM_APP);
        }

        @Override
        public void onStop() {
            markStopped(ITEM_APP, 0);
        }

        @Override
        public void onError(int errocde, String msg) {
            markFailed(ITEM_APP, errocde, msg);
        }

        @Override
        public void onBegin() {
            onStart();
        }

        @Override
        public void onFinish() {
            onStop();
        }
    }
}
