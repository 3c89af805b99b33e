/*
 * Runs a staged upload queue driven by messages: the public request methods only post messages
 * with sendMessage, and handleMessage dispatches those and the step-result messages that carry a
 * job. Each main-loop pass in reloadAll samples the traffic meter, pulls pending rows from the job
 * table into state.blocks while a size-based workload score stays under the policy's concurrency,
 * and then submits a pool job for each loaded entry according to the stage value held in
 * retryCount. Success handlers drop the finished key from state.seenKeys, write the next stage to
 * the tables and set it on the job, so a later pass launches the following step. onJobError
 * chooses between retrying, marking the job as an error, or stopping the whole queue. The bulk
 * pause, stop, cancel and remove paths close open block files, empty the in-memory queues and
 * update the tables before notifying listeners.
 */
package com.qihoo.flexcloud.core.manager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Proxy;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.qihoo.flexcloud.core.beans.Node;
import com.qihoo.flexcloud.core.beans.transfer.UploadBlock;
import com.qihoo.flexcloud.core.beans.transfer.UploadJobInfo;
import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.db.BlockDao2;
import com.qihoo.flexcloud.core.db.BlockFile;
import com.qihoo.flexcloud.core.db.TransferDao3;
import com.qihoo.flexcloud.core.db.UploadCacheDao;
import com.qihoo.flexcloud.core.init.CoreEnv;
import com.qihoo.flexcloud.core.manager.transfer.NodeStopFlag;
import com.qihoo.flexcloud.core.manager.upload.BlockUploadJob;
import com.qihoo.flexcloud.core.manager.upload.CommitJob;
import com.qihoo.flexcloud.core.manager.upload.FileInfoJob;
import com.qihoo.flexcloud.core.manager.upload.FileUploadJob;
import com.qihoo.flexcloud.core.manager.upload.HashJob;
import com.qihoo.flexcloud.core.manager.upload.InitUploadJob;
import com.qihoo.flexcloud.core.manager.upload.NodeJob;
import com.qihoo.flexcloud.core.manager.util.NetworkMonitor;
import com.qihoo.flexcloud.core.net.IpRank;
import com.qihoo.flexcloud.core.net.NetworkPolicy;
import com.qihoo.flexcloud.core.util.FileUtils;
import com.qihoo.flexcloud.core.util.LocalIOException;
import com.qihoo.flexcloud.core.util.ManagedRuntimeException;
import com.qihoo.flexcloud.core.util.MiscUtils;
import com.qihoo.flexcloud.core.util.TrafficMeter;
import com.qihoo.flexcloud.module.ErrorUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class UploadWorker extends TransferManager {

    /**
     * Shared in-memory queue and counters: blocks holds the loaded jobs, seenKeys holds the jobs
     * or blocks that already have a submitted pool job, and meter is what getExecutor returns.
     */
    public DownloadTask state;
    /**
     * Job rows; the stage written here matches the retryCount values that launchWorkers dispatches
     * on.
     */
    public TransferDao3 jobTable;
    /**
     * Per-job block rows, inserted after hashing and deleted when a job finishes, is paused, or
     * has to restart from stage 0.
     */
    public BlockDao2 blockTable;
    /**
     * Used here only to pick the server IP shown in the step-4 log line.
     */
    private IpRank ipRank;
    // 不在连接wifi的情况下是否暂停上传
    private boolean wifiOnly = false;
    //统计完成时任务
    private SparseIntArray completedCounts = new SparseIntArray(0);
    //正在处理的优先级为3的任务
    public HashSet<Object> specialJobs = new HashSet<>();
    /**
     * May be null; checkNode is called on the finished node only when the job's gid is empty.
     */
    private NodeStopFlag nodeCallback;

    //上传开始时间
    private long uploadStartMillis = 0;

    /**
     * tableName names the job table and tableName2 the block table; start() runs last, after every
     * field has been assigned.
     */
    protected UploadWorker(String tableName, String tableName2, FlexCloudCore listener, IpRank ipRank, NodeStopFlag nodeCb) {
        super("uploader", listener);
        this.nodeCallback = nodeCb;
        this.state = new DownloadTask();
        this.jobTable = new TransferDao3(tableName);
        this.blockTable = new BlockDao2(tableName2);
        this.ipRank = ipRank;
        start();
    }

    @Override
    public TrafficMeter getExecutor() {
        return this.state.meter;
    }

    /**
     * Same as enqueueJobsWithHandler with no reply handler.
     */
    public void enqueueJobs(ArrayList<UploadJobInfo> jobs) {
        enqueueJobsWithHandler(jobs, null);
    }

    /**
     * Posts message 1; insertJobs handles it later and, when handler is non-null, sends the
     * inserted list back to that handler.
     */
    public void enqueueJobsWithHandler(ArrayList<UploadJobInfo> jobs, Handler handler) {
        sendMessage(1, new Object[]{jobs, handler});
    }

    /**
     * Posts message 43, which deleteTypes handles by resetting rows of these priorities in the job
     * table.
     */
    public void requestDeleteTypes(int... priority) {
        sendMessage(43, new Object[]{priority});
    }

    /**
     * Posts message 44, handled by removeTypes.
     */
    public void requestRemoveTypes(int... priority) {
        sendMessage(44, new Object[]{priority});
    }

    /**
     * Posts message 46, handled by removeIds.
     */
    public void requestRemoveIds(ArrayList<Long> ids) {
        sendMessage(46, new Object[]{ids});
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        if (super.handleMessage(msg)) {
            return true;
        }
        //当此线程已经stop，退出此方法。只处理super里边的方法。
        if (isCancelled()) {
            return false;
        }
        // Every message that reaches this point must carry an Object[] in obj, laid out as the
        // matching case below expects.
        Object[] params = (Object[]) msg.obj;
        switch (msg.what) {
            case 1:
                // The handler element is optional: a one-element array inserts with no reply.
                insertJobs((ArrayList<UploadJobInfo>) params[0], params.length > 1 ? (Handler) params[1] : null);
                break;
            case 43:
                deleteTypes((int[]) params[0]);
                break;
            case 44:
                removeTypes((int[]) params[0]);
                break;
            case 45:
                cancelTypes((int[]) params[0]);
                break;
            case 46:
                removeIds((ArrayList<Long>) params[0]);
                break;
            case 47:
                queryTypeCounts((int[]) params[0]);
                break;
            case 48:
                countTypes((int[]) params[0]);
                break;
            case 5001:
                onLocalHashed((UploadJobInfo) params[0]);
                break;
            case 5005:
                onAddressReceived((UploadJobInfo) params[0]);
                break;
            case 5010:
                onBlocksChecked((UploadJobInfo) params[0]);
                break;
            case 5012:
                onBlockUploaded((UploadJobInfo) params[0], (UploadBlock) params[1]);
                break;
            case 5015:
                onCommitted((UploadJobInfo) params[0]);
                break;
            case 5020:
                onFileAdded((UploadJobInfo) params[0], (Node) params[1]);
                break;
            case 5002:
            case 5006:
            case 5011:
            case 5013:
            case 5016:
            case 5021:
            // Error results all go to onJobError; only 5013 carries a block, laid out as job,
            // block, throwable, while the others carry job, throwable.
            case 5023: {
                UploadBlock block = null;
                UploadJobInfo job = null;
                Throwable t = null;
                if (msg.what == 5013) {
                    job = (UploadJobInfo) params[0];
                    block = (UploadBlock) params[1];
                    t = (Throwable) params[2];
                } else {
                    job = (UploadJobInfo) params[0];
                    t = (Throwable) params[1];
                }
                onJobError(job, block, t);
            }
            break;
            // Counts the whole file size as completed, then follows the same path as a normal
            // commit result.
            case 5022: {
                UploadJobInfo job = (UploadJobInfo) params[0];
                state.addCompletedBytes(job.fsize);
                onCommitted(job);
            }
            break;
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    protected void reloadAll() {
        AppLog.debug("uploaderd", "## main loop");
        // Without wifi in wifi-only mode, any queued 4444 is removed first so only one retry is
        // pending; it is posted to run again 60 seconds later, and nothing is loaded or launched
        // in this pass.
        if (wifiOnly && !NetworkMonitor.isWifi(CoreEnv.appContext)) {
            removeMessages(4444);
            sendMessage(4444, 60 * 1000, 0, 0, new Object[]{0});
            AppLog.debug("uploaderd", "Skip uploading because uploader is set to only work on wifi network.");
            return;
        }

        // Loading comes before launching so that rows loaded in this pass can get workers in the
        // same pass.
        tickScheduler();
        loadJobs();
        launchWorkers();
        AppLog.debug("uploaderd", "Job queue size: " + state.blocks.size() + ", worker queue size: " + state.seenKeys.size() + ", maxOnGoloaderWorkerCount: " + networkPolicy.getMaxWorkerCount());
    }

    private void tickScheduler() {
        state.meter.recordSample();
    }

    /**
     * Reads the pending rows, flips state.running when their count changes from zero or to zero,
     * and appends rows that are not yet queued to state.blocks until the workload score reaches
     * the policy's concurrency.
     */
    private void loadJobs() {
        int count = 0;
        boolean updated = false;
        SQLiteDatabase db = context.dbHelper.getWritableDb();
        Cursor cursor = this.jobTable.queryDefaultColumns(db);
        try {
            boolean running = cursor.getCount() != 0;
            state.uploadCount = cursor.getCount();
            state.runningJobCount = state.uploadCount;
            // This runs only on a transition: a non-empty result while idle starts a session, and
            // an empty result while running ends it.
            if (running != this.state.running) {
                this.state.running = running;
                if (running) {
                    // Session start: counters are reloaded from the table and listeners get the
                    // state. The start time is recorded after the one-second sleep, so that sleep
                    // is not part of the logged elapsed time.
                    state.start();
                    this.state.loadCounters(db, this.jobTable);
                    AppLog.logToFile("uploaderf", "upload task: (begin) file_count=" + cursor.getCount() + ", net="
                            + context.services.networkMonitor.getNetworkType() + ", proxy=" + Proxy.getDefaultHost()
                            + ", module=" + Build.MODEL + ", version=" + Build.VERSION.RELEASE);
                    state.uploadCount = cursor.getCount();
                    state.runningJobCount = state.uploadCount;
                    state.snapshot = null;
                    notifyListeners(137625601, new Object[]{state});
                    MiscUtils.sleep(1000);
                    uploadStartMillis = System.currentTimeMillis();
                } else {
                    // Totals are read before state.finish() and are used in the end-of-session
                    // speed line.
                    long totalSize = state.totalBytes;
                    long copletedCount = state.sessionTransferred;
                    this.state.finish();
                    notifyListeners(137625602, new Object[]{this.state.snapshot});
                    // Logs the completed count for each priority, then clears the counts for the
                    // next session.
                    int size = completedCounts.size();
                    for (int i = 0; i < size; i++) {
                        AppLog.logToFile("uploaderf", "completed priority " + completedCounts.keyAt(i) + ": " + completedCounts.valueAt(i));
                    }
                    completedCounts.clear();
                    AppLog.logToFile("uploaderf", "upload task: (end)");
                    AppLog.logToFile("uploaderf", "speed_test upload task: use time " + (System.currentTimeMillis() - uploadStartMillis) + " total size is " + FileUtils.formatSize(totalSize) + " total count is " + copletedCount);
                }
            }
            // When the queue is already saturated, no rows are added; the finally block still
            // closes the cursor.
            if (workloadScore() >= this.networkPolicy.getUploadConcurrency(this.state.blocks)) {
                return;
            }
            // The score is recomputed on every row because each added job raises it.
            while (cursor.moveToNext() && workloadScore() < this.networkPolicy.getUploadConcurrency(this.state.blocks)) {
                UploadJobInfo uploadJobInfo = this.jobTable.readTask(cursor);
                // Rows whose id is already in state.blocks are skipped, so repeated passes never
                // queue a job twice.
                if (!this.state.containsBlock(uploadJobInfo.id)) {
                    count++;
                    updated = true;
                    // A status 0 row is switched to 1, both in the table and on the object, before
                    // it is queued.
                    if (uploadJobInfo.status == 0) {
                        this.jobTable.updateStatusStage(uploadJobInfo.id, 1, -1, db);
                        uploadJobInfo.status = 1;
                    } else if (uploadJobInfo.status != 1) {
                        throw new RuntimeException("need to handle this");
                    }

                    // At stage 2010 and later the block rows already exist (onLocalHashed inserts
                    // them), so they are reloaded; a stage-0 job has no blocks yet.
                    if (uploadJobInfo.retryCount >= 2010) {
                        uploadJobInfo.blocks = this.blockTable.queryByJob(uploadJobInfo.id, db);
                    }
                    notifyListeners(137625609, new Object[]{uploadJobInfo});
                    this.state.blocks.add(uploadJobInfo);
                }
            }
            if (updated) {
                notifyListeners(137625608, new Object[0]);
            }
        } finally {
            MiscUtils.closeQuietly(cursor);
        }
        if (count != 0) {
            AppLog.debug("uploaderd", "speed_test Loaded " + count + " new jobs to processing queue");
        }
    }

    /**
     * Submits pool jobs until seenKeys reaches the policy's maximum worker count. Status 0 or 1
     * entries that are not yet in seenKeys are dispatched by stage: 0 hashes, 2010 fetches file
     * info, 2020 starts a multi-block or single-file upload, 2030 uploads pending blocks, 2040
     * commits and 2050 runs the node step. Any other stage value gets no worker.
     */
    private void launchWorkers() {
        int maxWorkerCount = this.networkPolicy.getMaxWorkerCount();
        int workerCount = this.state.seenKeys.size();
        if (workerCount < maxWorkerCount) {
            for (UploadJobInfo info : this.state.blocks) {
                if ((info.status == 1 || info.status == 0)
                        && !this.state.seenKeys.contains(info)) {
                    if (info.retryCount == 0) {
                        //如果当前有优先级为3的任务正在处理则不再处理其他同类任务。
                        if (info.priority == 3 && specialJobs.size() > 0) {
                            //do nothing
                        } else {
                            threadPools.submit(this.name, new HashJob(info, 512 * 1024, this));
                            this.state.seenKeys.add(info);
                            //如果是优先级为3的任务，则保存
                            if (info.priority == 3) {
                                specialJobs.add(info);
                            }
                        }
                    } else if (info.retryCount == 2010) {
                        threadPools.submit(this.name, new FileInfoJob(info, this));
                        this.state.seenKeys.add(info);
                    } else if (info.retryCount == 2020) {
                        // The block file is opened only for the single-file path; the multi-block
                        // path opens it later, when its blocks are submitted at stage 2030.
                        if (info.blocks.size() > 1) {
                            threadPools.submit(this.name, new InitUploadJob(info, this));
                        } else {
                            openBlockFile(info);
                            threadPools.submit(this.name, new FileUploadJob(info, this));
                        }
                        this.state.seenKeys.add(info);
                    } else if (info.retryCount == 2030) {
                        // At this stage seenKeys holds the blocks themselves, not the job, so one
                        // job can have several blocks in flight. The inner break stops at the cap,
                        // and the check below then ends the outer loop as well.
                        ArrayList<UploadBlock> blocks = info.blocks;
                        for (UploadBlock block : blocks) {
                            if (block.status == 0 && !this.state.seenKeys.contains(block)) {
                                openBlockFile(info);
                                threadPools.submit(this.name, new BlockUploadJob(info, block, this));
                                this.state.seenKeys.add(block);
                                if (this.state.seenKeys.size() >= maxWorkerCount) {
                                    break;
                                }
                            }
                        }
                    } else if (info.retryCount == 2040) {
                        threadPools.submit(this.name, new CommitJob(info, this));
                        this.state.seenKeys.add(info);
                    } else if (info.retryCount == 2050) {
                        threadPools.submit(this.name, new NodeJob(info, this));
                        this.state.seenKeys.add(info);
                    }
                    if (this.state.seenKeys.size() >= maxWorkerCount) {
                        break;
                    }
                }

            }
            // The logged difference counts every key added, so at stage 2030 it counts blocks
            // rather than jobs.
            int currentCount = this.state.seenKeys.size();
            if (currentCount != workerCount) {
                AppLog.debug("uploaderd", "speed_test Launched " + (currentCount - workerCount) + " new upload worker");
            }
        } else {
            AppLog.debug("uploaderd", "Max block uploader running, do nothing");
        }
    }

    /**
     * Sums a weight per loaded job based on fsize (0.2 under 1 MiB, rising in 0.5 MiB bands to
     * 0.5, and 1 from 2.5 MiB up), adds 0.9, and truncates. For example, five jobs under 1 MiB
     * give 1.9, which truncates to 1, and a sixth gives 2.1, which truncates to 2. An empty queue
     * scores 0.
     */
    private int workloadScore() {
        double currentWorkloadScore = 0;
        for (UploadJobInfo uploadJobInfo : this.state.blocks) {
            if (uploadJobInfo.fsize < 1048576L) {
                currentWorkloadScore += 0.2;
            } else if (uploadJobInfo.fsize < 1572864L) {
                currentWorkloadScore += 0.3;
            } else if (uploadJobInfo.fsize < 2097152L) {
                currentWorkloadScore += 0.4;
            } else if (uploadJobInfo.fsize < 2621440L) {
                currentWorkloadScore += 0.5;
            } else {
                currentWorkloadScore += 1;
            }
        }
        currentWorkloadScore += 0.9;
        return (int) currentWorkloadScore;
    }

    /**
     * Keeps an existing BlockFile. If the file cannot be opened, the trace is printed and uploader
     * stays null; the caller still submits the job.
     */
    private void openBlockFile(UploadJobInfo job) {
        if (job.uploader == null) {
            try {
                job.uploader = new BlockFile(job.localFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void startById(long id) {
        refresh();
        UploadJobInfo uploadJobInfo = findJob(id);
        if (uploadJobInfo != null) {
            if (uploadJobInfo.status == 1010 || uploadJobInfo.status == 1000 || uploadJobInfo.status == 1100) {
                this.jobTable.updateStatusStage(id, 0, -1, context.dbHelper.getWritableDb());
                uploadJobInfo.status = 0;
            }
        } else {
            uploadJobInfo = this.jobTable.queryById(id, context.dbHelper.getWritableDb());
            if (uploadJobInfo != null && uploadJobInfo.status != 10000) {
                this.jobTable.updateStatusStage(id, 0, -1, context.dbHelper.getWritableDb());
            }
        }
        if (uploadJobInfo != null) {
            this.state.applyDelta(id, uploadJobInfo.fsize, Math.min(uploadJobInfo.progress * 524288, uploadJobInfo.fsize), true, uploadJobInfo.retryCount);
        }
        notifyListeners(137625608, new Object[0]);
    }

    @Override
    protected void cancelById(long id) {
        UploadJobInfo job = findJob(id);
        if (job != null) {
            this.state.blocks.remove(job);
            this.state.seenKeys.remove(job);
        }
        if (job == null) {
            job = this.jobTable.queryById(id, context.dbHelper.getWritableDb());
        }
        if (job != null) {
            if (job.status != 10000) {
                this.jobTable.updateStatusStage(id, 1000, -1, context.dbHelper.getWritableDb());
                if (job != null) {
                    job.status = 1000;
                }
                this.state.applyDelta(id, job.fsize, Math.min(job.progress * 524288, job.fsize), false, job.retryCount);
            }
            notifyListeners(137625608, new Object[0]);
            refresh();
            ArrayList<UploadJobInfo> list = new ArrayList<>();
            list.add(job);
            notifyListeners(137625630, new Object[]{list});

        }
    }


    @Override
    protected void pauseById(long id) {
        SQLiteDatabase db = context.dbHelper.getWritableDb();

        UploadJobInfo job = findJob(id);
        if (job != null) {
            state.blocks.remove(job);
            if (job.uploader != null) {
                job.uploader.close();
            }
        } else {
            job = jobTable.queryById(id, db);
        }

        if (job != null) {
            if (job.status == 1 || job.status == 0) {
                state.applyDelta(id, job.fsize, Math.min(job.progress * 524288, job.fsize), false, job.retryCount);
            }
            job.status = 1100;

            // Both deletes share one transaction, so the job row is never left without its block
            // rows, or the reverse.
            db.beginTransaction();
            try {
                blockTable.deleteByJob(id, db);
                jobTable.deleteById(id, db);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            notifyListeners(137625608, new Object[0]);
            refresh();

            ArrayList<UploadJobInfo> removed = new ArrayList<UploadJobInfo>();
            removed.add(job);
            notifyListeners(137625631, new Object[]{removed});
        }
    }

    @Override
    protected void handleString(String filePath) {
        //没有实现。
    }

    @Override
    protected void resumeAll() {
        ArrayList<UploadJobInfo> canceled = queryAllJobs();

        SQLiteDatabase db = context.dbHelper.getWritableDb();
        for (UploadJobInfo job : state.blocks) {
            job.status = 1010;
            if (job.uploader != null) {
                job.uploader.close();
            }
        }
        state.blocks.clear();
        state.seenKeys.clear();
        jobTable.countUnfinished(db);
        notifyListeners(137625608, new Object[0]);

        refresh();
        notifyListeners(137625631, new Object[]{canceled});

    }

    /**
     * Linear search of the in-memory queue only; returns null when the id is not loaded.
     */
    private UploadJobInfo findJob(long id) {
        UploadJobInfo targetJob = null;
        Iterator<UploadJobInfo> i = state.blocks.iterator();
        while (i.hasNext()) {
            UploadJobInfo job = i.next();
            if (job.id == id) {
                targetJob = job;
                break;
            }
        }
        return targetJob;
    }


    @Override
    protected void stopAll() {
        ArrayList<UploadJobInfo> removedJobs = queryAllJobs();
        SQLiteDatabase db = context.dbHelper.getWritableDb();

        for (UploadJobInfo job : state.blocks) {
            job.status = 1010;
            if (job.uploader != null) {
                job.uploader.close();
            }
        }

        state.blocks.clear();
        state.seenKeys.clear();

        jobTable.deleteFinished(db);
        notifyListeners(137625608, new Object[0]);

        refresh();

        notifyListeners(137625631, new Object[]{removedJobs});
    }

    @Override
    protected void pauseAll() {
        ArrayList<UploadJobInfo> removedJobs = queryAllJobs();
        SQLiteDatabase db = context.dbHelper.getWritableDb();

        for (UploadJobInfo job : state.blocks) {
            job.status = 1010;
            if (job.uploader != null) {
                job.uploader.close();
            }
        }

        state.blocks.clear();
        state.seenKeys.clear();

        jobTable.countAll(db);
        notifyListeners(137625608, new Object[0]);

        refresh();

        notifyListeners(137625631, new Object[]{removedJobs});

    }

    @Override
    protected void handleIntFlag(int flag) {
        ArrayList<UploadJobInfo> removedJobs = queryJobs();
        Iterator<UploadJobInfo> it = state.blocks.iterator();
        while (it.hasNext()) {
            UploadJobInfo j = it.next();
            j.status = flag;
        }

        clearActive();
        jobTable.deleteBySubtype(context.dbHelper.getWritableDb(), flag, new int[]{0, 1});

        // Error results already queued for the jobs just dropped would otherwise reach onJobError,
        // which rewrites their table rows and may re-add a job to the queue.
        removeMessages(5002);
        removeMessages(5006);
        removeMessages(5011);
        removeMessages(5013);
        removeMessages(5016);
        removeMessages(5021);
        removeMessages(5023);

        notifyListeners(137625608, new Object[0]);
        refresh();

        for (UploadJobInfo j : removedJobs) {
            j.status = flag;
        }
        notifyListeners(137625630, new Object[]{removedJobs});
    }

    /**
     * Closes every open BlockFile, then empties seenKeys and blocks; the tables are left
     * unchanged.
     */
    private void clearActive() {
        Iterator<UploadJobInfo> it = state.blocks.iterator();
        while (it.hasNext()) {
            UploadJobInfo j = it.next();
            if (j.uploader != null) {
                j.uploader.close();
            }
        }
        state.seenKeys.clear();
        state.blocks.clear();
    }

    @Override
    protected void handleIntList(int... checks) {
        refresh();
        jobTable.deleteBySubtype(context.dbHelper.getWritableDb(), 0, checks);
        state.loadIncremental(context.dbHelper.getWritableDb(), jobTable);
        notifyListeners(137625608, new Object[0]);
    }


    @Override
    protected void handleCodeAndIds(int what, int... params) {
        //没有实现
    }

    /**
     * Collects the _id of each row from queryAll and hands them to DeleteIdsTask on the session
     * executor, then deletes failed and canceled rows.
     */
    @Override
    protected void clearAll() {
        SQLiteDatabase db = context.dbHelper.getWritableDb();
        Cursor cursor = null;
        ArrayList<Long> ids = new ArrayList<>();
        cursor = jobTable.queryAll(context.dbHelper.getWritableDb());
        try {
            db.beginTransaction();
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(cursor.getColumnIndex("_id")));
            }
            deleteIdsAsync(ids);
            jobTable.deleteFailedAndCanceled(context.dbHelper.getWritableDb());
            db.setTransactionSuccessful();
        } finally {
            if (db != null) {
                db.endTransaction();
            }
            MiscUtils.closeQuietly(cursor);
        }
        notifyListeners(137625608, new Object[0]);
    }

    private void deleteIdsAsync(ArrayList<Long> ids) {
        DeleteIdsTask deleteTask = new DeleteIdsTask(this, ids);
        session.execute(deleteTask);
        return;
    }


    @Override
    protected void handleNetworkMode(int flag) {

    }

    /**
     * Returns 0 once onFinish has cleared state.
     */
    public long getJobCount() {
        if (state != null && state.blocks != null) {
            return state.blocks.size();
        } else {
            return 0;
        }
    }

    @Override
    public void stopWorker() {
        super.stopWorker();
        threadPools.cancel(this.name);

        try {
            handleIntFlag(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        quit();
    }

    @Override
    public void onFinish() {
        super.onFinish();

        networkPolicy = null;
        state.blocks = null;
        state.seenKeys = null;
        state = null;
        jobTable = null;
        blockTable = null;
    }

    @Override
    protected void applyNetworkPolicy(NetworkPolicy np) {
        super.applyNetworkPolicy(np);

        for (UploadJobInfo j : this.state.blocks) {
            j.channel = 0;
        }
    }


    /**
     * Step 1 result. Freeing the priority-3 slot lets the next special job hash. Without an error,
     * the file info with stage 2010 and the block rows are written in one transaction, and
     * retryCount moves to 2010 so the next pass submits the file-info job.
     */
    private void onLocalHashed(UploadJobInfo job) {
        AppLog.debug("uploaderd", "\n## Step 1: Local hash calculated for job:" + job);
        this.state.seenKeys.remove(job);
        if (job.priority == 3) {
            this.specialJobs.remove(job);
        }

        this.refresh();

        if (!job.isError()) {
            if (CoreEnv.isInitialized()) {
                for (UploadBlock b : job.blocks) {
                    AppLog.debug("uploaderd", b.toString());
                }
            }

            SQLiteDatabase db = context.dbHelper.getWritableDb();
            db.beginTransaction();
            try {
                this.jobTable.updateFileInfo(job.id, 2010, 0, job.totalBlock, job.localFile, job.fsize, job.fileHash, job.createTime, job.ownerUid, db);
                this.blockTable.insertBlocks(job.blocks, job.id, db);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            job.retryCount = 2010;
            // Pending bytes use realFsize. When it differs from fsize, adjustBytes receives both
            // sizes so the totals can be corrected.
            state.addPendingBytes(job.realFsize);
            if (job.realFsize != job.fsize) {
                state.adjustBytes(job.realFsize, job.fsize);
            }
            AppLog.logToFile("uploaderf", "upload step 1: (upload.hash) local=" + job.fileHash + ", size=" + job.fsize);
        }
    }

    /**
     * Step 2 result, skipped once the worker is cancelled. A blockCount of 1 takes the
     * existing-file path: the whole size counts as completed and skipped, and the job finishes at
     * once through onFileAdded. Otherwise a job without an error stores the upload info at stage
     * 2020.
     */
    private void onAddressReceived(UploadJobInfo job) {
        AppLog.debug("uploaderd", "\n## Step 2: Upload address got from server:" + job);
        this.state.seenKeys.remove(job);
        this.refresh();

        if (!isCancelled()) {
            SQLiteDatabase db = context.dbHelper.getWritableDb();
            //好像已经上传成功
            if (job.blockCount == 1) {
                this.state.addCompletedBytes(job.fsize);
                this.state.sessionSkipped++;
                MiscUtils.sleep(100);
                AppLog.logToFile("uploaderf", "upload step 2: (upload.getAddr) local=" + job.fileHash + ", autocommit=1");
                onFileAdded(job, job.node);
            } else if (!job.isError()) {
                this.jobTable.updateUploadInfo(job, 2020, db);
                job.retryCount = 2020;
                AppLog.logToFile("uploaderf", "upload step 2: (upload.getAddr) local=" + job.fileHash + ", autocommit=0, urls=" + job.serverHost);
            }
        }
    }

    /**
     * Step 3 result. Blocks with foundFlag 1 become status 2 and the rest 0, so only the status-0
     * blocks are uploaded later. Stage 2030 and the found count are stored, and the display
     * progress is set from the found share.
     */
    private void onBlocksChecked(UploadJobInfo job) {
        AppLog.debug("uploaderd", "\n## Step 3: Upload block info got from server:" + job);
        this.state.seenKeys.remove(job);
        if (job.isError()) {
            this.refresh();
        } else {
            SQLiteDatabase db = context.dbHelper.getWritableDb();
            db.beginTransaction();
            int blocksSeen = 0;
            try {
                for (UploadBlock block : job.blocks) {
                    int status = 0;
                    if (block.foundFlag == 1) {
                        status = 2;
                    }
                    this.blockTable.updateBlockStatus(block.id, status, block.foundFlag, block.serverToken, block.serverPath, db);
                    block.status = status;
                    AppLog.debug("uploaderd", "Block found on server: " + block.toString());
                    if (block.foundFlag == 1) {
                        blocksSeen++;
                    }
                }

                this.jobTable.updateTid(job.id, 2030, blocksSeen, job.mediaTag, db);
                int[] weights = progressWeights(job.totalBlock);
                // Found share scaled by weights[1]. For example, 10 of 40 blocks found uses
                // weights {0, 98, 2} and gives 0 + 0.25*98 = 24.5, stored as 24. With zero blocks,
                // 0f/0f is NaN, which casts to 0.
                float progress = weights[0] + ((float) blocksSeen / (float) job.totalBlock) * weights[1];
                this.jobTable.updateStageById(job.id, -1, (int) progress, db);
                job.displayProgress = (int) progress;
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            AppLog.logToFile("uploaderf",
                    "upload step 3: (upload.request) local=" + job.fileHash + ", total=" + job.totalBlock + ", progress" + "=" + job.progress);
            // When every block is already on the server, uploading is skipped and the job moves to
            // the commit stage; otherwise progress starts at the found count.
            if (blocksSeen == job.totalBlock) {
                this.state.sessionSkipped++;
                this.onAllBlocksUploaded(job);
            } else {
                job.retryCount = 2030;
                job.progress = blocksSeen;
            }
            notifyListeners(137625605, new Object[0]);
            this.refresh();
        }
    }

    /**
     * Moves the job to stage 2040 in memory, counts its whole size as completed, and closes the
     * block file, which is no longer needed.
     */
    private void onAllBlocksUploaded(UploadJobInfo job) {
        SQLiteDatabase db = context.dbHelper.getWritableDb();
        if (job != null) {
            job.retryCount = 2040;
            this.state.addCompletedBytes(job.fsize);

            if (job.uploader != null) {
                job.uploader.close();
                job.uploader = null;
            }

            AppLog.debug("uploaderd", "\n## Step 4: has finished uploading all blocks to server.");
            int[] weights = progressWeights(job.totalBlock);
            float progress = weights[0] + ((float) job.progress / (float) job.totalBlock) * weights[1];
            this.jobTable.updateStageById(job.id, -1, (int) progress, db);
            job.displayProgress = (int) progress;
            AppLog.logToFile("uploaderf", "upload step 4: (upload.block) local=" + job.fileHash + ", total=" + job.totalBlock + ", progress=" + job.progress);
        }
    }


    /**
     * Step 4 result for one block. The block is marked 2 and the progress count rises by one in
     * one transaction. The last block also writes stage 2040, and the next pass then submits the
     * commit job.
     */
    private void onBlockUploaded(UploadJobInfo job, UploadBlock uploadBlock) {
        AppLog.startThreadTimer("resultStep4");
        AppLog.debug("uploaderd", "\n## Step 4: Uploaded block to server: " + uploadBlock);
        this.state.seenKeys.remove(uploadBlock);
        this.refresh();
        if (!job.isError()) {
            SQLiteDatabase db = context.dbHelper.getWritableDb();
            db.beginTransaction();
            try {
                this.blockTable.updateBlockStatus(uploadBlock.id, 2, -1, null, null, db);
                int progress = job.progress + 1;
                if (progress == job.totalBlock) {
                    this.jobTable.updateTaskFields(job.id, -1, 2040, progress, -1, -1, -1, null, null, context.dbHelper.getWritableDb());
                } else {
                    this.jobTable.updateTaskFields(job.id, -1, -1, progress, -1, -1, -1, null, null, db);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            job.progress++;
            // Each block's bytes are added as completed here. For example, with 10 blocks, 4 done
            // gives a display progress of 0 + 0.4*95 = 38.
            uploadBlock.doneSize = 0;
            uploadBlock.status = 2;
            if (job.progress == job.totalBlock) {
                job.retryCount = 2040;
                if (job.uploader != null) {
                    job.uploader.close();
                    job.uploader = null;
                }
                AppLog.debug("uploaderd", "\n## Step 4: has finished uploading all blocks to server.");
            }
            int[] weights = progressWeights(job.totalBlock);
            float progress2 = weights[0] + ((float) job.progress / (float) job.totalBlock) * weights[1];
            this.jobTable.updateStageById(job.id, -1, (int) progress2, db);
            job.displayProgress = (int) progress2;
            this.state.addCompletedBytes(uploadBlock.blockSize);
            notifyListeners(137625605, new Object[0]);
            long cost = AppLog.stopThreadTimer("resultStep4");
            AppLog.debug("test", "step4 cost : " + cost);
            // Logs only near the start, middle and end. With 20 blocks it logs after blocks 1 to
            // 3, 9 to 11 (strictly between 8 and 12) and 18 to 20.
            if (job.progress <= 3 || (job.progress > (job.totalBlock / 2 - 2) && job.progress < (job.totalBlock / 2 + 2)) || job.progress > job.totalBlock - 3) {
                AppLog.logToFile("uploaderf",
                        "upload step 4: (upload.block) local=" + job.fileHash + ", total=" + job.totalBlock + ", progress=" + job.progress + ", cost=" + cost + ", ip=" + ipRank.selectIp(job.serverHost, 0).toString());
            }
        }
    }


    /**
     * Step 5 result. Stores the upload key at stage 2050 so the next pass submits the node job;
     * message 5022 also arrives here.
     */
    private void onCommitted(UploadJobInfo job) {
        AppLog.debug("uploaderd", "\n## Step 5: Committed to server:" + job);
        this.state.seenKeys.remove(job);
        this.jobTable.updateCommitToken(job.id, 2050, job.uploadKey, context.dbHelper.getWritableDb());
        job.retryCount = 2050;
        AppLog.logToFile("uploaderf", "upload step 5: (upload.commit) local=" + job.fileHash);
        this.refresh();
    }

    /**
     * Step 6, the final step. Status 10000, stage 2060, the nid and progress 100 are written and
     * the block rows deleted, all in one transaction. The job then leaves the queue, is recorded
     * in the upload cache and in the per-priority counts, and listeners are notified.
     */
    private void onFileAdded(UploadJobInfo job, Node node) {
        AppLog.debug("uploaderd", "\n## Step 6: File added - upload finished:" + job);
        this.state.seenKeys.remove(job);
        this.refresh();
        SQLiteDatabase db = context.dbHelper.getWritableDb();
        db.beginTransaction();
        try {
            // The nid comes from the returned node when there is one, otherwise from the job
            // itself; this covers the onAddressReceived path, which passes job.node.
            String nid = (node == null) ? job.nid : node.nid;
            this.jobTable.updateTaskFields(job.id, 10000, 2060, -1, -1, System.currentTimeMillis(), -1, null, nid, db);
            this.jobTable.updateStageById(job.id, -1, 100, db);
            this.blockTable.deleteByJob(job.id, db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        job.retryCount = 2060;
        job.status = 10000;

        // completedCounts表保存完成的上传任务数量。
        completedCounts.put(job.priority, (completedCounts.indexOfKey(job.priority) >= 0 ? (completedCounts.get(job.priority) + 1) : 1));
        File f = new File(job.localFile);
        //mediaType大于0时，上传成功后只删除上传用的压缩副本，不删除原文件(mediaSource)
        if (f.exists() && job.mediaType > 0 && !job.localFile.equals(job.mediaSource)) {
            f.delete();
        }
        this.state.blocks.remove(job);
        job.displayProgress = 100;
        job.node = node;

        // The node check runs only for jobs with an empty gid and only when a callback was
        // supplied.
        if (TextUtils.isEmpty(job.gid) && nodeCallback != null) {
            nodeCallback.checkNode(job.node);
        }

        UploadCacheDao.insertCache(db, job.priority, (job.node == null) ? job.nid : job.node.nid, job.mediaSource, job.realFsize, job.realFhash, job.mediaType, job.fsize, job.fileHash);
        state.sessionTransferred++;
        state.runningJobCount--;
        notifyListeners(137625605, new Object[0]);
        notifyListeners(137625606, new Object[]{job});

        AppLog.logToFile("uploaderf", "speed_test upload step 6: (upload.finish) local=" + job.fileHash + " upload this job is " + job.fpath + " upload this job file size is " + job.fsize + " use time is " + AppLog.stopTimer(job.fpath));

    }


    /**
     * Returns three weights, of which callers use only the first two. Under 20 blocks the block
     * phase is scaled to 95, otherwise to 98, so the display never shows 100 before onFileAdded
     * writes it; 10 of 10 blocks gives 95.
     */
    private int[] progressWeights(int totalBlock) {
        if (totalBlock < 20) {
            return new int[]{0, 95, 5};
        } else {
            return new int[]{0, 98, 2};
        }
    }

    /**
     * Removes the job, and any block, from the queues, then classifies the failure unless
     * handleLocalError already failed the whole queue, the job is already in error, or the worker
     * is cancelled. isFailReached true means a block is being retried, and in that case nothing is
     * persisted.
     */
    private void onJobError(UploadJobInfo job, UploadBlock uploadBlock, Throwable th) {
        boolean isFailReached = false;
        this.refresh();
        this.state.seenKeys.remove(job);
        this.state.blocks.remove(job);
        if (job.priority == 3) {
            this.specialJobs.remove(job);
        }
        if (uploadBlock != null) {
            this.state.seenKeys.remove(uploadBlock);
        }

        if (!this.handleLocalError(job, th)
                && !job.isError()
                && !this.isCancelled()) {
            AppLog.debug("uploaderd", "Job failed - " + job.toString());
            if (th != null) {
                th.printStackTrace();
            }
            // Error code 9999 stops the whole queue; the job itself is marked 1010.
            if (ErrorUtils.getErrorCode(th) == 9999) {
                AppLog.error("uploaderd", "9999错误， 停止所有任务。" + job.toString(), th);
                job.status = 1010;
                this.reportError(th, job);
                this.stopAll();// 停止全部的上传任务
            } else if (job.retryCount != 2030 && (ErrorUtils.isNetworkError(th))) {
                AppLog.logToFile("uploaderf", "upload task: (error) " + job.toString(), th);

                job.status = 1010;
                this.reportError(th, job);
                this.stopAll();
            } else {

                // A missing file sets extraType 120, which keeps the server error copy below from
                // overwriting it, because that copy needs extraType 0.
                if (th instanceof LocalIOException &&
                        ((LocalIOException) th).errorCode == 120) {
                    AppLog.debug("uploaderd", "Failed because file does not exist");
                    job.status = 4444;
                    job.extraType = 120;
                    job.extraValue = null;
                } else if (job.retryCount == 0) {
                    AppLog.debug("uploaderd", "Failed on stage 0. Will mark job status as error");
                    job.status = 4444;
                } else if (job.retryCount == 2010 || job.retryCount == 2020) {
                    AppLog.debug("uploaderd", "Failed on stage 1,2. Will mark job status as error. Stage: " + job.retryCount);
                    job.status = 4444;
                    job.retryCount = 2010;
                } else if (job.retryCount == 2030) {
                    // Post-increment compares the old count. With a maximum of 3, the first three
                    // failures retry and the fourth, with channel already at 3, gives up. The job
                    // then gets 1010 for a network error and 4444 otherwise.
                    if (job.channel++ >= networkPolicy.getMaxBlockFailures()) {
                        AppLog.debug("uploaderd", "Failed on uploading block for " + job.channel + " times, will mark job as error: " + job.toString());
                        job.status = (ErrorUtils.isNetworkError(th)) ? 1010 : 4444;
                        job.retryCount = 2010;
                    } else {
                        // A retry happens only while the file still exists at its recorded length.
                        // The job goes back onto the queue at stage 2030, and its failed block,
                        // already out of seenKeys, can be submitted again.
                        File originalFile = new File(job.localFile);
                        if (originalFile.exists()) {
                            if (originalFile.length() == job.fsize) {
                                AppLog.debug("uploaderd", "Failed on uploading block, but not giving up yet, keep trying");
                                this.state.blocks.add(job);
                                isFailReached = true;
                            } else {
                                isFailReached = false;
                                job.status = 4444;
                                job.retryCount = 0;
                            }
                        } else {
                            isFailReached = false;
                            job.status = 4444;
                            job.retryCount = 0;
                        }
                    }
                } else if (job.retryCount == 2040 || job.retryCount == 2050) {
                    AppLog.debug("uploaderd", "Failed on stage 4,5. Will mark job status as error. Stage: " + job.retryCount);
                    job.status = 4444;
                    job.retryCount = 2010;
                }


                //extra_type ==0的判断为了保留本地错误；
                if (!isFailReached && job.extraType == 0 && th != null && th instanceof ManagedRuntimeException) {
                    // Copies the server's error code and message onto the job when the exception
                    // carries a response.
                    ManagedRuntimeException ex = (ManagedRuntimeException) th;
                    if (ex.errorResponse != null) {
                        job.extraType = ex.errorResponse.errorCode;
                        job.extraValue = ex.errorResponse.errorMessage;
                    }
                }

                SQLiteDatabase db = context.dbHelper.getWritableDb();


                // The job is given up. It is logged, counted, persisted and reported.
                if (!isFailReached) {
                    AppLog.logToFile("uploaderf", "上传任务失败, " + job.localFile + ", " + job.fpath, th);
                    if (th instanceof ManagedRuntimeException && (((ManagedRuntimeException) th).errorResponse != null)) {

                        ManagedRuntimeException ex = (ManagedRuntimeException) th;
                        // Server code 9043 fails every pending job through failWithCode when the
                        // file is under 5 MiB (5242880 bytes) or the job has priority 3. Only
                        // exceptions without a server response raise sessionFailed here.
                        if (ex.errorResponse.errorCode == 9043) {
                            if (job.fsize < 5242880L || job.priority == 3) {
                                AppLog.logToFile("uploaderf", "上传任务失败, 取消所有任务");
                                failWithCode(ex.errorResponse.errorCode, ex.errorResponse.errorMessage);
                            }
                        }
                    } else {
                        this.state.sessionFailed++;
                    }

                    File originalFile = new File(job.localFile);
                    //文件不存在或大小变化时，从头开始上传
                    if (!originalFile.exists() || originalFile.length() != job.fsize) {
                        job.retryCount = 0;
                    }

                    // A stage-0 restart clears the block rows and zeroes the stored stage and
                    // progress, so hashing starts over.
                    if (job.retryCount == 0) {
                        this.blockTable.deleteByJob(job.id, db);
                        this.jobTable.updateStageById(job.id, 0, 0, db);
                    }

                    if (job.uploader != null) {
                        job.uploader.close();
                    }

                    // Persists the final status, stage and error extras, then reports the error to
                    // listeners.
                    this.jobTable.updateStateById(job.id, job.status, job.retryCount, job.extraType, job.extraValue, db);
                    this.reportError(th, job);
                }
            }
        }
    }

    /**
     * A LocalIOException with any code other than 120 fails the whole queue and returns true. Code
     * 120 and other throwables return false, leaving per-job handling to onJobError.
     */
    private boolean handleLocalError(UploadJobInfo job, Throwable th) {
        if (th instanceof LocalIOException) {
            if (((LocalIOException) th).errorCode == 120) {
                return false;
            }
            AppLog.logToFile("uploaderf", "upload task: (error) ", th);
            LocalIOException ex = (LocalIOException) th;
            return this.failWithCode(ex.errorCode, ex.errorMessage);
        }
        return false;
    }

    /**
     * Sets status 4444 with this code and message through deleteWithFilter on rows in statuses 1
     * and 0. The affected count is added to sessionFailed, loaded jobs are marked 4444, and the
     * queues are cleared. The method always returns true.
     */
    private boolean failWithCode(int errorCode, String errMsg) {
        SQLiteDatabase db = context.dbHelper.getWritableDb();
        int deleted = jobTable.deleteWithFilter(db, 4444, errorCode, errMsg, new int[]{1, 0});

        this.state.sessionFailed += deleted;
        this.setJobsStatus(4444, true);

        clearActive();

        notifyListeners(131072001, new Object[0]);

        refresh();

        return true;
    }

    /**
     * Sets status on every loaded job and, when closeFile is true, closes each open file; the
     * queue is left in place.
     */
    private void setJobsStatus(int status, boolean closeFile) {
        for (UploadJobInfo uploadJobInfo : this.state.blocks) {
            uploadJobInfo.status = status;
            if (closeFile && uploadJobInfo.uploader != null) {
                uploadJobInfo.uploader.close();
            }
        }
    }

    /**
     * Non-managed throwables are wrapped so both notifications carry a ManagedRuntimeException
     * tagged with the job's nid. The first notification is tagged "uploader"; the second pairs the
     * exception with the job.
     */
    private void reportError(Throwable th, UploadJobInfo job) {
        ManagedRuntimeException me;
        if (th instanceof ManagedRuntimeException) {
            me = (ManagedRuntimeException) th;
            me.nid = job.nid;
            this.notifyListeners(65994753, new Object[]{me, "uploader"});
        } else {
            me = new ManagedRuntimeException(th);
            me.nid = job.nid;
            this.notifyListeners(65994753, new Object[]{me, "uploader"});
        }
        this.notifyListeners(137625607, new Object[]{me, job});
    }


    /**
     * New jobs whose fpath matches a row from queryActiveList are not inserted; each matching row
     * is restarted through startById instead. If two rows share an fpath, the later one in the map
     * wins. Only the remaining jobs are inserted and given a starting delta of 0 bytes done.
     */
    private void insertJobs(ArrayList<UploadJobInfo> newJobs, Handler handler) {
        int insertCount = 0;
        ArrayList<UploadJobInfo> existJobs = new ArrayList();
        ArrayList<UploadJobInfo> jobs = new ArrayList<UploadJobInfo>();
        SQLiteDatabase db = context.dbHelper.getWritableDb();
        ArrayList<UploadJobInfo> uploadingJobs = jobTable.queryActiveList(db, 1000, new int[]{2, 3});
        HashMap<String, UploadJobInfo> map = new HashMap<>();
        for (UploadJobInfo j : uploadingJobs) {
            map.put(j.fpath, j);
        }
        for (UploadJobInfo j : newJobs) {
            if (map.containsKey(j.fpath)) {
                //将需要重复处理的列表插入
                existJobs.add(map.get(j.fpath));
            } else {
                jobs.add(j);
            }
        }
        //有重复上传任务，重新开始
        for (UploadJobInfo j : existJobs) {
            startById(map.get(j.fpath).id);
        }


        if (jobs.size() != 0) {
            this.refresh();

            AppLog.startThreadTimer("uploader-insert");

            insertCount = jobTable.insertTasks(jobs, context.dbHelper.getWritableDb(), null);
            AppLog.debug("uploaderd", "Inserted " + jobs.size() + " took " + AppLog.stopThreadTimer("uploader-insert"));
            if (handler != null) {
                // The reply payload differs by case: the inserted list when something was
                // inserted, otherwise the empty list wrapped by MiscUtils.asArray.
                handler.obtainMessage(137625603, jobs).sendToTarget();
            }
            for (UploadJobInfo j : jobs) {
                state.applyDelta(j.id, j.fsize, 0, true, j.retryCount);
            }


            notifyListeners(137625603, new Object[]{jobs});
            notifyListeners(137625608, new Object[0]);

            AppLog.debug("uploaderd", "Inserted " + insertCount + " upload job into database");
        } else if (handler != null) {
            handler.obtainMessage(137625603, MiscUtils.asArray(new ArrayList[]{jobs})).sendToTarget();
        }
    }


    /**
     * Only the table changes; loaded jobs are not touched.
     */
    private void deleteTypes(int... priority) {
        SQLiteDatabase db = context.dbHelper.getWritableDb();
        jobTable.resetToWaiting(db, priority);
        this.refresh();
    }

    /**
     * Every loaded job, of any priority, is marked 1100 and dropped from memory, but only rows of
     * the listed priorities are changed in the table. Rows of other priorities that are still
     * pending are loaded again by loadJobs on the next pass.
     */
    private void removeTypes(int... priority) {
        Iterator<UploadJobInfo> it = state.blocks.iterator();
        while (it.hasNext()) {
            it.next().status = 1100;
        }
        clearActive();

        SQLiteDatabase db = context.dbHelper.getWritableDb();
        jobTable.markInterrupted(db, priority);

        this.refresh();
    }

    /**
     * Loaded jobs of the listed priorities are marked 1000, their files closed and removed from
     * the queue; the unfinished rows of those types are then deleted.
     */
    private void cancelTypes(int... types) {
        Set<Integer> priorities = MiscUtils.toIntSet(types);
        ArrayList<UploadJobInfo> jsToRemove = new ArrayList<>();
        ArrayList<Long> idsToDelete = new ArrayList<>();

        for (UploadJobInfo job : this.state.blocks) {
            if (priorities.contains(job.priority)) {
                job.status = 1000;
                if (job.uploader != null) {
                    job.uploader.close();
                }
                jsToRemove.add(job);
                idsToDelete.add(job.id);
            }
        }

        this.state.blocks.removeAll(jsToRemove);
        this.jobTable.deleteUnfinished(context.dbHelper.getWritableDb(), types);

        notifyListeners(137625608, new Object[0]);

        notifyListeners(137625631, new Object[]{jsToRemove});
    }

    /**
     * Matching loaded jobs are marked 1100 and dropped, the rows are deleted by id, and listeners
     * get the loaded jobs that matched.
     */
    private void removeIds(ArrayList<Long> ids) {
        ArrayList<UploadJobInfo> removedJobs = new ArrayList<UploadJobInfo>();

        Iterator<UploadJobInfo> it = state.blocks.iterator();
        while (it.hasNext()) {
            UploadJobInfo j = it.next();
            if (ids.contains(j.id)) {
                j.status = 1100;
                removedJobs.add(j);
            }
        }

        state.blocks.removeAll(removedJobs);
        jobTable.deleteByIds(context.dbHelper.getWritableDb(), ids);

        notifyListeners(137625608, new Object[0]);

        notifyListeners(137625631, new Object[]{removedJobs});
    }

    /**
     * Sends listeners the result of queryLatestFinished for these priorities.
     */
    private void queryTypeCounts(int... priorities) {
        UploadJobInfo removedJobs = jobTable.queryLatestFinished(context.dbHelper.getWritableDb(), priorities);
        notifyListeners(137625621, new Object[]{removedJobs});
    }

    /**
     * Refreshes only when rows are pending; the count is sent either way.
     */
    private void countTypes(int... priority) {
        int count = jobTable.countPendingBySubtype(context.dbHelper.getWritableDb(), priority);
        if (count > 0) {
            this.refresh();
        }
        notifyListeners(137625622, new Object[]{count});
    }

    @Override
    protected void flushAll() {
        SQLiteDatabase db = context.dbHelper.getWritableDb();
        this.jobTable.countActive(db);
        this.refresh();
        notifyListeners(131072001, new Object[0]);
    }

    /**
     * Reflects the last transition seen by loadJobs, not whether a pool job is running right now.
     */
    public boolean isUploading() {
        return this.state.running;
    }

    /**
     * Reads the rows from queryActiveColumns. Exceptions are swallowed, so a failure returns
     * whatever was read so far, possibly an empty list.
     */
    private ArrayList<UploadJobInfo> queryAllJobs() {
        ArrayList<UploadJobInfo> list = new ArrayList<>();
        SQLiteDatabase db = context.dbHelper.getWritableDb();
        Cursor cursor = null;
        try {
            cursor = jobTable.queryActiveColumns(db);
            while (cursor.moveToNext()) {
                UploadJobInfo job = jobTable.readTask(cursor);
                list.add(job);
            }
        } catch (Exception e) {
        } finally {
            MiscUtils.closeQuietly(cursor);
        }
        return list;
    }

    /**
     * Reads the same rows as loadJobs, from queryDefaultColumns, and swallows exceptions in the
     * same way.
     */
    private ArrayList<UploadJobInfo> queryJobs() {
        ArrayList<UploadJobInfo> list = new ArrayList<>();
        SQLiteDatabase db = context.dbHelper.getWritableDb();
        Cursor cursor = null;
        try {
            cursor = jobTable.queryDefaultColumns(db);
            while (cursor.moveToNext()) {
                UploadJobInfo job = jobTable.readTask(cursor);
                list.add(job);
            }
        } catch (Exception e) {
        } finally {
            MiscUtils.closeQuietly(cursor);
        }
        return list;
    }
}
