/*
 * Keeps a local mirror table of one system content provider in step with that provider and with a
 * cloud store, and drives backup and recovery as chains of tasks on an executor registered under
 * this instance's taskKey. Public starters such as startBackup, startRecover and startInit check
 * the shared status and progress fields and submit Invocation tasks; invoke maps each task's op
 * string to a private worker. Backup syncs the mirror, sends md5 lists of rows without a rid page
 * by page, stores the matches the server returns, uploads the rest and writes back the returned
 * ids. Recovery syncs, finds server ids whose hashes are missing locally, pulls them page by page
 * and hands the pages to parseRecovered. Workers report through postEvent, and notifyListener
 * turns those events into BackupListener or RecoverListener calls while updating the fields the
 * starters read.
 */
package com.qihoo.flexcloud.core.module.light;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.init.CoreEnv;
import com.qihoo.flexcloud.core.manager.FlexCloudCore;
import com.qihoo.flexcloud.core.manager.GlobalManager;
import com.qihoo.flexcloud.core.manager.task.ArgsTask;
import com.qihoo.flexcloud.core.manager.task.NamedThreadFactory;
import com.qihoo.flexcloud.core.manager.util.Dispatcher;
import com.qihoo.flexcloud.core.manager.util.ManagedInvoker;
import com.qihoo.flexcloud.core.manager.util.NetworkMonitor;
import com.qihoo.flexcloud.core.util.TaskListener;
import com.qihoo.flexcloud.core.module.sms.SmsDateComparator;
import com.qihoo.flexcloud.core.net.CloudApi;
import com.qihoo.flexcloud.core.net.JsonBeanParser;
import com.qihoo.flexcloud.core.util.CallbackPoster;
import com.qihoo.flexcloud.core.util.DataUtils;
import com.qihoo.flexcloud.core.util.ManagedRuntimeException;
import com.qihoo.flexcloud.core.util.MiscUtils;
import com.qihoo.flexcloud.core.util.ProgressWeights;
import com.qihoo.flexcloud.module.CompleteCallback;
import com.qihoo.flexcloud.module.ErrorUtils;
import com.qihoo.flexcloud.module.ListCallback;
import com.qihoo.flexcloud.module.ListResultCallback;
import com.qihoo.flexcloud.module.MapResultCallback;
import com.qihoo.flexcloud.module.ProgressCallback;
import com.qihoo.flexcloud.module.StateCallback;
import com.qihoo.flexcloud.module.calllog.CallLogEntry;
import com.qihoo.flexcloud.module.light.LightNodeItem;
import com.qihoo.flexcloud.module.light.Message2;
import com.qihoo.flexcloud.module.light.MessageListener;
import com.qihoo.flexcloud.module.light.MessagePageListener;
import com.qihoo.flexcloud.module.light.listener.BackupListener;
import com.qihoo.flexcloud.module.light.listener.RecoverListener;
import com.qihoo.flexcloud.module.light.ErrorCodeTables.DownloadErrorWeights;
import com.qihoo.flexcloud.module.light.ErrorCodeTables.UploadErrorWeights;
import com.qihoo.flexcloud.module.sms.SmsRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses bind this to one provider and one mirror table through the abstract methods. Several
 * branches compare getTableName() with LOCAL_TABLES[0] or LOCAL_TABLES[1] to pick provider
 * filters, request fields and record types.
 */
public abstract class Light extends ManagedInvoker implements SmsConstants {
    /**
     * Set by doInit2: RUN during its bulk insert, FINSH afterwards or when the table already had
     * rows, and ERROR if it throws. startBackup re-runs init when it sees ERROR, and
     * checkMd5Batches defers its work while it sees RUN. The field is null until init has run.
     */
    protected Status status;
    protected FlexCloudCore manager2;
    protected Context context;
    /**
     * Executor key for this instance: the table name, a dash and the formatted construction time.
     * Every Invocation is submitted under it except md5 page requests, which use the caller's tag.
     * release sets it to null.
     */
    private String taskKey;

    /**
     * Running total of countTotal results across md5 pages, added in mergeResponse.
     * checkMd5Batches resets it, and the end event hands it to onEnd.
     */
    private int backupLength;
    /**
     * Sum of the parseRecovered results for every pulled page. pullRecoverData resets it before
     * pulling, and it is handed to onEnd in the recover end event.
     */
    private int recoverLength;
    /**
     * Last overall recover percent stored by notifyListener. startRecover treats values other than
     * 100 as a run still in progress.
     */
    private int recoverProgress;
    /**
     * Last overall backup percent stored by notifyListener. closeBackup treats 0 and 100 as idle
     * and any other value as an interrupted run.
     */
    private int backupProgress;
    private SQLiteDatabase database;
    /**
     * Index of the md5 page to send next. sendMd5Page reads it and its success callback increments
     * it, so pages go out strictly one after another.
     */
    int md5PageIndex;
    /**
     * Index of the recover page to pull next, advanced by pullDataPage after each request.
     */
    private int recoverPageIndex;
    private long backupStartTime = 0L;
    private long recoverStartTime = 0L;
    /**
     * Accumulated pull percent; pullPageStep is added per finished page and the result is capped
     * at 99 until the last page.
     */
    private float pullProgress;
    float md5Progress;
    float md5PageStep;
    private float pullPageStep;
    /**
     * Both convert a per-stage percent into an overall percent through
     * getCumulativeProgress(stage, percent), using the weight tables passed in the constructor.
     */
    public ProgressWeights recoverProgressCalc;
    public ProgressWeights backupProgressCalc;
    /**
     * Md5 list stored by checkMd5Batches while status is RUN. doInit2 clears it before inserting
     * and sends whatever was stored once its insert has finished.
     */
    private List<String> pendingMd5List = new ArrayList<>();

    /**
     * Cache for checkPermission holding the time of the last insert probe and its result. It is
     * created lazily with timestamp 0 and flag true, so the first probe is never skipped.
     */
    private TimestampFlag permissionState;

    /**
     * True while checkPermission runs inside startBackup and while handlePageResult parses a page;
     * isRunning exposes it.
     */
    private boolean running;

    /**
     * ING while a backup runs, PAUSE after closeBackup interrupts it, FAIL after an error event,
     * FINSH after an end or stop event, and INIT before the first run.
     */
    private enum BackupStatus {
        ING, FAIL, FINSH , PAUSE, INIT
    }
    public enum RecoverStatus {
        ING, FAIL, FINSH , PAUSE, INIT
    }
    public Light self ;
    BackupStatus backupStatus;
    private RecoverStatus recoverStatus;

    /**
     * Creates a cached thread pool named after the task key and registers it with the inherited
     * executor, so every later submit under taskKey runs on this pool.
     */
    public Light(Context context, FlexCloudCore manager2) {
        super(manager2);
        this.context = context;
        this.manager2 = manager2;
        taskKey = getTableName() + "-" + MiscUtils.secondFormat.format(new Date());
        ExecutorService executorService = Executors.newCachedThreadPool(new NamedThreadFactory(taskKey));
        executor.register(taskKey, executorService);
        recoverProgressCalc = new ProgressWeights(UploadErrorWeights.getWeights());
        backupProgressCalc = new ProgressWeights(DownloadErrorWeights.getWeights());
        self = this ;
        running = false ;
        backupStatus = BackupStatus.INIT;
        AppLog.logBackupStatus("Light-BackupStatus.INIT");
        recoverStatus = RecoverStatus.INIT;
        AppLog.logRecoverStatus("Light-RecoverStatus.INIT");

    }

    /**
     * Entry point for a backup. It checks the network, then access to the provider, then the
     * backup state. Only a run that is new or finished queues the "backup" task; a run already in
     * progress or paused just gets its current progress re-posted as a start event.
     */
    public void startBackup() {
        // With no connection, error code 1 is posted and nothing else is touched.
        if (NetworkMonitor.isNetworkConnected(CoreEnv.appContext)) {
            AppLog.logBackupStatus("backup-start...backupPro:" + backupProgress + "backupStatus:" + backupStatus);
            // running is true only for the duration of the permission probe.
            running = true ;
            if (checkPermission()) {
                running = false ;
                if (Status.ERROR == status) {
                    // Status is ERROR when a previous doInit2 threw. Init is retried here
                    // synchronously on the caller's thread, and only if it succeeds do the same
                    // state checks as the outer branch apply.
                    if (!doInit2()) {
                        int errorCode = getNoPermissionCode();
                        postEvent(190054402, errorCode, ErrorUtils.describeCode(errorCode));
                    } else if (backupStatus == BackupStatus.ING && backupProgress != 100) {
                        AppLog.logBackupStatus("BackupStatus.ING。。。return");
                        postEvent(190054403, backupProgress);
                    } else if (backupStatus == BackupStatus.PAUSE && backupProgress != 100) {
                        AppLog.logBackupStatus("BackupStatus.PAUSE。。。return-and-change-BackupStatus.ING");
                        backupStatus = BackupStatus.ING;
                        postEvent(190054403, backupProgress);
                    } else {
                        // A fresh run resets progress to 0 and posts the start event before the
                        // task is queued, so listeners see onStart(0) before any progress events.
                        backupProgress = 0;
                        postEvent(190054403, backupProgress);
                        backupStatus = BackupStatus.ING;
                        AppLog.logBackupStatus("backup-start-BackupStatus.ING");
                        // The start time is only used to log the total backup time in
                        // uploadBodyPage.
                        backupStartTime = System.currentTimeMillis();
                        executor.submit(taskKey, new Invocation("backup", taskKey));
                    }
                } else if (backupStatus == BackupStatus.ING && backupProgress != 100) {
                    AppLog.logBackupStatus("BackupStatus.ING。。。return");
                    postEvent(190054403, backupProgress);
                } else if (backupStatus == BackupStatus.PAUSE && backupProgress != 100) {
                    // A resume only flips PAUSE back to ING and re-posts onStart with the stored
                    // progress; no new task is queued here.
                    AppLog.logBackupStatus("BackupStatus.PAUSE。。。return-and-change-BackupStatus.ING");
                    backupStatus = BackupStatus.ING;
                    postEvent(190054403, backupProgress);
                } else {
                    backupProgress = 0;
                    postEvent(190054403, backupProgress);
                    backupStatus = BackupStatus.ING;
                    AppLog.logBackupStatus("backup-start-BackupStatus.ING");
                    backupStartTime = System.currentTimeMillis();
                    ArgsTask argsTask = new Invocation("backup", taskKey);
                    executor.submit(taskKey, argsTask);
                }
            } else {
                // A denied probe reports the subclass's no-permission code through the backup
                // error event.
                running = false ;
                int errorCode = getNoPermissionCode();
                postEvent(190054402, errorCode, ErrorUtils.describeCode(errorCode));
            }
        } else {
            postEvent(190054402, 1, ErrorUtils.describeCode(1));
        }
    }

    /**
     * Entry point for recovery with the server's message list. It follows the same state rules as
     * startBackup, but does no network or permission check. A fresh run queues "recover_pull_data"
     * with the list.
     */
    public void startRecover(List<Message2> list, boolean isBatchNotify) {
        AppLog.logRecoverStatus("recover-start");
        if (recoverStatus == RecoverStatus.ING && recoverProgress != 100) {
            AppLog.logRecoverStatus("RecoverStatus.ING。。。return");
            postEvent(196608005, recoverProgress);
        } else if (recoverStatus == RecoverStatus.PAUSE && recoverProgress != 100) {
            AppLog.logRecoverStatus("RecoverStatus.PAUSE。。。return-and-change-recoverStatus.ING");
            recoverStatus = RecoverStatus.ING;
            postEvent(196608005, recoverProgress);
        } else {
            recoverProgress = 0;
            // recoverPulledPage passes false because its callers have already posted a start event
            // with 0.
            if (isBatchNotify) {
                postEvent(196608005, 0);
            }
            recoverStatus = RecoverStatus.ING;
            AppLog.logRecoverStatus("recover-start-RecoverStatus.ING");
            recoverStartTime = System.currentTimeMillis();
            ArgsTask argsTask = new Invocation("recover_pull_data", list, taskKey);
            executor.submit(taskKey, argsTask);
        }
    }

    /**
     * Queues doInit2 on this instance's executor instead of running it on the caller's thread.
     */
    public void startInit() {
        executor.submit(taskKey, new Invocation("init", taskKey));
    }

    /**
     * Falls back to true when the manager or its scheduler is missing or the manager is cancelled;
     * otherwise the scheduler decides for this table.
     */
    public boolean isBackupOn() {
        return this.manager2 != null && this.manager2.scheduler != null
                && !this.manager2.isCancelled()
                ? this.manager2.scheduler.isBackupEnabled(getTableName()) : true;
    }

    /**
     * Falls back to false in the same cases in which isBackupOn falls back to true.
     */
    public boolean isRecoverOn() {
        return this.manager2 != null
                && this.manager2.scheduler != null
                && !this.manager2.isCancelled() ? this.manager2.scheduler.isRecoverEnabled(getTableName())
                : false;
    }

    /**
     * Progress 0 or 100 means no run is mid-way, so the status becomes FINSH. Any other value, for
     * example 40, becomes PAUSE; backupSync, checkMd5Batches and the 100-percent event check for
     * PAUSE and post the stop event instead of continuing.
     */
    public void closeBackup() {
        if((backupProgress == 0)||(backupProgress == 100)){
            backupStatus= BackupStatus.FINSH;
            AppLog.logBackupStatus("Normal-Close-BackupStatus.FINSH");
        }else{
            backupStatus= BackupStatus.PAUSE;
            AppLog.logBackupStatus("Pause-Close-BackupStatus.PAUSE");
        }
    }

    /**
     * Runs on the executor thread for each Invocation and dispatches by op string. args keep the
     * order given to the Invocation constructor. For example, "backup" gets args[0] = taskKey, and
     * "backup_md5" gets the tag, the ResultCallback and the joined md5 page.
     */
    @Override
    protected void invoke(Invocation argsTask, String op, Object... args) {
        if ("backup_md5".equals(op)) {
            queryMd5Page((String) args[0], argsTask, (ResultCallback) args[1], (String) args[2]);
        } else if ("recover_pull_data".equals(op)) {
            pullRecoverData((List) args[0], argsTask, (String) args[1]);
        } else if ("recover_pull_list".equals(op)) {
            pullMessageList((MessagePageListener) args[0], (String) args[1], argsTask, (String) args[2], (int) args[3], (int) args[4]);
        } else if ("recover_pull_data_date".equals(op)) {
            pullRecoverDataDate((long) args[0], (int) args[1]);
        } else if ("recover_pull_data_num".equals(op)) {
            pullRecoverDataNum((int) args[0], (int) args[1]);
        } else if ("recover_pull_count".equals(op)) {
            // The tag is read from args[1]; pullContactCount takes the callback from args[0]
            // itself.
            pullContactCount((String) args[1], argsTask, args);
        } else if ("init".equals(op)) {
            doInit2();
        } else if ("backup".equals(op)) {
            backupSync(argsTask, (String) args[0]);
        } else if ("local_get_count".equals(op)) {
            countLocal((ProgressCallback) args[0]);
        } else if ("local_get_list".equals(op)) {
            queryLocalList((MessageListener) args[0], (int) args[1], (int) args[2], (int) args[3]);
        } else if ("merge_found".equals(op)) {
            mergeFound((String[]) args[0]);
        } else if ("merge_found_finsh".equals(op)) {
            mergeFinishFound((List<Message2>) args[0]);
        } else if ("delete_ids".equals(op)) {
            deleteIds((List) args[0], (List) args[1], (CompleteCallback) args[2]);
        } else if ("contact_get_node".equals(op)) {
            // The paging values are converted with String.valueOf, so an Integer size of 20
            // reaches fetchContactNode as "20".
            fetchContactNode((String) args[0], (ListResultCallback) args[1], String.valueOf(args[2]), String.valueOf(args[3]), String.valueOf(args[4]), argsTask);
        } else if ("sync_delete".equals(op)) {
            syncDelete((Cursor) args[0], (Cursor) args[1]);
        } else if ("sync_recover_insert".equals(op)) {
            // Submitted by insertRecovered, so the rows are written on the executor thread with
            // the rid values the records carry.
            ContactDbHelper.insertRecordsWithRid(getTableName(), (List) args[0], getDb());
        } else if ("no_backup_count".equals(op)) {
            countNoBackup((StateCallback) args[0]);
        } else if ("no_backup_list".equals(op)) {
            listNoBackup((ListCallback) args[0]);
        } else if ("pull_dates_nums".equals(op)) {
            fetchDateCounts((MapResultCallback) args[0], (List<Long>) args[1], (String) args[2], argsTask);
        }
    }

    public int getRecoverProgress() {
        return recoverProgress;
    }

    @Override
    public void release() {
        super.release();
        taskKey = null;
    }

    @Override
    public void cancelTask() {
        super.cancelTask();
        executor.unregister(taskKey);
    }

    @Override
    protected void notifyListener(Dispatcher listener, int event, Object... args) {
        switch (event) {
            case 190054401:
                if (listener instanceof BackupListener && args.length == 2) {
                    // Progress events carry [stage, overall percent]; only the overall percent is
                    // stored.
                    backupProgress = (Integer) args[1];
                    ((BackupListener) listener).onProgress((Integer) args[0], (Integer) args[1]);
                    // At an overall 100 the run is closed: the end event is posted after the
                    // backup time is saved, or the stop event is posted when the run was paused or
                    // cancelled meanwhile.
                    if ((Integer) args[1] == 100) {
                        if (backupStatus != BackupStatus.PAUSE && !isCancelled()) {
                            manager2.scheduler.saveBackupTime(getTableName(), System.currentTimeMillis());
                            postEvent(190054404);
                        } else {
                            postEvent(190054405);
                        }
                    }
                    AppLog.logBackupStatus("Backup:" + args[1]);
                }
                break;
            case 190054402:
                if (listener instanceof BackupListener) {
                    ((BackupListener) listener).onError((Integer) args[0], (String) args[1]);
                    AppLog.logSerious("Backup-SYNC_ERROR:" + args[0] + "|" + (String) args[1]);
                    // An error clears progress and marks FAIL, so the next startBackup begins a
                    // fresh run instead of resuming.
                    backupProgress = 0;
                    backupStatus = BackupStatus.FAIL;
                    AppLog.logBackupStatus("SYNC_ERROR-BackupStatus.FAIL");
                }
                break;
            case 190054403:
                if (listener instanceof BackupListener) {
                    // Start events carry the progress to resume from; an event posted without
                    // arguments counts as 0.
                    int startProgress = args != null ? (Integer) args[0] : 0;
                    ((BackupListener) listener).onStart(startProgress);
                    AppLog.logBackupStatus("Backup:Start");
                }
                break;
            case 190054404:
                if (listener instanceof BackupListener) {
                    AppLog.logLightLog("SYNC_END - bsLength:" + backupLength);
                    ((BackupListener) listener).onEnd(backupLength);
                    AppLog.logBackupStatus("Backup:End");
                    // End resets progress to 0, which lets closeBackup and startBackup see the run
                    // as idle.
                    backupProgress = 0;
                    backupStatus = BackupStatus.FINSH;
                    AppLog.logBackupStatus("SYNC_END-BackupStatus.FINSH");
                }
                break;
            case 190054405:
                if (listener instanceof BackupListener) {
                    ((BackupListener) listener).onStop();
                    AppLog.logBackupStatus("Backup:Stop");
                    // Stop marks FINSH but leaves backupProgress at its last value.
                    backupStatus = BackupStatus.FINSH;
                }
                break;
            case 196608001:
                if (listener instanceof RecoverListener) {
                    // Same [stage, overall percent] layout as the backup progress event; reaching
                    // 100 posts the recover end or stop event.
                    recoverProgress = (Integer) args[1];
                    ((RecoverListener) listener).onProgress((Integer) args[0], (Integer) args[1]);
                    AppLog.logRecoverStatus("Recover:" + args[1]);
                    if ((Integer) args[1] == 100) {
                        if (recoverStatus != RecoverStatus.PAUSE && !isCancelled()) {
                            postEvent(196608006);
                        } else {
                            postEvent(196608007);
                        }
                    }
                }
                break;
            case 196608002:
                if (listener instanceof RecoverListener) {
                    ((RecoverListener) listener).onError((Integer) args[0], (String) args[1]);
                    AppLog.logSerious("Recover-SYNC_ERROR:" + args[0] + "|" + (String) args[1]);
                    // A recover error clears progress and marks FAIL, so the next startRecover
                    // starts over.
                    recoverProgress = 0;
                    recoverStatus = RecoverStatus.FAIL;
                    AppLog.logRecoverStatus("SYNC_ERROR == RecoverStatus.FAIL");
                }
                break;
            case 196608005:
                if (listener instanceof RecoverListener) {
                    int startProgress = args != null ? (Integer) args[0] : 0;
                    ((RecoverListener) listener).onStart(startProgress);
                    AppLog.logRecoverStatus("Recover:Start");
                }
                break;
            case 196608006:
                if (listener instanceof RecoverListener) {
                    AppLog.logLightLog("SYNC_END - rsLength:" + recoverLength);
                    ((RecoverListener) listener).onEnd(recoverLength);
                    AppLog.logRecoverStatus("Recover:End");
                    recoverProgress = 0;
                    recoverStatus = RecoverStatus.FINSH;
                    AppLog.logRecoverStatus("SYNC_END == RecoverStatus.FINSH");
                }
                break;
            case 196608007:
                if (listener instanceof RecoverListener) {
                    ((RecoverListener) listener).onStop();
                    AppLog.logRecoverStatus("Recover:Stop");
                    // Unlike backup stop, recover stop also clears the progress.
                    recoverProgress = 0;
                    recoverStatus = RecoverStatus.FINSH;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Pulls per-date counts for the given dates and posts them as a map. The dates are sent as
     * List.toString; for example, [1000, 2000] becomes "[1000, 2000]". A response of
     * {"1000":"3","2000":"0"} gives the map {1000=3, 2000=0}.
     */
    private void fetchDateCounts(MapResultCallback callback, List<Long> dates, String someTag, ArgsTask argsTask) {
        HashMap<Long, Integer> result = new HashMap<>();
        try {
            JSONObject json = CloudApi.SyncApi.pullNumsByDates(getPullCountUrl(), manager2.user, dates.toString());
            for (Long date : dates) {
                // getString throws when a date key is missing and Integer.valueOf throws on a
                // value that is not a number; both end up in the generic catch below.
                result.put(date, Integer.valueOf(json.getString(date.toString())));
            }
        } catch (ManagedRuntimeException e) {
            // A managed failure first goes to handleRetry, and the error is posted only when no
            // retry is taken.
            if (!handleRetry(e, someTag, argsTask)) {
                post(new ManagedErrorNotifier(this, callback, e));
            }
            // Both catch blocks return so that no partial map is posted after an error.
            return;
        } catch (Exception e) {
            post(new ErrorCallbackTask(this, callback));
            return;
        }
        post(new MapResultTask(this, callback, result));
    }

    /**
     * Reports 0 percent, counts the rows, then reports 100 percent and the count. A
     * SecurityException maps to the subclass no-permission code, an SQLException to 40, and
     * anything else to -1.
     */
    private void countNoBackup(StateCallback callback) {
        CallbackPoster.ProgressPoster.postProgress(this, callback, 0);
        try {
            int count = countRecords();
            CallbackPoster.ProgressPoster.postProgress(this, callback, 100);
            CallbackPoster.ProgressPoster.postResult(this, callback, count);
        } catch (SecurityException e) {
            int noPermissionCode = getNoPermissionCode();
            CallbackPoster.ProgressPoster.postCallback(this, callback, noPermissionCode, ErrorUtils.describeCode(noPermissionCode));
        } catch (SQLException e) {
            CallbackPoster.ProgressPoster.postCallback(this, callback, 40, null);
        } catch (Exception ex) {
            CallbackPoster.ProgressPoster.postCallback(this, callback, -1, null);
        }
    }

    /**
     * Counts rows not yet backed up. Signed-out users get the whole provider count; signed-in
     * users get the local rows with no rid after a sync. It returns 0 when the cursor is null.
     */
    private int countRecords() throws Exception {
        Cursor cursor = null;
        try {
            if (!GlobalManager.getInstance().isLoggedIn()) {
                // This type filter on LOCAL_TABLES[1] is the same one used by countLocal and
                // listNoBackup, so all three count the same set of provider rows.
                if (getTableName().equals(LOCAL_TABLES[1])) {
                    cursor = CoreEnv.appContext.getContentResolver().query(getContentUri(), null, "type != 0 and type != 3 and type != 5 and type != 6", null, null);
                } else {
                    cursor = CoreEnv.appContext.getContentResolver().query(getContentUri(), null, null, null, null);
                }
                if (cursor != null) {
                    return cursor.getCount();
                }
            } else {
                // The sync runs first so the count reflects the provider's current rows; rows
                // whose rid is null or empty are the ones getAllMd5 would send for checking.
                syncSystemData();
                cursor = getDb().query(getTableName(), new String[]{"md5", "date", "help"}, "rid is null or rid = ?", new String[]{""}, null, null, null);
                if (cursor != null) {
                    return cursor.getCount();
                }
            }
            return 0;
        } finally {
            MiscUtils.closeQuietly(cursor);
        }
    }

    /**
     * Lists the provider records behind the local rows that have no rid. It collects their dates
     * from the mirror table, then queries the provider by those dates. Rows become SmsRecord items
     * for LOCAL_TABLES[1] and CallLogEntry items otherwise, and are posted in one list.
     */
    private void listNoBackup(ListCallback callback) {
        Cursor cursor = null;
        List<CallLogEntry> callLogs = new ArrayList<CallLogEntry>();
        List<SmsRecord> smsRecords = new ArrayList<SmsRecord>();
        // This sync sits outside any try block, so its exceptions are not caught in this method.
        syncSystemData();
        List<Long> dateList = new ArrayList<Long>();
        Cursor cursor2 = null;
        try {
            cursor2 = getDb().query(getTableName(), new String[]{"md5", "date", "help"}, "rid is null or rid = ?", new String[]{""}, null, null, null);
            if (cursor2 != null) {
                while (cursor2.moveToNext()) {
                    dateList.add(cursor2.getLong(cursor2.getColumnIndex("date")));
                }
            }
        } finally {
            MiscUtils.closeQuietly(cursor2);
        }
        // Dates are queried 50 at a time to keep each "date in (...)" clause short.
        List<Long>[] dateLists = ContactDbHelper.partition(dateList, 50);
        for (final List<Long> ssList : dateLists) {
            StringBuilder builder = new StringBuilder();
            builder.append("date in (");
            // For example, the dates 10, 20 and 30 build "date in (10,20,30,"; the last comma is
            // then deleted and ")" appended. The match is by date alone, so every provider row
            // with one of those dates is returned.
            for (long date : ssList) {
                builder.append(date + ",");
            }
            builder.deleteCharAt(builder.length() - 1);
            builder.append(")");
            try {
                if (getTableName().equals(LOCAL_TABLES[1])) {
                    cursor = CoreEnv.appContext.getContentResolver().query(getContentUri(), null, "type != 0 and type != 3 and type != 5 and type != 6 and " + builder.toString(), null, null);
                } else {
                    cursor = CoreEnv.appContext.getContentResolver().query(getContentUri(), null, builder.toString(), null, null);
                }
                if (cursor != null) {
                    if (getTableName().equals(LOCAL_TABLES[1])) {
                        while (cursor.moveToNext()) {
                            SmsRecord record = new SmsRecord();
                            record.date = cursor.getLong(cursor.getColumnIndex("date"));
                            record.status = cursor.getInt(cursor.getColumnIndex("status"));
                            record.type = cursor.getInt(cursor.getColumnIndex("type"));
                            record.address = cursor.getString(cursor.getColumnIndex("address"));
                            record.body = cursor.getString(cursor.getColumnIndex("body"));
                            smsRecords.add(record);
                        }
                    } else {
                        while (cursor.moveToNext()) {
                            CallLogEntry log = new CallLogEntry();
                            log.date = cursor.getLong(cursor.getColumnIndex("date"));
                            log.type = cursor.getInt(cursor.getColumnIndex("type"));
                            log.duration = cursor.getLong(cursor.getColumnIndex("duration"));
                            log.phone = cursor.getString(cursor.getColumnIndex("number"));
                            callLogs.add(log);
                        }
                    }
                }
            } finally {
                MiscUtils.closeQuietly(cursor);
            }
        }
        // The table name picks the result type again, so a list of the other type is posted empty.
        if (getTableName().equals(LOCAL_TABLES[1])) {
            post(new ListNotifyTaskB(this, callback, smsRecords));
        } else {
            post(new ListNotifyTaskA(this, callback, callLogs));
        }
    }

    /**
     * Posts the provider row count, using the LOCAL_TABLES[1] type filter for that table. A null
     * cursor posts nothing, and any exception goes to the error dispatcher.
     */
    private void countLocal(ProgressCallback callback) {
        Cursor cursor = null;
        try {
            if (getTableName().equals(LOCAL_TABLES[1])) {
                cursor = CoreEnv.appContext.getContentResolver().query(getContentUri(), null, "type != 0 and type != 3 and type != 5 and type != 6", null, null);
            } else {
                cursor = CoreEnv.appContext.getContentResolver().query(getContentUri(), null, null, null, null);
            }
            if (cursor != null) {
                int cursorCount = cursor.getCount();
                post(new IntDispatcher(this, callback, cursorCount));
            }
        } catch (Exception e) {
            post(new ErrorDispatcher(this, callback, e));
        } finally {
            MiscUtils.closeQuietly(cursor);
        }
    }

    protected boolean isRunning() {
        return running;
    }

    /**
     * Posts errorEvent with the given code and message at once unless e is a
     * ManagedRuntimeException; in that case the event is posted only when handleRetry does not
     * retry the task.
     */
    private void reportError(final int code, String message, Exception e, int errorEvent,
                             final ArgsTask argsTask, final String someTag) {
        if (e == null || !(e instanceof ManagedRuntimeException)) {
            postEvent(errorEvent, code, message);
        } else if (!handleRetry((ManagedRuntimeException) e, someTag, argsTask)) {
            postEvent(errorEvent, code, message);
        }
    }

    /**
     * Body of the "backup_md5" task. It sends one page of quoted md5 values with the sign key and
     * calls the callback directly on the executor thread. A managed failure may be retried instead
     * of reported, and any other failure reports -1.
     */
    private void queryMd5Page(String someTag, ArgsTask argsTask, ResultCallback callback, String checksums) {
        try {
            Object object = CloudApi.SyncApi.syncHashes(checksums, manager2.user, getSignKey(), "-1");
            callback.onSuccess(object);
        } catch (ManagedRuntimeException e) {
            if (!handleRetry(e, someTag, argsTask)) {
                callback.onError(ErrorUtils.getErrorCode(e),
                        ErrorUtils.getErrorMessage(e), e);
            }
        } catch (Exception ex) {
            callback.onError(-1, null, ex);
        }
    }

    /**
     * Result hook for one md5 page request; sendMd5Page implements it to chain the next page or to
     * report the error.
     */
    public interface ResultCallback {
        void onSuccess(Object paramObject);

        void onError(int code, String message, Exception e);
    }

    /**
     * Parses one pulled page and returns the number of recovered records, or -1 on failure;
     * finished is true only for the last page. A -1 result suppresses the final stage event in
     * handlePageResult.
     */
    protected abstract int parseRecovered(Object obj, boolean finished);

    /**
     * Body of "recover_pull_data". It syncs the mirror with progress, works out which server ids
     * are missing locally, splits them into pages and starts the page chain. A failed sync posts
     * the subclass fail code.
     */
    private void pullRecoverData(List<Message2> list, final ArgsTask argsTask, final String someTag) {
        postEvent(196608001, 393216001,
                recoverProgressCalc.getCumulativeProgress(393216001, 0));
        long startTime = System.currentTimeMillis();
        boolean syncSuccess = syncWithProgress(196608001, 393216001);
        if (syncSuccess) {
            AppLog.logLightTime("recover -sync time:" + (System.currentTimeMillis() - startTime));
            postEvent(196608001, 393216001,
                    recoverProgressCalc.getCumulativeProgress(393216001, 100));
            // A pause or cancel that happens during the sync stops the run here with the stop
            // event, before any ids are computed.
            if (!(recoverStatus == RecoverStatus.PAUSE || isCancelled())) {
                long getIdTime = System.currentTimeMillis();
                List<String> missingIds = findMissingMd5(list);
                recoverLength = 0;
                // findMissingMd5 returns null for a null or empty list. That case still goes on
                // with ids null, and pullDataPage then sends "-1". A non-null empty list means
                // nothing is missing, so the run finishes at once.
                if (missingIds == null || missingIds.size() >= 1) {
                    List[] ids = null;
                    if (missingIds != null) {
                        long avail = ContactDbHelper.availableMemory(CoreEnv.appContext);
                        AppLog.logLightLog("avail:" + avail);
                        // Page size depends on available memory: at or below 5071174 pages hold
                        // 500 ids, otherwise 3000. For example, 7000 missing ids with more memory
                        // give pages of 3000, 3000 and 1000, and a pullPageStep of 33.33.
                        if (avail <= 5071174) {
                            ids = ContactDbHelper.partition(missingIds, 500);
                        } else {
                            ids = ContactDbHelper.partition(missingIds, 3000);
                        }
                    }
                    AppLog.logLightTime("LightUtil.splitList(getId - time:" + (System.currentTimeMillis() - getIdTime));
                    recoverPageIndex = 0;
                    pullProgress = 0;
                    if (ids != null && ids.length > 0) {
                        pullPageStep = 100 / (float) ids.length;
                        AppLog.logLightLog("pull page:" + ids.length);
                    }
                    pullDataPage(someTag, ids, argsTask);
                }else{
                    finishTask(false);
                }
            } else {
                postEvent(196608007);
                AppLog.logRecoverStatus("recover - pause");
            }
        } else {
            int errorCode = getFailCode();
            postEvent(196608002, errorCode, ErrorUtils.describeCode(errorCode));
        }
    }

    /**
     * Pulls the page at recoverPageIndex, then either reports progress, parses the page and calls
     * itself for the next page, or treats the page as the last one. Each page is a nested call on
     * the same executor thread.
     */
    private void pullDataPage(String someTag, final List[] ids, final ArgsTask argsTask) {
        try {
            // A page goes out as List.toString of its ids; with no pages the request carries "-1".
            Object result = CloudApi.SyncApi.pullDataByIds(getMd5Url(), manager2.user, (ids != null && ids.length > 0) ? ids[recoverPageIndex].toString() : "-1");
            // The pre-increment advances the index only when pages exist, because && skips it when
            // ids is null. Either way a single request lands in the last-page branch.
            if (ids != null && ++recoverPageIndex < ids.length) {
                if (!(recoverStatus == RecoverStatus.PAUSE || isCancelled())) {
                    // For example, with 3 pages the step is 33.33, so the reported stage percent
                    // is 33 and then 66. The cap at 99 keeps 100 for the last page.
                    pullProgress += pullPageStep;
                    int tempProgress = (int) pullProgress;
                    postEvent(196608001, 393216003,
                            recoverProgressCalc.getCumulativeProgress(
                                    393216003, tempProgress < 100 ? tempProgress : 99));
                    // The page is parsed before the next request, so at most one page of pulled
                    // data is handled at a time.
                    handlePageResult(result, false);
                    pullDataPage(someTag, ids, argsTask);
                } else {
                    postEvent(196608007);
                    AppLog.logRecoverStatus("recover pause");
                }
            } else if (recoverStatus == RecoverStatus.PAUSE) {
                postEvent(196608007);
                AppLog.logRecoverStatus("recover pause");
            } else {
                AppLog.logLightLog("pullData page finsh");
                // Only the last page is parsed with finish set to true, which closes the pull and
                // parse stages.
                handlePageResult(result, true);
            }
        } catch (ManagedRuntimeException e) {
            // A retried task re-enters through invoke, while a failure without retry becomes a
            // recover error event.
            if (!handleRetry(e, someTag, argsTask)) {
                postEvent(196608002, ErrorUtils.getErrorCode(e),
                        ErrorUtils.getErrorMessage(e));
            }
        } catch (Exception e) {
            postEvent(196608002, -1, null);
        }
    }

    /**
     * Parses one pulled page through parseRecovered and adds its count to recoverLength. running
     * is true only around the parse.
     */
    private void handlePageResult(Object result, boolean finish) {
        if (finish) {
            postEvent(196608001, 393216003,
                    recoverProgressCalc.getCumulativeProgress(393216003, 100));
        }
        running = true ;
        // The provider permission helper runs before each parse.
        ContactDbHelper.checkSmsPermission(getContentUri());
        int resultLength = parseRecovered(result, finish);
        // The returned count is added whatever its value, including -1.
        recoverLength += resultLength;
        // The last stage is reported only for a last page whose parse did not return -1.
        if ((resultLength != -1) && finish) {
            postEvent(196608001, 393216005,
                    recoverProgressCalc.getCumulativeProgress(393216005, 100));
            AppLog.logLightTime("total recover time" + (System.currentTimeMillis() - recoverStartTime));
        }
        running = false ;
    }

    /**
     * Returns the ids of server nodes whose hash is not in the local md5 column. It returns null
     * for a null or empty list, and an empty list when every hash is present.
     */
    private List<String> findMissingMd5(List<Message2> list) {
        List<String> missingIds = null;
        if (list != null && list.size() > 0) {
            long containSidStartTime = System.currentTimeMillis();
            Cursor cursor = null;
            Set<String> localIds = null;
            try {
                cursor = getDb().query(getTableName(), new String[]{"md5"}, null, null, null, null, null);
                if (cursor != null) {
                    // All local md5 values are loaded into a set once, so each node costs a single
                    // lookup.
                    localIds = new HashSet<String>(cursor.getCount());
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        localIds.add(cursor.getString(0));
                        cursor.moveToNext();
                    }
                }
            } finally {
                MiscUtils.closeQuietly(cursor);
            }
            AppLog.logLightTime("getId step1 -time:" + (System.currentTimeMillis() - containSidStartTime));

            long prepareTime = System.currentTimeMillis();
            missingIds = new ArrayList<String>();
            for (Message2 message : list) {
                if (message.list != null && message.list.size() > 0) {
                    for (LightNodeItem node : message.list) {
                        // localIds stays null when the query cursor is null, and then every node
                        // counts as missing.
                        if ((localIds == null) || !localIds.contains(node.hash)) {
                            // Nodes are matched by hash but collected by id, because the pull
                            // request asks for server ids.
                            missingIds.add(node.id);
                        }
                    }
                }
            }
            AppLog.logLightTime("getId step2 -time:" + (System.currentTimeMillis() - prepareTime));
            // This stage event is posted only when the list was not null and not empty.
            postEvent(196608001, 393216002,
                    recoverProgressCalc.getCumulativeProgress(393216002, 100));
        }
        return missingIds;
    }

    /**
     * Lets subclasses queue rows recovered from the server so they are written on the executor
     * thread.
     */
    protected void insertRecovered(List<SyncRecord> records) {
        executor.submit(taskKey, new Invocation("sync_recover_insert", records));
    }

    /**
     * Body of "merge_found". Each entry is split at "!" into a hash and a server id, and updateRid
     * writes that id onto the matching local row. Entries are taken one by one and nothing is
     * batched here.
     */
    private void mergeFound(String[] records) {
        long startTime = System.currentTimeMillis();
        // An empty array only logs and returns.
        if (records.length <= 0) {
            AppLog.logSerious("mergeFound no data");
            return;
        }
        for (String record : records) {
            String[] splits = record.split("!");
            ContactDbHelper.updateRid(getTableName(), getDb(), splits[0], splits[1]);
        }
        AppLog.logLightTime("mergeFound-time:" + (System.currentTimeMillis() - startTime));
    }

    /**
     * Body of "merge_found_finsh": writes each returned message's id onto the local row with its
     * hash, after an upload.
     */
    private void mergeFinishFound(List<Message2> messages) {
        long startTime = System.currentTimeMillis();
        for (Message2 message : messages) {
            ContactDbHelper.updateRid(getTableName(), getDb(), message.hash, message.id);
        }
        AppLog.logLightTime("mergeFinshFound-time:" + (System.currentTimeMillis() - startTime));
    }

    /**
     * Deletes server records by id. An empty or null id list signals completion without a request.
     * md5List null is sent as "", and any other list as its toString.
     */
    private void deleteIds(List<String> ids, List<String> md5List, CompleteCallback callback) {
        if (ids == null || ids.size() == 0) {
            CallbackPoster.EventPoster.postSignal(this, callback);
        } else {
            try {
                JSONArray object = (JSONArray) CloudApi.SyncApi.deleteForIds(getDeleteUrl(), manager2.user, ids.toString(), md5List == null ? "" : md5List.toString());
                CallbackPoster.EventPoster.postSignal(this, callback);
            } catch (ManagedRuntimeException e) {
                CallbackPoster.EventPoster.postCallback(this, callback, ErrorUtils.getErrorCode(e), ErrorUtils.getErrorMessage(e));
            } catch (Exception e) {
                CallbackPoster.EventPoster.postCallback(this, callback, -1, null);
            }
        }
    }

    /**
     * Collects the keys of local rows without a rid whose quoted md5 appears in the given array,
     * and reports stage progress when finish is set. For example, with server 0.25, local 0.75 and
     * 6 entries, progress starts at 25 and each match adds 12.5 until it reaches 100. It returns
     * null for an empty array.
     */
    private Set<String> mergeNeed(String[] localMd5Arry, float server, float local, boolean finish) {
        Cursor cursor = null;
        HashSet<String> needKeys = null;
        long nodeTime = System.currentTimeMillis();
        if (localMd5Arry.length <= 0) {
            AppLog.logSerious("mergeNeed no-data");
            return null;
        }
        try {
            cursor = getDb().query(getTableName(), new String[]{"md5", "date", "help"}, "rid is null or rid = ?", new String[]{""}, null, null, null);
            if (cursor != null) {
                // step spreads the local share of 100 over the array entries, and progress starts
                // at the server share.
                float step = 100 * local / (float) localMd5Arry.length;
                float progress = 100 * server;
                long otherTime = System.currentTimeMillis();
                Set<String> setMd5 = new HashSet<String>(localMd5Arry.length);
                for (String md5 : localMd5Arry) {
                    setMd5.add(md5);
                }
                needKeys = new HashSet<>(localMd5Arry.length);
                AppLog.logLightTime("mergeNeed-needSet.add-time:"
                        + (System.currentTimeMillis() - otherTime));
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // The lookup wraps the md5 in double quotes to match the quoted form that
                    // getAllMd5 sends and the split server response returns.
                    if (setMd5.contains("\"" + cursor.getString(cursor.getColumnIndex("md5")) + "\"")) {
                        // Keys are the date text from longOrEmpty followed by the help column.
                        needKeys.add(ContactDbHelper.longOrEmpty(cursor.getLong(cursor.getColumnIndex("date")))
                                + cursor.getString(cursor.getColumnIndex("help")));
                        progress += step;
                        int _progress = (int) progress;
                        // Progress is reported only for the last page, where it stands for the
                        // whole merge stage.
                        if (finish) {
                            postEvent(190054401, 327680004,
                                    backupProgressCalc.getCumulativeProgress(327680004, _progress));
                        }
                    }
                    cursor.moveToNext();
                }
                AppLog.logLightLog("String[]:" + localMd5Arry.length + "|| HashSet:" + needKeys.size());
            }
            AppLog.logLightTime("mergeNeed -getNode- previous-time:"
                    + (System.currentTimeMillis() - nodeTime));
        } finally {
            MiscUtils.closeQuietly(cursor);
        }
        // The subclass reshapes the key set before it is compressed and uploaded; an empty set is
        // passed when the cursor was null.
        return normalizeKeys(needKeys == null ? new HashSet<String>() : needKeys);
    }

    /**
     * Provider queried for counts, listings, syncs and the permission probe.
     */
    protected abstract Uri getContentUri();

    /**
     * Value stored in the help column; together with the date it forms the row key that syncs
     * compare.
     */
    protected abstract String getRecordHelp(Cursor paramCursor);

    protected abstract String getTableName();

    /**
     * Final shaping of the keys that mergeNeed collects before upload.
     */
    protected abstract Set<String> normalizeKeys(HashSet<String> paramHashSet);

    /**
     * Builds the list that queryLocalList posts from a provider cursor.
     */
    protected abstract List<Message2> parseRecords(Cursor paramCursor);

    /**
     * Provider rows that init and the syncs read; they need a date column that holds a long.
     */
    protected abstract Cursor querySystemData();

    protected abstract String getSignKey();

    protected abstract String getMd5Url();

    protected abstract String getUploadUrl();

    protected abstract String getCountUrl();

    protected abstract String getDatesUrl();

    protected abstract String getDeleteUrl();

    protected abstract String getNodeUrl();

    protected abstract String getPullCountUrl();

    protected abstract String getPullDataUrl();

    protected abstract String getPullListUrl();

    /**
     * Error code posted whenever provider access is denied.
     */
    protected abstract int getNoPermissionCode();

    /**
     * Error code posted when the sync before a recovery fails.
     */
    protected abstract int getFailCode();

    /**
     * Opens the writable database on first use and caches it in a field for every later call.
     */
    protected SQLiteDatabase getDb() {
        if (database != null) {
            return database;
        }
        database = manager2.dbHelper.getWritableDb();
        return database;
    }

    /**
     * Text that insertAll hashes with a fixed suffix into the md5 column, and that syncDiff copies
     * into new SyncRecords.
     */
    protected abstract String getRecordKey(Cursor paramCursor);

    // Probes access by querying the provider and, when it is empty, inserting and deleting a test row.
    public synchronized boolean checkPermission() {
        boolean flag = false;
        Cursor cursor = null;
        Cursor mySmscursor = null;
        try {
            // Lazy creation with timestamp 0 ensures the first empty-provider case always runs the
            // insert probe.
            if (permissionState == null) {
                permissionState = new TimestampFlag(0L, true);
            }

            // From API level M on, the runtime permission check comes first, and a denial skips
            // the provider probes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int result = MiscUtils.checkSelfPermission(CoreEnv.appContext, getPermission());
                if (result == PackageManager.PERMISSION_DENIED) {
                    permissionState.flag = false;
                    return false;
                }
            }

            cursor = CoreEnv.appContext.getContentResolver().query(getContentUri(),
                    null, null, null, null);
            // A null cursor counts as denied; any returned row proves read access, so no probe
            // follows.
            if (cursor == null) {
                permissionState.flag = false;
                return false;
            } else if (cursor.getCount() > 0) {
                permissionState.flag = true;
                return true;
            } else {
                // An empty provider cannot tell denial from a lack of data, so a test row is
                // inserted and then removed.
                MiscUtils.closeQuietly(cursor);
                ContactDbHelper.checkSmsPermission(getContentUri());
                // Probes are spaced at least 90000 ms apart. For example, after a probe at time t,
                // a call at t+60 s returns the cached flag and a call at t+100 s probes again.
                if (System.currentTimeMillis() - permissionState.timestamp < 90000L) {
                    return permissionState.flag;
                }
                // The timestamp is updated before inserting, so failed probes also start the
                // 90-second wait.
                permissionState.timestamp = System.currentTimeMillis();
                Uri uri;
                try {
                    uri = CoreEnv.appContext.getContentResolver().insert(getContentUri(),
                            buildPermissionValues());
                } catch (IllegalArgumentException e) {
                    AppLog.logSerious(e.getMessage());
                    permissionState.flag = false;
                    return false;
                }

                if (uri == null) {
                    AppLog.logSerious("uri == null no permission");
                    permissionState.flag = false;
                    return false;
                } else if (uri.getLastPathSegment() == null) {
                    AppLog.logSerious("uri == empty no permission");
                    permissionState.flag = false;
                    return false;
                } else {
                    // A last path segment of "0" is counted as granted without reading back or
                    // deleting.
                    if (uri.getLastPathSegment().equals("0")) {
                        AppLog.logSerious("no permission insert fail");
                        permissionState.flag = true;
                        return true;
                    }

                    mySmscursor = CoreEnv.appContext.getContentResolver().query(getContentUri(), null, null,
                            null, null);

                    // Access counts as granted only if the test row can be read back.
                    if (mySmscursor != null && mySmscursor.getCount() > 0) {
                        flag = true;
                    }
                    MiscUtils.closeQuietly(mySmscursor);
                    // The test row is removed with the subclass's where clause after the read,
                    // whatever the read showed.
                    CoreEnv.appContext.getContentResolver().delete(getContentUri(), getDeleteWhere(), null);
                }
            }
            permissionState.flag = flag;
            return flag;
        } catch (SecurityException e) {
            permissionState.flag = false;
        } catch (Exception e) {
            permissionState.flag = false;
        } finally {
            MiscUtils.closeQuietly(cursor);
            MiscUtils.closeQuietly(mySmscursor);
        }
        return false;
    }


    /**
     * Fills the mirror table from the provider once. If the table already has rows it only marks
     * FINSH; otherwise it marks RUN, bulk-inserts, marks FINSH and sends any md5 list that a
     * backup stored meanwhile. Any exception sets ERROR and returns false.
     */
    private boolean doInit2() {
        Cursor cursor = null;
        Cursor localCursor = null;
        try {
            pendingMd5List.clear();
            cursor = querySystemData();
            AppLog.logLightLog("doInit() - sysCur -count:" + cursor.getCount());
            // Any existing local row is taken as proof that init already ran, so no merge with the
            // provider is attempted here.
            localCursor = getDb().query(getTableName(), null, null, null, null, null, null);
            if (localCursor.getCount() > 0) {
                status = Status.FINSH;
                return true;
            }
            status = Status.RUN;
            // While status is RUN, checkMd5Batches stores its list in pendingMd5List instead of
            // paging.
            insertAll(getTableName(), cursor, getDb());
            status = Status.FINSH;
            AppLog.logLightLog("init finsh");
            if (pendingMd5List.size() > 0) {
                // A null task is passed, so retries from this batch have no task to re-run.
                checkMd5Batches(pendingMd5List, null, taskKey);
            }
            return true;
        } catch (Exception e) {
            AppLog.logSerious("doInit():" + e.getMessage());
            status = Status.ERROR;
        } finally {
            MiscUtils.closeQuietly(cursor);
            MiscUtils.closeQuietly(localCursor);
        }
        return false;
    }

    /**
     * Brings the mirror table in line with the provider without progress events. A null cursor
     * returns false, an empty provider clears the table, and an empty table gets a full insert.
     * Otherwise the table is left alone only when the last dates and the row counts both match; in
     * every other case syncDiff runs.
     */
    public boolean syncSystemData() {
        Cursor cursor = null;
        Cursor ridCursor = null;
        try {
            cursor = querySystemData();
            ridCursor = getDb().query(getTableName(),
                    new String[]{"_id", "date", "help"}, null,
                    null, null, null, "_id ASC");

            if (cursor == null) {
                AppLog.logLightLog("sync-no-permission");
                return false;
            } else if (cursor.getCount() <= 0) {
                AppLog.logLightLog("sync system no data");
                getDb().delete(getTableName(), null, null);
                return true;
            } else if (ridCursor.getCount() <= 0) {
                insertAll(getTableName(), cursor, getDb());
                AppLog.logLightLog("sync local no data again insert");
                return true;
            }

            // Comparing only the last rows is cheap: the provider order comes from querySystemData
            // and the local order is by _id. For example, equal last dates with 120 provider rows
            // and 118 local rows still run syncDiff.
            cursor.moveToLast();
            ridCursor.moveToLast();
            boolean equals = cursor.getString(cursor.getColumnIndex("date"))
                    .equals(ridCursor.getString(ridCursor.getColumnIndex("date")));
            if (equals) {
                if (cursor.getCount() == ridCursor.getCount()) {
                    AppLog.logLightLog("sync data unchanged");
                } else {
                    syncDiff(cursor, ridCursor, getTableName(), getDb());
                }
            } else {
                syncDiff(cursor, ridCursor, getTableName(), getDb());
            }
            return true;
        } finally {
            MiscUtils.closeQuietly(cursor);
            MiscUtils.closeQuietly(ridCursor);
        }
    }

    // Syncs the local table with the system data and reports the stage progress for the given event.
    public boolean syncWithProgress(int type, int calculationType) {
        Cursor cursor = null;
        ProgressWeights progressWeights;
        // Only 327680001 selects the backup weights; any other value uses the recover weights.
        if (calculationType == 327680001) {
            progressWeights = backupProgressCalc;
        } else {
            progressWeights = recoverProgressCalc;
        }
        Cursor ridCursor = null;
        try {
            cursor = querySystemData();
            ridCursor = this.getDb().query(this.getTableName(),
                    new String[]{"_id", "date", "help"}, null,
                    (String[]) null, (String) null, (String) null, "_id ASC");
            if (cursor == null) {
                AppLog.logLightLog("sync-no-permission");
                // The stage is closed at 100 even though a null cursor returns false; callers
                // decide what failure means.
                postEvent(type, calculationType, progressWeights.getCumulativeProgress(calculationType, 100));
                return false;
            } else if (cursor.getCount() <= 0) {
                AppLog.logLightLog("sync system no data");
                this.getDb().delete(this.getTableName(), (String) null, (String[]) null);
                postEvent(type, calculationType, progressWeights.getCumulativeProgress(calculationType, 100));
                return true;
            } else if (ridCursor.getCount() <= 0) {
                this.insertAll(this.getTableName(), cursor, this.getDb());
                AppLog.logLightLog("sync local no data again insert");
                postEvent(type, calculationType, progressWeights.getCumulativeProgress(calculationType, 100));
                return true;
            }
            cursor.moveToLast();
            ridCursor.moveToLast();
            String systemDate = cursor.getString(cursor.getColumnIndex("date"));
            String ridDate = ridCursor.getString(ridCursor.getColumnIndex("date"));
            // 5 percent of the stage is reported once both last rows are read.
            postEvent(type, calculationType, progressWeights.getCumulativeProgress(calculationType, 5));
            if (systemDate.equals(ridDate)) {
                if (cursor.getCount() == ridCursor.getCount()) {
                    AppLog.logLightLog("sync data unchanged");
                    postEvent(type, calculationType, progressWeights.getCumulativeProgress(calculationType, 100));
                    return true;
                }
                postEvent(type, calculationType, progressWeights.getCumulativeProgress(calculationType, 10));
                this.syncDiff(cursor, ridCursor, this.getTableName(), this.getDb());
                postEvent(type, calculationType, progressWeights.getCumulativeProgress(calculationType, 100));
                return true;
            }
            // A changed last date reports 10, diffs, then reports 90 and 100 back to back.
            postEvent(type, calculationType, progressWeights.getCumulativeProgress(calculationType, 10));
            this.syncDiff(cursor, ridCursor, this.getTableName(), this.getDb());
            postEvent(type, calculationType, progressWeights.getCumulativeProgress(calculationType, 90));
            postEvent(type, calculationType, progressWeights.getCumulativeProgress(calculationType, 100));
            return true;
        } finally {
            MiscUtils.closeQuietly(cursor);
            MiscUtils.closeQuietly(ridCursor);
        }
    }

    /**
     * Body of "sync_delete": removes local rows missing from the provider through ContactDbHelper
     * and closes both cursors even if that throws.
     */
    private void syncDelete(Cursor cursor, Cursor ridCursor) {
        long startTime = System.currentTimeMillis();
        try {
            ContactDbHelper.deleteMissing(cursor, ridCursor, getTableName(), getDb());
            AppLog.logLightTime("sync - syncDelete-time:" + (System.currentTimeMillis() - startTime));
        } finally {
            MiscUtils.closeQuietly(cursor);
            MiscUtils.closeQuietly(ridCursor);
        }
        AppLog.logLightLog("sync delete");
    }

    public void insertAll(String tableName, Cursor sysCur, SQLiteDatabase writeDb) {
        // A missing table name, cursor or database returns without touching anything.
        if (TextUtils.isEmpty(tableName) || sysCur == null || writeDb == null) {
            return;
        }
        long startTime = System.currentTimeMillis();
        writeDb.beginTransaction();
        try {
            SQLiteStatement stmt = writeDb.compileStatement("insert into " + tableName
                    + " (date,md5,help) values (?,?,?)");
            for (sysCur.moveToFirst(); !sysCur.isAfterLast(); sysCur.moveToNext()) {
                stmt.bindLong(1, sysCur.getLong(sysCur.getColumnIndex("date")));
                // The hash is md5 of the subclass record key plus the suffix ContactDbHelper.insertRecords
                // uses, so a record hashes the same whichever path stored it.
                stmt.bindString(2, ContactDbHelper.md5(getRecordKey(sysCur) + "!@#yunpan_icloud#@!"));
                stmt.bindString(3, getRecordHelp(sysCur));
                stmt.execute();
                // Bindings are cleared so the compiled statement can be reused for the next row.
                stmt.clearBindings();
            }
            writeDb.setTransactionSuccessful();
        } finally {
            // endTransaction always runs, so a row that throws rolls the whole insert back.
            writeDb.endTransaction();
        }
        long endTime = System.currentTimeMillis();
        AppLog.logLightTime("insertAll method-time" + (endTime - startTime));
    }

    /**
     * Diffs provider rows against local rows by help plus date key. It deletes local rows whose
     * key is gone, inserts provider rows whose key is new, and closes both cursors at the end.
     */
    public void syncDiff(Cursor sysCur, Cursor ridCur, String tableName, SQLiteDatabase writeDb) {

        long startTime1 = System.currentTimeMillis();
        HashSet<String> sysKeys = collectKeys(sysCur);
        // The local map is keyed the same way, and its values are what deleteByDate receives for
        // stale keys.
        HashMap localKeys = ContactDbHelper.readRecordMap(ridCur);

        long stepTime1 = System.currentTimeMillis();
        AppLog.logLightTime("sync1:" + (stepTime1 - startTime1));

        List listDelete = new ArrayList();
        Iterator<String> iterator = localKeys.keySet().iterator();
        // Every local key missing from the provider set queues its map value for deletion in a
        // single call.
        do {
            if (!iterator.hasNext()) {
                break;
            }
            String key = iterator.next();
            if (!sysKeys.contains(key)) {
                listDelete.add(localKeys.get(key));
            }
        } while (true);
        ContactDbHelper.deleteByDate(tableName, listDelete, writeDb);

        long stepTime2 = System.currentTimeMillis();
        AppLog.logLightTime("sync2:" + (stepTime2 - stepTime1)
                + "listDelete:" + listDelete.size());

        List<SyncRecord> listAdd = new ArrayList<SyncRecord>();
        Iterator<String> iterator1 = sysKeys.iterator();
        do {
            if (!iterator1.hasNext()) {
                break;
            }
            String sysKey = iterator1.next();
            if (!localKeys.containsKey(sysKey)) {
                // Each new key is found by scanning the provider cursor backward from the last
                // row, so the cost grows with both the number of new keys and the number of rows.
                sysCur.moveToLast();
                while (!sysCur.isBeforeFirst()) {
                    String getHelp = getRecordHelp(sysCur);
                    long getDate = sysCur.getLong(sysCur.getColumnIndex("date"));
                    // The key is built exactly as in collectKeys, so a match finds the row that
                    // produced the set entry.
                    String key = getHelp + ContactDbHelper.longOrEmpty(getDate);
                    if (key.equals(sysKey)) {
                        listAdd.add(new SyncRecord(getHelp, getDate, getRecordKey(sysCur)));
                        break;
                    }
                    sysCur.moveToPrevious();
                }
            }
        } while (true);
        ContactDbHelper.insertRecords(tableName, listAdd, writeDb);

        long stepTime3 = System.currentTimeMillis();
        AppLog.logLightTime("sync3:" + (stepTime3 - stepTime2) + "listAdd:" + listAdd.size());
        // Both cursors are closed here, and the callers close them again in their finally blocks.
        MiscUtils.closeQuietly(sysCur);
        MiscUtils.closeQuietly(ridCur);
    }

    /**
     * Builds the set of help plus date keys for every provider row; two rows with the same help
     * and date collapse into a single key.
     */
    private HashSet<String> collectKeys(Cursor sysCur) {
        HashSet<String> sysKeys = new HashSet<String>(500);
        String storeKey;
        String help;
        long date;
        for (sysCur.moveToFirst(); !sysCur.isAfterLast(); sysCur.moveToNext()) {
            help = getRecordHelp(sysCur);
            date = sysCur.getLong(sysCur.getColumnIndex("date"));
            storeKey = help + ContactDbHelper.longOrEmpty(date);
            sysKeys.add(storeKey);
        }
        return sysKeys;
    }

    /**
     * true closes a backup at its last stage and moves ING to FINSH; false closes a recovery at
     * its last stage. The listener events for the end follow from the resulting progress event.
     */
    private void finishTask(boolean finish) {
        if (finish) {
            postEvent(190054401, 327680006,
                    backupProgressCalc.getCumulativeProgress(327680006, 100));
            if (backupStatus == BackupStatus.ING) {
                backupStatus = BackupStatus.FINSH;
            }
        } else {
            postEvent(196608001, 393216005,
                    recoverProgressCalc.getCumulativeProgress(393216005, 100));
        }
    }

    /**
     * Body of the "backup" task. It syncs with progress, reads every md5 without a rid, stops with
     * the stop event on pause or cancel, finishes at once when the list is empty, and otherwise
     * starts md5 paging. The sync result is not checked.
     */
    private void backupSync(ArgsTask argsTask, String someTag) {
        postEvent(190054401, 327680001,
                backupProgressCalc.getCumulativeProgress(327680001, 0));
        long startTime = System.currentTimeMillis();
        syncWithProgress(190054401, 327680001);
        AppLog.logLightTime("backup-sync-time:" + (System.currentTimeMillis() - startTime));
        long checkTime = System.currentTimeMillis();
        List<String> md5List = getAllMd5();
        AppLog.logLightTime("getAllMD5 -time:" + (System.currentTimeMillis() - checkTime));
        if(backupStatus == BackupStatus.PAUSE || isCancelled()) {
            postEvent(190054405);
            AppLog.logBackupStatus("BackupStatus.PAUSE");
            return;
        }
        if (md5List.size() > 0) {
            checkMd5Batches(md5List, argsTask, someTag);
        }else{
            finishTask(true);
        }
    }

    /**
     * Returns the md5 of every local row whose rid is null or empty, each wrapped in double
     * quotes; a null cursor gives an empty list.
     */
    private List<String> getAllMd5() {
        List<String> md5List = null;
        Cursor cursor = null;
        try {
            cursor = getDb().query(getTableName(), new String[]{"md5"}, "rid is null or rid = ?", new String[]{""}, null, null, null);
            if (cursor != null) {
                md5List = new ArrayList<String>(cursor.getCount());
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    md5List.add("\"" + cursor.getString(cursor.getColumnIndex("md5")) + "\"");
                }
            }
        } finally {
            MiscUtils.closeQuietly(cursor);
        }
        return md5List == null ? new ArrayList<String>() : md5List;
    }

    /**
     * Starts md5 paging for a list. While init is inserting (status RUN), it stores the list for
     * doInit2 and reports the backup finished instead. Otherwise it splits the list into pages of
     * 3000, resets the page state and sends the first page.
     */
    private void checkMd5Batches(List<String> md5List, ArgsTask argsTask, String someTag) {
        if (status == Status.RUN) {
            pendingMd5List = md5List;
            AppLog.logSerious("status == Status.RUN return");
            finishTask(true);
        } else {
            long md5PageTime = System.currentTimeMillis();
            // For example, 7500 md5s give pages of 3000, 3000 and 1500, and md5PageStep is 33.33.
            List[] idsList = ContactDbHelper.partition(md5List, 3000);
            AppLog.logLightTime("md5 -splitList-page-time:" + (System.currentTimeMillis() - md5PageTime));
            md5PageIndex = 0;
            md5Progress = 0;
            backupLength = 0;
            if (idsList != null && idsList.length > 0) {
                md5PageStep = 100 / (float) idsList.length;
                AppLog.logLightLog("check page-num:" + idsList.length);
            }
            if (backupStatus == BackupStatus.PAUSE || isCancelled()) {
                postEvent(190054405);
                AppLog.logBackupStatus("BackupStatus.PAUSE");
                return;
            }
            sendMd5Page(someTag, idsList, argsTask);
        }
    }

    /**
     * Queues one md5 page request under someTag. Its callback either reports progress, merges the
     * response and queues the next page, or merges the last page with finish set, so pages run one
     * at a time.
     */
    private void sendMd5Page(final String someTag, final List[] idsList, final ArgsTask argsTask) {
        AppLog.logSerious("checkMD5ByPage-start");
        String md5Url = "";
        if (idsList != null && idsList.length > 0) {
            // The page goes out as List.toString of the quoted md5s; with no pages it is the empty
            // string.
            md5Url = idsList[md5PageIndex].toString();
        }

        ArgsTask task = new Invocation("backup_md5", someTag, new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                md5PageIndex ++;
                if ((idsList != null) && (md5PageIndex < idsList.length)) {
                    // For example, with 3 pages the stage shows 33 and then 66, capped at 99 until
                    // the last page finishes.
                    md5Progress += md5PageStep;
                    int tempProgress = (int) md5Progress;
                    postEvent(190054401, 327680002,
                            backupProgressCalc.getCumulativeProgress(327680002, tempProgress < 100 ? tempProgress : 99));
                    // The merge of this page completes before the next page is queued.
                    mergeResponse(obj, argsTask, someTag, false);
                    sendMd5Page(someTag, idsList, argsTask);
                } else {
                    mergeResponse(obj, argsTask, someTag, true);
                }
            }
            @Override
            public void onError(int errorCode, String errorMessage, Exception e) {
                // Page errors go through reportError, so a managed failure may retry the task
                // instead of posting the backup error.
                reportError(errorCode, errorMessage, e, 190054402, argsTask, someTag);
            }
        }, md5Url);
        executor.submit(someTag, task);
    }

    /**
     * Handles one md5 page response held in a SparseArray. Entry 1 lists "hash!id" pairs the
     * server already has, which are queued for merge_found. Entry 2 lists hashes still needed,
     * which mergeNeed turns into keys to compress and upload. An empty key set on the last page
     * finishes the backup.
     */
    private void mergeResponse(Object obj, ArgsTask argsTask, String someTag, boolean finish) {
        if (finish) {
            postEvent(190054401, 327680003,
                    backupProgressCalc.getCumulativeProgress(327680003, 100));
        }
        long startTime = System.currentTimeMillis();
        SparseArray<?> sa = (SparseArray) obj;
        String localCount = sa.get(1).toString();
        String serviceCount = sa.get(2).toString();
        String[] localMd5Arry = ContactDbHelper.splitList(localCount);
        String[] serviceMd5Arry = ContactDbHelper.splitList(serviceCount);
        AppLog.logLightTime("parseJson-time:" + (System.currentTimeMillis() - startTime));
        // This page's total from countTotal is added to backupLength and used as the divisor for
        // the two progress shares.
        float length = ContactDbHelper.countTotal(localMd5Arry, serviceMd5Arry);
        backupLength += length;
        AppLog.logLightLog("merge-length:" + length);
        ArgsTask task = new Invocation("merge_found", new Object[]{localMd5Arry});
        executor.submit(taskKey, task);

        long mergeNeedTime = System.currentTimeMillis();
        // For example, 2 found and 6 needed with a length of 8 pass 0.25 and 0.75. Note that the
        // first share comes from the found array and the second from the needed array.
        Set<String> needKeys = mergeNeed(serviceMd5Arry, localMd5Arry.length / length,
                serviceMd5Arry.length / length, finish);
        AppLog.logLightTime("mergeNeed-time:" + (System.currentTimeMillis() - mergeNeedTime));
        if (needKeys != null && needKeys.size() > 0) {
            String body = DataUtils.compress(needKeys.toString());
            uploadBodyPage(body, "", argsTask, sa, someTag, finish);
        }else{
            if(finish) {
                finishTask(true);
            }
        }
    }

    /**
     * Uploads the compressed keys and queues merge_found_finsh with the returned messages. On the
     * last page it reports the upload stage and finishes the backup. Managed failures may be
     * retried; any other failure posts -1.
     */
    private void uploadBodyPage(String body, String label, final ArgsTask argsTask, SparseArray<?> sa, final String someTag, final boolean finish) {
        try {
            long pushBodyTime = System.currentTimeMillis();
            List<Message2> messages = CloudApi.SyncApi.pushBodies(body, manager2.user, getUploadUrl(), label);
            AppLog.logLightTime("service add client -pushBody -time: "
                    + (System.currentTimeMillis() - pushBodyTime));

            if (finish) {
                postEvent(190054401, 327680005,
                        backupProgressCalc.getCumulativeProgress(327680005, 100));
            }
            if ((messages != null) && (messages != null)) {
                ArgsTask task = new Invocation("merge_found_finsh", messages);
                executor.submit(taskKey, task);
            }
            if (finish) {
                finishTask(true);
                AppLog.logLightTime("total backup - time:" + (System.currentTimeMillis() - backupStartTime));
            }
            AppLog.logLightLog("uploadBodyByPage-finsh");
        } catch (ManagedRuntimeException e) {
            if (!handleRetry(e, someTag, argsTask)) {
                postEvent(190054402, ErrorUtils.getErrorCode(e),
                        ErrorUtils.getErrorMessage(e));
            }
        } catch (Exception e) {
            postEvent(190054402, -1, null);
        }
    }

    /**
     * Pages through server records for one contact, using next_key and size as paging cursor and
     * page size. The table decides the request fields and the total field. The callback type
     * decides whether call log or SMS parsing is used, and SMS results are sorted with
     * SmsDateComparator.
     */
    private void fetchContactNode(String phone, ListResultCallback callback, String nextStr, final String size,
                                  final String someTag, final ArgsTask argsTask) {
        // With no connection, error 1 goes to the callback directly on this thread instead of
        // being posted.
        if (!NetworkMonitor.isNetworkConnected(CoreEnv.appContext)) {
            callback.onError(1, ErrorUtils.describeCode(1));
            return;
        }
        String[] args = null;
        // LOCAL_TABLES[0] sends the normalized number as "phone" with "type" "0"; LOCAL_TABLES[1]
        // sends it as "address".
        if (getTableName().equals(LOCAL_TABLES[0])) {
            args = MiscUtils.asArray("phone", ContactDbHelper.normalizePhone(phone),
                    "next_key", nextStr, "size", size, "type", "0");
        } else if (getTableName().equals(LOCAL_TABLES[1])) {
            args = MiscUtils.asArray("address", ContactDbHelper.normalizePhone(phone),
                    "next_key", nextStr, "size", size);
        }
        try {
            JSONObject json = CloudApi.SyncApi.pullNodeByContact(getNodeUrl(), manager2.user, args);
            String node = "";
            if (getTableName().equals(LOCAL_TABLES[0])) {
                node = json.optString("total_count");
            } else if (getTableName().equals(LOCAL_TABLES[1])) {
                node = json.optString("total");
            }
            AppLog.logLightLog("doContactForNode:" + node);
            JSONArray jsonArray = json.optJSONArray("list");
            // A callback of neither type gets nothing posted, although the request has already
            // been made.
            if (callback instanceof ListResultCallback.FileResultCallback) {
                ArrayList<CallLogEntry> list = JsonBeanParser.CallLogParser.parseCallLogList(jsonArray);
                String result = json.optString("next_key");
                post(new ListStatusTaskA(this, callback, list, result));
            } else if (callback instanceof ListResultCallback.ItemResultCallback) {
                ArrayList<SmsRecord> list = JsonBeanParser.SmsParser.parseSmsList(jsonArray);
                Collections.sort(list, new SmsDateComparator());
                String result = json.optString("next_key");
                post(new ListStatusTaskB(this, callback, list, result));
            }
        } catch (ManagedRuntimeException e) {
            if (!handleRetry(e, someTag, argsTask)) {
                post(new ErrorNotifyTask(this, callback, e));
            }
        } catch (Exception e) {
            post(new FailureNotifier(this, callback));
        }
    }

    /**
     * Fetches one page of server messages from nextKey and posts it together with the next key.
     * Messages without a name get one from the device contacts, looked up by normalized address
     * or, failing that, by phone.
     */
    private void pullMessageList(MessagePageListener listener, String someTag, ArgsTask argsTask, String nextKey,
                                 int skip, int size) {
        try {
            JSONObject json = CloudApi.SyncApi.pullListByKey(getDatesUrl(), nextKey, String.valueOf(size),
                    String.valueOf(skip), manager2.user);
            // A null next_key becomes "", which the listener receives as the paging key.
            String newNextKey = !json.isNull("next_key") ? json.optString("next_key") : "";
            List list = JsonBeanParser.MessageParser.parseMessages(json.getJSONArray("list"));
            if (list != null && !list.isEmpty()) {
                // Contacts are loaded only when the page has messages, and once per page.
                HashMap<String, String> contactNames = ContactDbHelper.loadContacts(CoreEnv.appContext);
                if (contactNames != null && !contactNames.isEmpty()) {
                    for (Message2 message : (List<Message2>) list) {
                        if (TextUtils.isEmpty(message.name)) {
                            String phone = null;
                            if (!TextUtils.isEmpty(message.address)) {
                                phone = message.address;
                            } else if (!TextUtils.isEmpty(message.phone)) {
                                phone = message.phone;
                            }
                            if (!TextUtils.isEmpty(phone)) {
                                message.name = contactNames.get(ContactDbHelper.normalizePhone(phone));
                            }
                        }
                    }
                }
            }
            post(new PullListDispatcher(this, newNextKey, listener, list));
        } catch (ManagedRuntimeException e) {
            if (!handleRetry(e, someTag, argsTask)) {
                post(new ManagedErrorDispatcher(this, listener, e));
            }
        } catch (Exception e) {
            post(new EmptyResultDispatcher(this, listener));
        }
    }

    /**
     * Lists provider rows in the order given by sort: -1 by _id, 2 by date ascending, 3 by date
     * descending; any other value reports error 21. skip = -1 means no limit; otherwise a LIMIT is
     * appended, for example skip 20, size 10 and sort 3 give "date desc LIMIT 20,10".
     */
    private void queryLocalList(MessageListener callback, int skip, int size, int sort) {
        String sort2 = "";
        if (skip == -1) {
            if (sort == -1) {
                sort2 = "_id asc";
            } else if (sort == 2) {
                sort2 = "date asc";
            } else if (sort == 3) {
                sort2 = "date desc";
            } else {
                callback.onError(21, ErrorUtils.describeCode(21));
                return;
            }
        } else if (sort == -1) {
            sort2 = "_id asc LIMIT " + skip + "," + size;
        } else if (sort == 2) {
            sort2 = "date asc LIMIT " + skip + "," + size;
        } else if (sort == 3) {
            sort2 = "date desc LIMIT " + skip + "," + size;
        } else {
            callback.onError(21, ErrorUtils.describeCode(21));
            return;
        }
        Cursor cursor = null;
        try {
            // The LIMIT rides inside the sort-order argument of the provider query.
            cursor = CoreEnv.appContext.getContentResolver().query(getContentUri(), null, null, null, sort2);
            if (cursor == null) {
                // A null cursor still posts a result through ResultDispatcher.
                post(new ResultDispatcher(this, callback));
            } else {
                List<Message2> list = parseRecords(cursor);
                post(new ListDispatcher(this, callback, list));
            }
        } finally {
            MiscUtils.closeQuietly(cursor);
        }
    }

    /**
     * Pulls one page of server nodes by skip and size and recovers them through startRecover. An
     * empty page reports 201, a JSONException 30, and any other failure -1 with its message. No
     * retry is attempted.
     */
    private void pullRecoverDataNum(int skip, int size) {
        if (!NetworkMonitor.isNetworkConnected(CoreEnv.appContext)) {
            postEvent(196608002, 1,
                    ErrorUtils.describeCode(1));
            return;
        }
        try {
            postEvent(196608005, 0);
            List<LightNodeItem> list = CloudApi.SyncApi.pullDataByNum(getPullListUrl(), manager2.user, String.valueOf(skip), String.valueOf(size));
            if (list != null && list.size() != 0) {
                this.recoverPulledPage(list);
            } else {
                postEvent(196608002, 201,
                        ErrorUtils.describeCode(201));
            }
        } catch (ManagedRuntimeException e) {
            postEvent(196608002,
                    ErrorUtils.getErrorCode(e), ErrorUtils.getErrorMessage(e));
        } catch (JSONException e) {
            postEvent(196608002, 30,
                    ErrorUtils.describeCode(30));
        } catch (Exception e) {
            postEvent(196608002, -1, e.getMessage());
        }
    }

    /**
     * Same as pullRecoverDataNum but pages by date; here the start event is posted before the try
     * block.
     */
    private void pullRecoverDataDate(long date, int size) {
        if (!NetworkMonitor.isNetworkConnected(CoreEnv.appContext)) {
            postEvent(196608002, 1,
                    ErrorUtils.describeCode(1));
            return;
        }
        postEvent(196608005, 0);
        try {
            List<LightNodeItem> list = CloudApi.SyncApi.pullDataByDate(getPullDataUrl(), manager2.user, String.valueOf(date), String.valueOf(size));
            if (list != null && list.size() != 0) {
                recoverPulledPage(list);
            } else {
                postEvent(196608002, 201,
                        ErrorUtils.describeCode(201));
            }
        } catch (ManagedRuntimeException e) {
            postEvent(196608002,
                    ErrorUtils.getErrorCode(e), ErrorUtils.getErrorMessage(e));
        } catch (JSONException e) {
            postEvent(196608002, 30,
                    ErrorUtils.describeCode(30));
        } catch (Exception e) {
            postEvent(196608002, -1, e.getMessage());
        }
    }

    /**
     * Wraps the pulled nodes in a single Message2 so findMissingMd5 can check their hashes. It
     * passes false because the caller has already posted the start event.
     */
    private void recoverPulledPage(List<LightNodeItem> list) {
        List<Message2> messages = new ArrayList<Message2>();
        Message2 message = new Message2();
        message.list = list;
        messages.add(message);
        startRecover(messages, false);
    }

    /**
     * Body of "recover_pull_count": fetches the server count and posts it to the callback from
     * args[0]. Managed failures may be retried, and any other failure posts the cancel notifier.
     */
    private void pullContactCount(String someTag, final ArgsTask argsTask, Object... args) {
        final ProgressCallback callback = (ProgressCallback) args[0];
        try {
            Object object = CloudApi.SyncApi.pullDataCount(getCountUrl(), manager2.user);
            post(new IdUpdater(this, object, callback));
        } catch (ManagedRuntimeException e) {
            if (!handleRetry(e, someTag, argsTask)) {
                post(new SyncErrorNotifier(this, callback, e));
            }
        } catch (Exception e) {
            post(new CancelNotifier(this, callback));
        }
    }

    /**
     * Init state: RUN only during doInit2's bulk insert, ERROR after doInit2 throws.
     */
    public enum Status {
        FINSH,
        RUN,
        ERROR;
    }

    public RecoverStatus getRecoverStatus() {
        return recoverStatus;
    }

    /**
     * Values for the test row that checkPermission inserts when the provider is empty.
     */
    protected abstract ContentValues buildPermissionValues();

    /**
     * Where clause that removes that test row after the probe.
     */
    protected abstract String getDeleteWhere();

    /**
     * Runtime permission checked from API level M on.
     */
    protected abstract String getPermission();
}
