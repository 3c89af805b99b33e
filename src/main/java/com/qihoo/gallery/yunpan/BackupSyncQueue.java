/*
 * Runs post-upload work one message at a time on a single background HandlerThread. A finished
 * TransferJob (code 1) has its file path looked up and the file backed up locally, and then
 * listeners get the nid and path. A list of nids (code 3) is sent to CloudPhotoManager to fetch
 * their photo nodes. Fetched nodes (code 2) come back through NodeFetchCallback and go out to the
 * manager's listeners. All three share one looper, so they run in arrival order and never overlap.
 */
package com.qihoo.gallery.yunpan;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.qihoo.flexcloud.module.photo.PhotoNode;
import com.qihoo.flexcloud.module.transfer.TransferJob;
import com.qihoo.gallery.R;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.Logger;
import com.qihoo.utils.ToastUtils;

import java.util.ArrayList;

/**
 * 用于管理待同步的TransferJob对象
 */
public class BackupSyncQueue {

    /**
     * Also used as the name of the worker thread.
     */
    public static final String TAG = BackupSyncQueue.class.getName();
    private static BackupSyncQueue instance = null;

    /**
     * Double-checked creation: the lock is taken only while the instance is still null.
     */
    public static BackupSyncQueue getInstance() {
        if (instance == null) {
            synchronized (BackupSyncQueue.class) {
                if (instance == null) {
                    instance = new BackupSyncQueue();
                }
            }
        }
        return instance;
    }

    private SyncHandler handler;

    /**
     * Runs on the worker looper. Codes 1 to 3 match the three enqueue methods, and any other code
     * is ignored.
     */
    private class SyncHandler extends Handler {

        public SyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    handleJobSuccess(msg);
                    break;
                case 2:
                    dispatchNodes(msg);
                    break;
                case 3:
                    handlePathList(msg);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * The thread is started before getLooper, which blocks until the looper exists. Nothing here
     * quits it, so it stays up once created.
     */
    private BackupSyncQueue() {
        HandlerThread handlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new SyncHandler(handlerThread.getLooper());
    }

    /**
     * Can be called from any thread; it only posts the job, and the work happens later in
     * handleJobSuccess.
     */
    public void enqueueJobResult(TransferJob job) {
        Message msg = handler.obtainMessage();
        msg.what = 1;
        msg.obj = job;
        handler.sendMessage(msg);
    }

    /**
     * The list is passed by reference, so the caller must not change it afterwards; BackupCallback
     * always passes a fresh copy.
     */
    public void enqueuePaths(ArrayList<String> list) {
        Message msg = handler.obtainMessage();
        msg.what = 3;
        msg.obj = list;
        handler.sendMessage(msg);
    }

    public void enqueueNodes(ArrayList<PhotoNode> nodes) {
        Message msg = handler.obtainMessage();
        msg.what = 2;
        msg.obj = nodes;
        handler.sendMessage(msg);
    }

    // 在工作线程执行
    private void handleJobSuccess(Message msg) {
        TransferJob job = (TransferJob) msg.obj;
        // A null job or one without a uri is dropped without notice.
        if (job != null && !TextUtils.isEmpty(job.uri)) {
            Uri uri = Uri.parse(job.uri);
            if (uri == null) {
                if (Logger.isDebug()) {
                    ToastUtils.showShort(AppContext.getAppContext(), R.string.backup_query_path_failed);
                }
                return;
            }

            // Turns the content uri into a file path; an empty result only shows a toast when
            // debug logging is on.
            String path = BackupHelper.queryDataPath(uri);
            if (!TextUtils.isEmpty(path)) {
                // Only result 1 leads to a listener call, and only when the job has a nid; other
                // results are just logged.
                int result = BackupHelper.backupPhoto(path);
                Logger.debug("BackupDataManager", "onBackupSuccess result :" + result + " path" + path);
                if (result == 1) {
                    if (!TextUtils.isEmpty(job.nid)) {
                        BackupAndRestoreManager.getInstance().dispatchPathResolved(job.nid, path);
                    }
                }
            } else {
                if (Logger.isDebug()) {
                    ToastUtils.showShort(AppContext.getAppContext(),
                            R.string.backup_query_path_failed);
                }
            }
        }
    }

    private void dispatchNodes(Message msg) {
        ArrayList<PhotoNode> nodes = (ArrayList<PhotoNode>) msg.obj;
        if(nodes != null) {
            BackupAndRestoreManager.getInstance().dispatchPhotoNodes(nodes);
        }
    }

    private void handlePathList(Message msg) {
        ArrayList<String> nidList = (ArrayList<String>) msg.obj;
        // Null or empty lists are dropped without making a request.
        if (nidList != null && nidList.size() > 0) {
            submitPaths(nidList);
        }
    }

    private void submitPaths(ArrayList<String> nids) {
        // Results come back through NodeFetchCallback, which re-enters this queue as a code 2
        // message.
        CloudPhotoManager.getInstance().downloadPhotos(new NodeFetchCallback(this), nids, 9);
    }
}
