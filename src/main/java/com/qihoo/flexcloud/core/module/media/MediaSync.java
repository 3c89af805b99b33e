/*
 * Drives automatic photo and video backup. The start, stop and change entry points flip the paused
 * flag on the MediaSyncManager and on the app scheduler, queue an auto backup described by
 * QueryParams, and cancel groups of jobs depending on the power state. The public step methods
 * form a pipeline: loadLocalMedia builds the candidate set; compareToRemote, removeFiltered and
 * collectUploadAndCancel shrink that same set in place; then cancelUploads and uploadMedia act on
 * the result. rebuildUploadInfo regenerates the upload cache by matching local files to the remote
 * tree by path and SHA-1.
 */
package com.qihoo.flexcloud.core.module.media;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.qihoo.flexcloud.core.beans.SimpleNode;
import com.qihoo.flexcloud.core.beans.transfer.UploadJobInfo;
import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.db.UploadCacheDao;
import com.qihoo.flexcloud.core.init.CoreEnv;
import com.qihoo.flexcloud.core.manager.FlexCloudCore;
import com.qihoo.flexcloud.core.manager.GlobalManager;
import com.qihoo.flexcloud.core.manager.MediaSyncManager;
import com.qihoo.flexcloud.core.manager.UploadWorker;
import com.qihoo.flexcloud.core.manager.util.NetworkMonitor;
import com.qihoo.flexcloud.core.net.CloudApi;
import com.qihoo.flexcloud.core.util.FileUtils;
import com.qihoo.flexcloud.core.util.ManagedRuntimeException;
import com.qihoo.flexcloud.core.util.MiscUtils;
import com.qihoo.flexcloud.module.ErrorUtils;
import com.qihoo.flexcloud.module.photo.AlbumNode;
import com.qihoo.flexcloud.module.photo.PhotoBackupItem;
import com.qihoo.flexcloud.module.photo.PhotoItemSetListener;
import com.qihoo.flexcloud.module.photo.PhotoNode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class MediaSync {

    private static final String TAG = "MediaSync";

    /**
     * Pauses or resumes the app scheduler, doing nothing when there is no app state or scheduler,
     * or when the app is cancelled.
     */
    private static void setPaused(Context context, boolean paused) {
        FlexCloudCore mApp = GlobalManager.getInstance().appState;
        if (mApp != null && mApp.scheduler != null && !mApp.isCancelled()) {
            mApp.scheduler.setPaused(paused);
        }
    }

    /**
     * Must run on the main thread, as the check below asserts. Upload is allowed on Wi-Fi, or on
     * any connected network when canSync is false. For example, mobile data with canSync false
     * goes on, while mobile data with canSync true stops backup instead. When upload is allowed,
     * work is queued only if uploading is switched on.
     */
    public static void syncOnChange(Context context, boolean isShowToast) {
        AppLog.check(MiscUtils.isMainThread(),
                "Can't call this method in work thread: " + Thread.currentThread().getId());

        // The manager is unpaused up front even if the network check then leads to
        // stopBackupNotifying, which pauses it again.
        GlobalManager.getInstance().getBlockSync().setPaused(false);

        boolean isUserChange = GlobalManager.getInstance().getBlockSync().canSync();
        boolean isUploading = GlobalManager.getInstance().getBlockSync().isUploading();
        boolean powerOk = GlobalManager.getInstance().getBlockSync().isPowerOk();

        if (NetworkMonitor.isWifi(context)
                || (NetworkMonitor.isNetworkConnected(context) && !isUserChange)) {
            if (isUploading) {
                setPaused(context, false);

                // Passes isUploading as the images flag, powerOk as the videos flag and the local
                // syncing state as the sort order.
                scheduleBackup(context, isUploading, powerOk, GlobalManager.getInstance().getBlockSync().isLocalSyncing());

                // isUploading is true here, so this cancels all jobs when power is fine and only
                // type 3 jobs otherwise.
                applyUploadAction(powerOk, isUploading);
            }
        } else if (isUserChange) {
            stopBackupNotifying(context);
        }

        // Reports only when asked to and when uploading is on. Code -1 means nothing is broadcast;
        // 1 and 2 carry the text from ErrorUtils.describeCode.
        if (isShowToast && isUploading) {
            int errorCode = -1;
            if(!NetworkMonitor.isNetworkConnected(context)) {
                // 无网络
                errorCode = 1;
            } else if (!NetworkMonitor.isWifi(context) && isUserChange) {
                // 非wifi网络
                errorCode = 2;
            }

            if (errorCode != -1) {
                GlobalManager.getInstance().
                        getBlockSync().broadcast(176947206,
                                errorCode, ErrorUtils.describeCode(errorCode));
            }
        }
    }

    /**
     * Pauses both the manager and the scheduler, then resumes all jobs through refreshBackupState.
     */
    public static void stopBackupNotifying(Context context) {
        GlobalManager.getInstance().getBlockSync().setPaused(true);
        setPaused(context, true);
        refreshBackupState();
    }

    /**
     * Uses the same network rule as syncOnChange, but treats backup as switched on whatever the
     * manager's uploading state is. So queueing and cancelling happen whenever the network allows.
     * Unlike syncOnChange, a network that does not allow upload does not stop backup here.
     */
    public static void startAutoBackup(Context context, boolean isShowToast) {
        AppLog.check(MiscUtils.isMainThread(),
                "StartAutoBackup Can't call this method in work thread: " + Thread.currentThread().getId());

        GlobalManager.getInstance().getBlockSync().setPaused(false);

        boolean isUserChange = GlobalManager.getInstance().getBlockSync().canSync();
        boolean powerOk = GlobalManager.getInstance().getBlockSync().isPowerOk();

        boolean isAllowUpload = NetworkMonitor.isWifi(context)
                || (NetworkMonitor.isNetworkConnected(context) && !isUserChange);
        if (isAllowUpload) {
            setPaused(context, false);
            scheduleBackup(context, true, powerOk, GlobalManager.getInstance().getBlockSync().isLocalSyncing());

            applyUploadAction(powerOk, true);
        }

        if (isShowToast) {
            int errorCode = -1;
            if(!NetworkMonitor.isNetworkConnected(context)) {
                // 无网络
                errorCode = 1;
            } else if (!NetworkMonitor.isWifi(context) && isUserChange) {
                // 非wifi网络
                errorCode = 2;
            }

            if (errorCode != -1) {
                GlobalManager.getInstance().
                        getBlockSync().broadcast(176947206,
                                errorCode, ErrorUtils.describeCode(errorCode));
            }
        }
    }

    /**
     * Differs from stopBackupNotifying only in unpausing the app scheduler rather than pausing it;
     * the manager itself is still paused.
     */
    public static void stopBackup(Context context) {
        GlobalManager.getInstance().getBlockSync().setPaused(true);
        setPaused(context, false);
        refreshBackupState();
    }

    /**
     * Queues nothing when isBackupOpen is false. The path list is read from CsvListStore on each
     * call.
     */
    private static void scheduleBackup(Context context, boolean isBackupOpen,
                                      boolean isFullSync, boolean is_ascending) {
        if (isBackupOpen) {
            QueryParams params = new QueryParams();

            params.withImages = isBackupOpen;
            params.withVideos = isFullSync;
            params.sortAscending = is_ascending;
            params.paths = CsvListStore.loadList(context);

            GlobalManager.getInstance().getBlockSync().queueAutoBackup(params);
        }
    }

    /**
     * Both flags true cancels every job; only isFullSync cancels type 2 jobs; only isBackupOpen
     * cancels type 3 jobs; neither flag does nothing. Both callers pass true for isBackupOpen, so
     * in practice the choice depends on the power state alone.
     */
    private static void applyUploadAction(boolean isFullSync, boolean isBackupOpen) {
        MediaSyncManager blockSync = GlobalManager.getInstance().getBlockSync();
        if (isFullSync && isBackupOpen) {
            blockSync.cancelAllJobs();
        } else if (isFullSync) {
            blockSync.cancelJobType2();
        } else if (isBackupOpen) {
            blockSync.cancelJobType3();
        }
    }

    private static void refreshBackupState() {
        GlobalManager.getInstance().getBlockSync().resumeAllJobs();
    }

    /*
     * 重新生成缓存, 按路径对比
     */
    public static void rebuildUploadInfo() throws ManagedRuntimeException{
        // Empties the whole upload cache first, so any local file not re-matched below ends up
        // with no cache row.
        FlexCloudCore app = GlobalManager.getInstance().getAppState();
        UploadCacheDao.clearAll(app.dbHelper.getWritableDb());

        String tag = "";
        CloudApi.PhotoApi.SimpleNodePage page = null;
        HashMap<String, SimpleNode> photoMap = new HashMap<String, SimpleNode>();
        // Pages through the remote tree 1000 nodes at a time, starting from an empty key and
        // following nextKey until hasNext is false. A later node with the same path replaces an
        // earlier one in the map.
        do {
            page = CloudApi.PhotoApi.getDirTree(tag, 1000, app.user, app.dbHelper);
            tag = page.nextKey;

            for (SimpleNode node : page.nodes) {
                photoMap.put(node.path, node);
                AppLog.debug(TAG, "step0RebuildUploadInfo remote path " + node.path);
            }
        } while(page.hasNext);
        AppLog.debug(TAG, "step0RebuildUploadInfo remote photo size " + photoMap.size());

        // 本地所有照片
        ArrayList<PhotoNode> localPhotos = loadAllPhotos(true);
        AppLog.debug(TAG, "step0RebuildUploadInfo loacal photo size " +
                (localPhotos != null ? localPhotos.size() : 0));

        // A null local list leaves the cache empty.
        if (localPhotos != null) {
            PhotoNode localPhotoNode = null;
            String localPath = "";
            for (int i = 0; i < localPhotos.size(); i++) {
                localPhotoNode = localPhotos.get(i);
                // Only types 1 and 4 are matched; type 4 uses cache type 3 and type 1 uses 2.
                if (localPhotoNode.type == 1L || localPhotoNode.type == 4L) {

                    // Bucket name and file name joined by a slash are looked up as-is among the
                    // remote paths, e.g. bucket Camera with file a.jpg gives Camera/a.jpg. Files
                    // with no remote node under that key are skipped.
                    localPath = localPhotoNode.bucket_display_name + "/" + localPhotoNode.display_name;
                    int cacheType = (localPhotoNode.type == 4L)
                            ? 3
                            : 2;
                    if (photoMap.containsKey(localPath)) {
                        SimpleNode node = photoMap.get(localPath);
                        // The size checked is the remote real_fsize, not the local file size.
                        if (!UploadCacheDao.exists(app.dbHelper.getWritableDb(), cacheType,
                                localPhotoNode.path_local, node.real_fsize)) {
                            String locaSha1 = MiscUtils.fileSha1(localPhotoNode.path_local);
                            // A cache row is written only when the local SHA-1 equals the remote
                            // real_fhash, ignoring letter case. So a different file under the same
                            // bucket and name stays uncached.
                            if (locaSha1.compareToIgnoreCase(node.real_fhash) == 0) {
                                UploadCacheDao.insertCache(app.dbHelper.getWritableDb(), cacheType, localPhotoNode.nid,
                                        localPhotoNode.path_local, node.real_fsize, node.real_fhash,
                                        node.photoCompress, node.fsize, node.fhash);
                                AppLog.debug(TAG, "step0RebuildUploadInfo insert cache path " + localPhotoNode.path_local);
                            }
                        }
                    }
                }
            }
        }
    }

    /*
     * 按条件加载本地媒体，已在缓存中的直接放进结果，其余的算出要上传的bean
     */
    public static Pair<HashSet<PhotoBackupItem>, HashSet<String>>
                    loadLocalMedia(QueryParams params, HashSet<PhotoBackupItem> allCache) {
        ArrayList<PhotoNode> photos;
        // The strict filter is used only when videos and ascending order are both requested;
        // otherwise the basic filter is used.
        MediaQuery.BasicPhotoFilter basicFilter;
        // 基础过滤
        basicFilter = ((params.withVideos && params.sortAscending) ? new MediaQuery.StrictPhotoFilter() : new MediaQuery.BasicPhotoFilter());

        photos = MediaQuery.queryPhotos(
                CoreEnv.appContext,
                params.paths,
                3,
                params.withVideos,
                basicFilter);

        // 2. 转换照片为备份Bean
        PhotoBackupItem cInfo;
        // Collects bucket display names, not bucket ids, into the returned set.
        HashSet<String> allBucketIds = new HashSet<String>();
        // allCache is changed in place: each entry matched by a local item is removed. Afterwards
        // it holds cached items no longer present locally, and its size is logged as the removed
        // count.
        HashSet<PhotoBackupItem> localMedia = new HashSet<PhotoBackupItem>(allCache.size());
        int add = 0;

        if(photos != null) {
            for (PhotoNode photo : photos) {
                allBucketIds.add(photo.bucket_display_name);
                cInfo = new PhotoBackupItem(photo);

                // Matching relies on PhotoBackupItem equality. A matched item is added as the new
                // instance built from the query; remotePath and status are not set on it here.
                if (allCache.contains(cInfo)) {
                    allCache.remove(cInfo);
                    localMedia.add(cInfo);
                } else {
                    add++;
                    localMedia.add(cInfo);
                    // New items get a cloud path of separator, bucket, separator, file name; for
                    // bucket Camera and file name a.jpg that is /Camera/a.jpg. Status is 3 for
                    // type 4 media and 2 for the rest.
                    cInfo.remotePath = buildLocalPath(cInfo.bucketName, cInfo.localPath);
                    cInfo.status = (photo.type == 4L)
                            ? 3
                            : 2;
                }
            }
        }
        int remove = allCache.size();
        AppLog.debug(TAG, "step1LoadMediaByBucketIds total=" + localMedia.size() + ", add=" + add +
                ", remove=" + remove + ", bucket=" + allBucketIds.size());
        return new Pair<HashSet<PhotoBackupItem>, HashSet<String>>(localMedia, allBucketIds);
    }

    /*
     * step2, 和数据库进行比较，筛选出本地有，远程也有的，把他们移到
     * 远端列表， 剩下的就是要上传的
     */
    public static Pair<Integer, Integer>
                    compareToRemote(HashSet<PhotoBackupItem> localMedia,
                             HashSet<String> bucketIds, QueryParams params) {
        FlexCloudCore app = GlobalManager.getInstance().getAppState();
        ArrayList<PhotoBackupItem> remoteList = new ArrayList<PhotoBackupItem>();

        // step2CompareToRemoteList
        for (PhotoBackupItem item : localMedia) {
            // An item counts as already uploaded when the cache has a row for its status, local
            // path and size.
            if (UploadCacheDao.exists(app.dbHelper.getWritableDb(), item.status, item.localPath, item.size)) {
                remoteList.add(item);
            }
        }

        // Removal happens in a second loop, because removing from the HashSet while iterating it
        // would throw ConcurrentModificationException.
        for (PhotoBackupItem item : remoteList) {
            localMedia.remove(item);
        }
        AppLog.debug(TAG, "step2CompareToRemoteList remote=" + remoteList.size()
                + ", upload=" + localMedia.size());

        // Returns the count left to upload first and the count already cached second; localMedia
        // now holds only the former.
        return new Pair<Integer, Integer>(localMedia.size(), remoteList.size());
    }

    /*
     * step3, 交给过滤器移除不需要上传的项，返回剩余数和移除数
     */
    public static Pair<Integer, Integer>
            removeFiltered(HashSet<PhotoBackupItem> localMedia, PhotoItemSetListener filter) {
        // The counts come from the set's size before and after the listener runs, so only removals
        // made in place on localMedia are counted. For example, 10 items with 3 dropped gives (7,
        // 3); a null filter gives (size, 0).
        int total = localMedia.size();
        if (filter != 	null) {
            filter.onItemsChanged(localMedia);
        }
        return new Pair<Integer, Integer>(localMedia.size(), total - localMedia.size());
    }

    /*
     * step4, 遍历数据库里的上传项，已在数据库里的从要上传的集合中移除，
     * 剩下的集合是要上传的文件，数据库里多出的记录放入cancelIds
     */
    public static Pair<ArrayList<PhotoBackupItem>, ArrayList<Long>>
                collectUploadAndCancel(HashSet<PhotoBackupItem> localMedia,
                         UploadWorker task, SQLiteDatabase scope) {
        // 当前数据库里的上传项
        PhotoBackupItem bInfo;
        ArrayList<Long> cancelIds = new ArrayList<Long>();
        ArrayList<PhotoBackupItem> uploadMedia = new ArrayList<PhotoBackupItem>();

        // 转换成HashMap查询，提供查找效率
        HashMap<String, PhotoBackupItem> cacheMap = new HashMap<String, PhotoBackupItem>(
                localMedia.size());
        // Keyed by localPath, so items that share a path collapse to the last one iterated.
        for (PhotoBackupItem lInfo : localMedia) {
            cacheMap.put(lInfo.localPath, lInfo);
        }

        // Each job row is read with its id in column 0 and its local path in column 1. A row whose
        // path has no local item yields a cancel id. A row whose path matches removes that item
        // from the map, so it is not enqueued again.
        Cursor c = task.jobTable.queryAll(scope);
        try {
            while (c.moveToNext()) {
            	bInfo = cacheMap.remove(c.getString(1));
                if (bInfo == null) {
                    cancelIds.add(Long.valueOf(c.getLong(0)));
                } else {
                    uploadMedia.add(bInfo);
                }
            }
        } finally {
        	// The cursor is closed even if reading a row throws.
        	MiscUtils.closeQuietly(c);
        }

        // 这时cacheMap里的数据是 查询出来的数据库里没有的
        ArrayList<PhotoBackupItem> totalUpload = new ArrayList<PhotoBackupItem>(cacheMap.size());
        // What remains are local items with no job row. For example, local A, B, C with job rows A
        // (id 5) and D (id 9) give upload [B, C] and cancel [9].
        totalUpload.addAll(cacheMap.values());
        AppLog.debug(TAG, "step3GenerateMediaListToUploadOrCancel upload=" + totalUpload.size()
                + ", cancel=" + cancelIds.size());

        return new Pair<ArrayList<PhotoBackupItem>, ArrayList<Long>>(totalUpload, cancelIds);
    }

    public static void cancelUploads(ArrayList<Long> uploadIds, UploadWorker task){
        task.requestRemoveIds(uploadIds);
    }

    public static void uploadMedia(ArrayList<PhotoBackupItem> uploadMedia, Map<String, String> buckets,
                                  int lastWorkJobId, int typeVideo, UploadWorker task) {
        int total = uploadMedia.size();
        ArrayList<UploadJobInfo> jobs = new ArrayList<UploadJobInfo>(total);
        for (PhotoBackupItem mediaInfo : uploadMedia) {
            // The bucket map is looked up by bucket name, so a name with no entry passes null.
            // lastWorkJobId and typeVideo go to every job unchanged, and all jobs are handed to
            // the worker in one enqueueJobs call.
            jobs.add(UploadJobInfo.createFromMedia(
                    mediaInfo, buckets.get(mediaInfo.bucketName), lastWorkJobId, typeVideo));
        }
        task.enqueueJobs(jobs);
    }

    private static String buildLocalPath(String bucketName, String fileName) {
        // Keeps only the name part returned by FileUtils.getFileName, dropping the local
        // directories.
        String name = FileUtils.getFileName(fileName);
        StringBuilder cloudPath = new StringBuilder();
        cloudPath.append(File.separator).append(bucketName);
        cloudPath.append(File.separator).append(name);
        return cloudPath.toString();
    }

    /*
     * 按条件加载照片，已登录时使用排除已在上传缓存中照片的过滤器
     */
    public static ArrayList<PhotoNode> loadPhotos(ArrayList<String> bucketIds, int acceptTypes,
                                                  boolean ignoreVis, boolean requireExist) {
        // Without a login no cache filter is applied, and requireExist is passed on to
        // getPhotosInBuckets.
        if (!GlobalManager.getInstance().isLoggedIn()) {
            return MediaQuery.getPhotosInBuckets(
                    CoreEnv.appContext, bucketIds, acceptTypes, ignoreVis, requireExist);
        }

        MediaQuery.BasicPhotoFilter basicFilter;
        FlexCloudCore app = GlobalManager.getInstance().getAppState();
        // When logged in, requireExist only chooses the filter: with ignoreVis also true it is the
        // strict filter plus the cache check, otherwise the basic filter plus the cache check.
        basicFilter = ((ignoreVis && requireExist) ? new RemoteCacheFilter(app) :
                new LocalCacheFilter(app));

        return MediaQuery.queryPhotos(CoreEnv.appContext,
                bucketIds, acceptTypes, ignoreVis, basicFilter);
    }

    public static ArrayList<PhotoNode> loadAllPhotos(boolean isFlexCloud) {
        ArrayList<String> bucketIds = new ArrayList<String>();
        // Collects the bucket id of every album from getAlbums, then queries them all with the
        // basic filter and accept types 3. isFlexCloud goes into the same slot that loadPhotos
        // uses for ignoreVis.
        ArrayList<AlbumNode> rawList = MediaQuery.getAlbums(
                CoreEnv.appContext, 4, true, false);
        for (AlbumNode node : rawList) {
            bucketIds.add(node.bucket_id);
        }

        MediaQuery.BasicPhotoFilter basicFilter = new MediaQuery.BasicPhotoFilter();
        return MediaQuery.queryPhotos(CoreEnv.appContext,
                bucketIds, 3, isFlexCloud, basicFilter);
    }
}
