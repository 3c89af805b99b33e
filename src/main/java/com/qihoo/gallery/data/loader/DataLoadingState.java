/*
 * Loads the cloud photo list and builds one ServerImageMode per photo, keyed by nid. It then fills
 * in thumbnail and preview URLs in batches of 300 ids, hands the map to a Callback and writes it
 * to the local image table. loadCloudList sends the list request. The list and every URL batch
 * come back as messages on one background HandlerThread, and the batch tasks are posted there too,
 * so the handle methods that change serverImages, photoIds and the batch counters run on that
 * thread. All thumbnail batches finish before the preview phase starts. After the previews, local
 * records are merged, the callback fires, rows are saved and a delete pass starts for records
 * flagged isRemovedFailed.
 */
package com.qihoo.gallery.data.loader;

import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.qihoo.flexcloud.module.photo.PhotoNode;
import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.Model.ServerImageMode;
import com.qihoo.gallery.data.db.ImageDBHelper;
import com.qihoo.gallery.yunpan.CloudPhotoManager;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.Logger;
import com.qihoo.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DataLoadingState {

    public static final String TAG = DataLoadingState.class.getName();

    /**
     * Shared instance, created on the first getInstance call and set back to null by release.
     */
    public static DataLoadingState instance;

    /**
     * Static, so it reflects any load in progress; loadCloudList sets it, and notifyLoaded,
     * notifyFailed and reset clear it.
     */
    private static boolean loading = false;

    /**
     * Listener of the most recent accepted loadCloudList call; reloadCloudData reuses it and reset
     * drops it.
     */
    private Callback callback;

    /**
     * Batches of the current phase (thumbnails or previews) that have come back, and the index of
     * the next slice: batch k covers photoIds positions k*300 up to (k+1)*300.
     */
    private int completedBatches = 0;

    /**
     * Number of 300-id batches in the current phase, ceil(photoIds.size() / 300); 0 means there is
     * nothing to request.
     */
    private int totalBatches = 0;

    /**
     * Index of the next delete batch; DeleteBatchTask reads it and DeleteResultCallback advances
     * it after each batch returns.
     */
    int deleteIndex = 0;

    /**
     * ceil(ids / 300) for the running delete pass; once deleteIndex reaches it, the pass ends.
     */
    int deleteBatchCount = 0;

    /**
     * True while a delete pass runs, so startDeleteRemoved does not start a second one.
     */
    boolean deleting = false;

    /**
     * Cloud photos of the current load keyed by nid; package-visible so PhotoListCallback can pass
     * it to notifyLoaded.
     */
    Map<String, ServerImageMode> serverImages = new HashMap<String, ServerImageMode>();

    /**
     * nids in arrival order; batches are cut from this list by position.
     */
    private ArrayList<String> photoIds = new ArrayList<String>();

    private Map<String, String> urlCache = new HashMap<String, String>();

    /**
     * Background-priority thread whose looper runs MessageHandler and every posted batch task.
     */
    private HandlerThread workerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);

    private MessageHandler handler;

    private DataLoadingState() {
        // Started before getLooper is called, so the handler binds to a running looper.
        workerThread.start();
        handler = new MessageHandler(workerThread.getLooper());
        loading = false;
    }

    public static DataLoadingState getInstance() {
        if (instance == null) instance = new DataLoadingState();
        return instance;
    }

    public static boolean isLoading() {
        return loading;
    }

    public interface Callback<T extends BaseMode> {

        void onLoaded(Map<String, T> map);

        void onFailure();
    }

    public void release() {
        // Message handling on the worker stops, and the next getInstance builds a new instance
        // with its own thread.
        handler.sendEmptyMessage(MessageHandler.MSG_RELEASE);
        instance = null;
    }

    /**
     * Drops what was loaded for the account that logged out, so the next login starts clean.
     */
    public void reset() {
        // Drops queued messages and posted batch tasks, so no step still waiting in the queue runs
        // against the cleared state.
        handler.removeCallbacksAndMessages(null);
        loading = false;
        deleting = false;
        callback = null;
        serverImages.clear();
        photoIds.clear();
        urlCache.clear();
    }

    /**
     * Loads the cloud list again and reports to the callback of the last load.
     */
    public void reloadCloudData() {
        if (callback != null) {
            loadCloudList(callback);
        }
    }

    /**
     * Routes results posted from the cloud callbacks to the handle methods on the worker thread.
     * Once MSG_RELEASE arrives, stopped stays true and later messages are ignored. Runnables sent
     * with post are dispatched by Handler without reaching handleMessage.
     */
    private class MessageHandler extends Handler {

        static final int MSG_RELEASE = 0;

        static final int MSG_RECEIVE_FROM_CLOUD = 1;

        static final int MSG_RECEIVE_THUMBNAIL_URLS = 2;

        static final int MSG_RECEIVE_PREVIEW_URLS = 3;

        private boolean stopped = false;

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (stopped) return;
            switch (msg.what) {
                case MSG_RELEASE: {
                    stopped = true;
                    break;
                }
                case MSG_RECEIVE_FROM_CLOUD: {
                    handlePhotoNodes(msg);
                    break;
                }
                case MSG_RECEIVE_THUMBNAIL_URLS: {
                    handleThumbnails(msg);
                    break;
                }
                case MSG_RECEIVE_PREVIEW_URLS: {
                    handlePreviews(msg);
                    break;
                }
                default:
                    break;
            }
        }
    }

    void postPhotoNodes(ArrayList<PhotoNode> nodes) {
        // Hands the list from the cloud callback to the worker thread, where handlePhotoNodes
        // runs.
        Message msg = handler.obtainMessage();
        msg.what = MessageHandler.MSG_RECEIVE_FROM_CLOUD;
        msg.obj = nodes;
        handler.sendMessage(msg);
    }

    /**
     * Reads every ServerImageMode row of the local table into a map keyed by nid. Returns null
     * when no cursor comes back and an empty map when the table is empty. If an exception is
     * thrown, it returns the rows read before it. The cursor is closed in each case.
     */
    public static Map<String, BaseMode> loadLocalImages() {
        Cursor cursor = ImageDBHelper.getInstance().loadAllData(ServerImageMode.class);
        if (cursor == null) {
            return null;
        }
        Map<String, BaseMode> map = new HashMap<String, BaseMode>();
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    // Cupboard maps the current cursor row onto a ServerImageMode; a later row
                    // with the same nid replaces the earlier one in the map.
                    ServerImageMode imageMode = nl.qbusict.cupboard.CupboardFactory.cupboard().withCursor(cursor).get(ServerImageMode.class);
                    map.put(imageMode.nid, imageMode);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return map;
    }

    public void loadCloudList(Callback callback) {
        // While a load runs, the call returns at once and the new callback is not stored.
        if (loading) {
            Logger.log("BackupDataManager", "getListFromCloud is loading , return at once");
            return;
        }
        loading = true;
        this.callback = callback;
        completedBatches = 0;
        totalBatches = 0;
        // State from any earlier load is cleared before the request goes out; the result arrives
        // through PhotoListCallback.
        serverImages.clear();
        photoIds.clear();
        CloudPhotoManager.getInstance().setPageSize(new PhotoListCallback(this), 9);
    }

    /**
     * Turns each PhotoNode into a ServerImageMode and records its nid, then works out the
     * thumbnail batches. For example, 650 nodes give ceil(650/300) = 3 batches, covering ids
     * 0-299, 300-599 and 600-649.
     */
    private void handlePhotoNodes(Message msg) {
        ArrayList<PhotoNode> nodes = (ArrayList<PhotoNode>) msg.obj;
        if (nodes != null) {
            for (PhotoNode node : nodes) {
                ServerImageMode serverMode = new ServerImageMode();
                serverMode.setValue(node);
                serverMode.mData = serverMode.nid;
                if (!TextUtils.isEmpty(node.name)) {
                    // The title is the text before the first dot, so "a.b.jpg" gives "a". A name
                    // made only of dots splits into an empty array, hence the length check.
                    String[] removeFormat = node.name.split("\\.");
                    if (removeFormat.length > 0) serverMode.mTitle = removeFormat[0];
                }

                // A repeated nid replaces its map entry but is added to photoIds again.
                serverImages.put(node.nid, serverMode);
                photoIds.add(node.nid);

            }
        }
        completedBatches = 0;
        totalBatches = (int)Math.ceil(photoIds.size() * 1.0f / 300.0f);
        if (totalBatches == 0) {
            // An empty cloud has no batches to wait for: the load ends here.
            notifyLoaded(serverImages);
            return;
        }
        requestThumbnailBatch();
    }

    /**
     * Stores the thumbnail URL of each returned nid that belongs to this load, skips unknown nids,
     * then counts the batch. After the last thumbnail batch it resets the counters and starts the
     * preview phase; otherwise it requests the next thumbnail batch. A null map is not counted and
     * no further batch is requested.
     */
    private void handleThumbnails(Message msg) {
        Map<String, String> thumbnails = (Map<String, String>) msg.obj;
        if (thumbnails != null) {
            Iterator it = thumbnails.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                String key = (String)entry.getKey();
                String url = (String)entry.getValue();
                if (serverImages.containsKey(key)) {
                    ServerImageMode serverMode = serverImages.get(key);
                    serverMode.thumbnailUrl = url;
                    // An empty URL for a known nid fails the whole load. notifyFailed runs and no
                    // further batch is requested.
                    if(TextUtils.isEmpty(serverMode.thumbnailUrl)){
                    	ToastUtils.showShort(AppContext.getAppContext(),"服务器错误，缩略图url为空");
                    	notifyFailed();
                    	return;
                    }
                }

            }
            completedBatches++;
            Logger.log("BackupDataManager", "combinePhotoNodeAndThumb:" + completedBatches);
            if (completedBatches == totalBatches) {
                completedBatches = 0;
                // Gives the same count as in the thumbnail phase, since photoIds does not change
                // between phases.
                totalBatches = (int)Math.ceil(photoIds.size() * 1.0f / 300.0f);
                requestPreviewBatch();
            } else {
                requestThumbnailBatch();
            }
        }
    }

    /**
     * Follows the same pattern as handleThumbnails for preview URLs, except that an empty URL is
     * stored without failing. After the last batch the load finishes in this order: merge local
     * ids, notify the callback, save to the database, then start the delete pass.
     */
    private void handlePreviews(Message msg) {
        Map<String, String> previews = (Map<String, String>) msg.obj;
        if (previews != null) {
            Iterator it = previews.keySet().iterator();
            while (it.hasNext()) {
                String key = (String)it.next();
                if (serverImages.containsKey(key)) {
                    ServerImageMode serverMode = serverImages.get(key);
                    serverMode.previewUrl = previews.get(key);
                }

            }
            completedBatches++;
            Logger.log("BackupDataManager", "combinePhotoNodeAndPreview:" + completedBatches);
            if (completedBatches == totalBatches) {

                mergeLocalRecords();
                // The copy gives the save below its own set of entries, even if a new load started
                // from the callback clears serverImages.
                Map<String, ServerImageMode> copy = new HashMap<String, ServerImageMode>(serverImages);

                notifyLoaded(serverImages);

                Logger.log("BackupDataManager", "asyncCloudAndDbData put db begin");

                saveServerImages(copy.values());

                Logger.log("BackupDataManager", "asyncCloudAndDbData put db end");
                startDeleteRemoved();

            } else {
                requestPreviewBatch();
            }
        }
    }

    /**
     * Reconciles the local table with the new cloud set. Local rows whose nid is absent from the
     * cloud are deleted. Rows still present pass their _id and isRemovedFailed to the matching
     * cloud record. Does nothing when the cloud set is empty or the table can't be read.
     */
    private void mergeLocalRecords() {

        if (serverImages == null || serverImages.size() == 0) {
            return;
        }
        Map<String,BaseMode> lcoalImages = DataLoadingState.loadLocalImages();
        if (lcoalImages == null) {
            return;
        }
        Iterator iterator = lcoalImages.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry pairs = (Map.Entry)iterator.next();
            String nid = (String)pairs.getKey();
            ServerImageMode local = (ServerImageMode)pairs.getValue();
            ServerImageMode server = serverImages.get(nid);
            if(server == null){
                ImageDBHelper.getInstance().delete(local);
            }else {
                server._id = local._id;
                server.isRemovedFailed = local.isRemovedFailed;
            }
        }

    }

    /**
     * Writes each cloud record to the database. If a row with that nid exists, only its thumbnail
     * URL, preview URL and PhotoNode are replaced, and its other fields are kept. Otherwise the
     * cloud record is saved as a new row.
     */
    private void saveServerImages(Collection<ServerImageMode> images) {
        Iterator<ServerImageMode> iterator = images.iterator();
        ImageDBHelper mDb = ImageDBHelper.getInstance();
        while (iterator.hasNext()) {
            ServerImageMode image = iterator.next();
            ServerImageMode local = (ServerImageMode)mDb.loadByNid(ServerImageMode.class, image.nid);
            if(local != null){
                local.thumbnailUrl = image.thumbnailUrl;
                local.previewUrl = image.previewUrl;
                local.mPhotoNode = image.mPhotoNode;
                mDb.save(local,false);
            }else {
                mDb.save(image,false);
            }
        }

    }

    // Requests thumbnail urls for the next batch of up to 300 ids
    private void requestThumbnailBatch() {

        // Batch k takes ids from k*300 up to min((k+1)*300, size), so with 650 ids batch 2 is
        // 600-649. Nothing is posted once every batch is done.
        if (completedBatches < totalBatches) {
            int from = completedBatches * 300;
            int end = (completedBatches + 1) * 300 > photoIds.size() ? photoIds.size() : (completedBatches + 1) * 300;
            ArrayList ids = new ArrayList();
            for (int i = from; i < end; i++) {
                ids.add(photoIds.get(i));
            }

            // The cloud request itself starts from the worker thread.
            handler.post(new ThumbnailBatchTask(this, ids));
        }
    }

    // Requests preview urls for the next batch of up to 300 ids
    private void requestPreviewBatch() {

        // Slices photoIds the same way as requestThumbnailBatch.
        if (completedBatches < totalBatches) {
            int from = completedBatches * 300;
            int end = (completedBatches + 1) * 300 > photoIds.size() ? photoIds.size() : (completedBatches + 1) * 300;
            ArrayList ids = new ArrayList();
            for (int i = from; i < end; i++) {
                ids.add(photoIds.get(i));
            }

            handler.post(new PreviewBatchTask(this, ids));
        }
    }

    void postThumbnails(Map<String, String> thumbnails) {
        Message msg = handler.obtainMessage();
        msg.what = MessageHandler.MSG_RECEIVE_THUMBNAIL_URLS;
        msg.obj = thumbnails;
        handler.sendMessage(msg);
    }

    void postPreviews(Map<String, String> previews) {
        Message msg = handler.obtainMessage();
        msg.what = MessageHandler.MSG_RECEIVE_PREVIEW_URLS;
        msg.obj = previews;
        handler.sendMessage(msg);
    }

    /**
     * Starts a delete pass over the records flagged isRemovedFailed, one 300-id batch at a time.
     * It returns at once if a pass is running or nothing is flagged. Otherwise, 301 ids for
     * example give 2 batches, and the pass ends on the third DeleteBatchTask run, which clears
     * deleting.
     */
    public void startDeleteRemoved() {
        if (deleting) {
            Logger.log("BackupDataManager", "YunPan Data is deleting, return at once");
            return;
        }
        deleting = true;
        ArrayList<String> ids = findRemovedIds();
        if (ids == null || ids.size() == 0) {
            deleting = false;
            return;
        }
        deleteIndex = 0;
        deleteBatchCount = (int)Math.ceil(ids.size() * 1.0f / 300.0f);
        postDeleteBatch(ids);
    }

    void postDeleteBatch(ArrayList<String> ids) {
        handler.post(new DeleteBatchTask(this, ids));
    }

    /**
     * Returns null when the query gives an empty map. Otherwise it returns the nids whose
     * isRemovedFailed is true, which can still be an empty list.
     */
    public ArrayList<String> findRemovedIds() {
        ArrayList<String> ids = new ArrayList<>();
        Map map = ImageDBHelper.getInstance()
                .loadRemoveFailedData(ServerImageMode.class);
        if (map.size() == 0) {
            ids = null;
        } else {
            Iterator it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ServerImageMode> entry = (Map.Entry)it.next();
                ServerImageMode serverImageMode = entry.getValue();
                if (serverImageMode.isRemovedFailed) ids.add(serverImageMode.nid);
            }
        }
        return ids;
    }

    /**
     * Clears loading before calling back, so the callback may start a new load; the callback
     * receives the live map. It is synchronized with notifyFailed because PhotoListCallback, the
     * batch callbacks and the worker thread all call them.
     */
    synchronized <T extends BaseMode> void notifyLoaded(Map<String, T> map) {
        loading = false;
        if (callback != null) callback.onLoaded(map);
    }

    final synchronized void notifyFailed() {
        loading = false;
        if (callback != null) callback.onFailure();
    }
}
