/*
 * Keeps the one shared cache behind the gallery home page. imageModes maps a file path, or a
 * backup nid for server-only items, to an image or video mode. loadImageData starts
 * LoadImageDataTask on its own thread, and that task calls loadSystemData to rebuild the map from
 * the image, thumbnail and video loaders. BackupDataObserver, registered in init, later adds
 * backup state through syncBackupModes. Listeners are reached only by NotifyMapTask or
 * NotifyListTask on the main thread, and those tasks end a load by clearing loading.
 */
package com.qihoo.gallery.data.bucket;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.qihoo.gallery.R;
import com.qihoo.gallery.data.Model.AlbumMode;
import com.qihoo.gallery.data.Model.BackupImageInfo;
import com.qihoo.gallery.data.Model.BackupImageMode;
import com.qihoo.gallery.data.Model.BackupMode;
import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.Model.ImageMode;
import com.qihoo.gallery.data.Model.ServerImageInfo;
import com.qihoo.gallery.data.Model.ServerImageMode;
import com.qihoo.gallery.data.Model.VideoMode;
import com.qihoo.gallery.data.Model.parse.ImageModeParse;
import com.qihoo.gallery.data.Model.parse.VideoModeParse;
import com.qihoo.gallery.data.db.ImageDBHelper;
import com.qihoo.gallery.data.loader.ThumbNailQuery;
import com.qihoo.gallery.data.loader.CustomThumbnailLoader;
import com.qihoo.gallery.data.loader.DataLoadingState;
import com.qihoo.gallery.data.loader.ImageModeLoader;
import com.qihoo.gallery.data.loader.VideoModeLoader;
import com.qihoo.gallery.data.loader.VideoThumbNailQuery;
import com.qihoo.gallery.data.observer.ImageContentObserver;
import com.qihoo.gallery.facedetect.FaceDataManager;
import com.qihoo.gallery.prefs.GalleryPrefs;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.FileUtils;
import com.qihoo.utils.Logger;
import com.qihoo.utils.ToastUtils;
import com.qihoo.utils.thread.PriorityThreadFactory;
import com.qihoo.utils.thread.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 首页数据控制类
 * */
public class DataManager {
    /**
     * Holds the login qid, written by loadImageData whenever the user is logged in;
     * markBackupRemoved does nothing while it is null or empty.
     */
    public static String accountId;
    /**
     * 相册内容数据管理者实例（页面共用）
     */
    private static DataManager instance;
    /**
     * True from the moment loadImageData starts a load until a NotifyMapTask or NotifyListTask
     * runs; while it is true, init does nothing and loadImageData starts no second thread.
     */
    boolean loading = false;
    /**
     * 首页图片缓存数据，Map
     */
    public Map<String, BaseMode> imageModes;

    /**
     * Set to the size of the image loader's map before videos are merged in, so getImageCount
     * leaves videos out.
     */
    private int imageCount = 0;
    /**
     * 视频缓存数据
     */
    Map<String, BaseMode> videoModes;

    /**
     * 内容改变监听
     */
    ImageContentObserver contentObserver;

    /**
     * 数据加载监听
     */
    Set<DataChangeListener> listeners = new HashSet<>();

    /**
     * 备份数据变化监听
     */
    private BackupDataManager.BackupDataListener backupListener = new BackupDataObserver(this);

    /**
     * 系统数据加载
     */
    private ImageModeLoader systemImageSource;
    /**
     * 缩略图加载器
     */
    private CustomThumbnailLoader thumbnailSource;
    /**
     * 人脸识别加载器
     */
    FaceDataManager faceDetector;
    /**
     * 其他数据加载器
     */
    private ThumbNailQuery imageExtraSource;

    /**
     * Builds the loaders that loadSystemData and deleteMode use; faceDetector is the shared
     * FaceDataManager instance rather than a new object.
     */
    private DataManager() {
        if (systemImageSource == null) {
            systemImageSource = new ImageModeLoader();
        }
        if (thumbnailSource == null) {
            thumbnailSource = new CustomThumbnailLoader();
        }
        if (faceDetector == null) {
            faceDetector = FaceDataManager.getInstance();
        }
        if (imageExtraSource == null) {
            imageExtraSource = new ThumbNailQuery();
        }
    }

    public static DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    /**
     * manager初始化
     */
    public void init() {
        // The backup observer is registered before the forced image load starts, so backup changes
        // from then on reach this manager; the MediaStore observers and the separate video load
        // come after.
        if (!loading) {
            //加载备份数据
            BackupDataManager.getInstance();
            if (backupListener != null) {
                BackupDataManager.getInstance().addListener(backupListener);
            }
            //加载本地数据，数据放在 imageModes 中。
            loadImageData(true);
            //注册监听
            registerContentObservers();
            //视频数据加载
            loadVideoData();
        }
    }

    /**
     * One observer covers both the image and the video tables, including descendant URIs, and
     * delivers to ReloadCallback on the main looper; the null check stops a second call from
     * registering it again.
     */
    public void registerContentObservers() {
        if (contentObserver == null) {
            //注册内容监听
            contentObserver = new ImageContentObserver(new Handler(Looper.getMainLooper(), new ReloadCallback(this)));
            AppContext.getAppContext().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
            AppContext.getAppContext().getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
        }
    }

    /**
     * Hands time to the observer's setStartTime on the main thread; deleteMode calls this with the
     * current time before it removes anything.
     */
    public void notifyMediaChanged(long time) {
        ThreadUtils.runOnMainThread(new NotifyChangeTask(this, time));
    }

    /**
     * After release, listeners is null, so this instance takes no more listeners; the next
     * getInstance builds a new manager, as BucketDataManager.release does.
     */
    public void release() {
        // Unregisters the MediaStore observer so media changes stop triggering reloads; videoModes
        // and the loading flag are left as they are.
        if (contentObserver != null) {
            AppContext.getAppContext().getContentResolver().unregisterContentObserver(contentObserver);
        }
        contentObserver = null;
        systemImageSource = null;
        thumbnailSource = null;
        imageExtraSource = null;
        if (imageModes != null) {
            imageModes.clear();
            imageModes = null;
        }
        // Before the listeners go: a BackupDataManager made here registers with this manager.
        if (backupListener != null) {
            BackupDataManager.getInstance().removeListener(backupListener);
        }
        if (listeners != null) {
            listeners.clear();
            listeners = null;
        }
        instance = null;
    }

    public void addListener(
            DataChangeListener listener
    ) {
        // Listeners are kept in a HashSet, so a listener added twice has a single entry and is
        // notified once per dispatch.
        listeners.add(listener);
    }

    public void removeListener(DataChangeListener 
    		listener) {
        listeners.remove(listener);
    }



    /**
     * 在主线程通知监听者Map数据
     */
    <T extends BaseMode> void dispatchMapData(Map<String, T> map) {
        // The task holds this map itself, not a copy, and reads the listener set only when it runs
        // on the main thread.
        ThreadUtils.runOnMainThread(new NotifyMapTask(this, map));
    }

    public <T extends BaseMode> void dispatchListData(List<T> list) {
        // The list must hold at least one element, since get(0) is read first; a null first
        // element fails instanceof and nothing is posted.
        if (list.get(0) instanceof BaseMode) {
            ThreadUtils.runOnMainThread(new NotifyListTask(this, list));
        }
    }

    public void loadImageData(boolean ignoreCache) {
        Logger.debug("BackupDataManager", "getImageData");
        // Example: a non-empty cache with ignoreCache false is dispatched at once. init and
        // ReloadCallback pass true, so they always take the reload branch, which is skipped while
        // loading is true.
        if (imageModes != null && imageModes.size() > 0 && !ignoreCache) {
            //缓存中有数据的时候直接分发，滑动回来的时候不需要再次加载
            dispatchMapData(imageModes);
        } else {
            //缓存为空或强制刷新的时候，在子线程重新加载本地数据
            if (!loading) {
                // Set before the thread starts, so a call made while the thread runs is ignored
                // until a notify task clears the flag.
                loading = true;
                // The logged-in flag goes to LoadImageDataTask, where it chooses between backup
                // loading and direct dispatch.
                boolean loggedIn = com.qihoo360.accounts.login.UserLoginManager.getInstance().isLoggedIn();
                if (loggedIn) {
                    accountId = com.qihoo360.accounts.login.UserLoginManager.getInstance().getLoginInfo().qid;
                }
                //加载本地数据
                PriorityThreadFactory.create("getImageData", -16,
                        new LoadImageDataTask(this, loggedIn)).start();
            }
        }
    }

    /**
     * 内存数据拼接
     */
    final void loadSystemData() {
        // Called from LoadImageDataTask and from BackupDataObserver. It assigns a fresh map to
        // imageModes instead of clearing the old one, so a listener holding the previous map keeps
        // its contents; videoModes is reloaded here too.
        Logger.debug("DataManager", "loaderSystemData");
        //加载系统图片
        imageModes = systemImageSource.loadMap();
        imageCount = imageModes.size();
        ImageModeParse imageModeLoad = new ImageModeParse();
        imageModeLoad.combineImageAndThumbnail(imageModes, imageExtraSource.loadMap(), thumbnailSource.loadMap());
        //加载系统视频
        videoModes = VideoModeLoader.getInstance().loadMap();
        new VideoModeParse().combineVideoAndThumbnail(videoModes, new VideoThumbNailQuery().loadMap());
        // putAll lets a video replace an image stored under the same key.
        mergeVideoModes();
    }

    /**
     * 将video 增加到imageModes中
     */
    private void mergeVideoModes() {
        if (imageModes != null) {
            imageModes.putAll(videoModes);
        }
    }

    public void loadVideoData() {
        // Fills videoModes on an executor thread without merging into imageModes or notifying
        // listeners; only loadSystemData puts videos into the shared map.
        ThreadUtils.executeAsync(new LoadVideoDataTask(this));
    }

    /**
     * 根据Bundle中的分组条件查询数据
     */
    public <T extends BaseMode> List<T> queryByBundle(Bundle b) {
        // Only image-category bundles are answered. query_list_group_by picks bucket, time or face
        // grouping, and query_list_group_by_value is the key passed on. Anything else returns
        // null, and because the casts are unchecked the caller's T must match the grouping's
        // element type.
        if (b != null && "query_category_image".equalsIgnoreCase(b.getString("query_category"))) {
            String arg = b.getString("query_list_group_by_value");
            if ("query_list_group_by_bucket".equals(b.getString("query_list_group_by"))) {
                //BucketMode
                return (List<T>) BucketDataManager.getInstance().getBucketModes(arg);
            } else if ("query_list_group_by_time".equals(b.getString("query_list_group_by"))) {
                //DateMode
                return (List<T>) BucketDataManager.getInstance().getDateModes(arg);
            } else if ("query_list_group_by_face".equals(b.getString("query_list_group_by"))) {
                //faceMode
                boolean no_header = b.getBoolean("no_header", false);
                return (List<T>) FaceDataManager.getInstance().getFacePhotos(arg, no_header);
            }
        }
        return null;
    }

    /**
     * 根据path获取一个ImageMode
     */
    public ImageMode getImageMode(String path) {
        // Returns null for an empty path, a released cache, a missing key, or an entry that is not
        // an ImageMode.
        if (!TextUtils.isEmpty(path) && imageModes != null) {
            BaseMode mode = imageModes.get(path);
            if (mode instanceof ImageMode) {
                return (ImageMode) mode;
            }
        }
        return null;
    }

    public void updateModeFromBackup(String path, int mModeType, BackupMode mode) {
        // Reads through getInstance rather than this and casts the entry at path, so that entry
        // must be an ImageMode. Type 3 with a BackupImageMode attaches backup info and also
        // replaces mData with the backup's. Type 2 with a ServerImageMode attaches the URLs and
        // keeps mData. Any other pairing changes nothing.
        BaseMode baseMode = DataManager.getInstance().getMode(path);
        if (baseMode != null) {
            ImageMode realMode = ((ImageMode) baseMode);
            if (mModeType == 3) {
                //云端数据
                if (mode instanceof BackupImageMode) {
                    BackupImageMode backupMode = ((BackupImageMode) mode);
                    BackupImageInfo backupImageInfo = new BackupImageInfo();
                    backupImageInfo.isThumbnail = backupMode.isThumbnail;
                    backupImageInfo.isInitFinish = backupMode.mPhotoNode != null ? true : false;
                    backupImageInfo.lastShowTime = backupMode.lastShowTime;
                    backupImageInfo.nid = backupMode.nid;
                    realMode.mBackupInfoMode = backupImageInfo;
                    realMode.mModeType = 3;
                    realMode.mData = backupMode.mData;
                }
            } else if (mModeType == 2) {
                //服务器端URL数据
                if (mode instanceof ServerImageMode) {
                    ServerImageMode serverMode = ((ServerImageMode) mode);
                    ServerImageInfo serverImageInfo = new ServerImageInfo();
                    serverImageInfo.previewUrl = serverMode.previewUrl;
                    serverImageInfo.thumbnailUrl = serverMode.thumbnailUrl;
                    serverImageInfo.nid = serverMode.nid;
                    realMode.mBackupInfoMode = serverImageInfo;
                    realMode.mModeType = 2;
                }
            }
        }
    }

    public BaseMode getMode(String path) {
        if (imageModes != null) {
            // Unlike getImageMode, this returns an entry of any type, so server-only items can
            // also be reached by their nid.
            return imageModes.get(path);
        } else {
            return null;
        }
    }

    public int getImageCount() {
        return imageCount;
    }

    /**
     * 删除单个数据及其文件
     */
    public <T extends BaseMode> boolean deleteMode(T mode) {
        // Order: set the observer start time, flag backup records, drop the cache entry, then
        // delete the file. The result is false only when deleteImage reports false; every other
        // path, including a failed file delete, returns true.
        notifyMediaChanged(System.currentTimeMillis());
        //为备份数据写入删除标记，不调用接口，只是标记一下
        markBackupRemoved(mode);
        if (mode instanceof ImageMode && imageModes != null) {
            if (((ImageMode) mode).mModeType == 3
                    || ((ImageMode) mode).mModeType == 2) {
                // syncBackupModes stores server-only items under their nid, while backed-up local
                // files keep their path key, so the nid is tried first and the path second.
                if (imageModes.containsKey(((ImageMode) mode).mBackupInfoMode.nid)) {
                    imageModes.remove(((ImageMode) mode).mBackupInfoMode.nid);
                } else if (imageModes.containsKey(((ImageMode) mode).mData)) {
                    imageModes.remove(((ImageMode) mode).mData);
                }
            } else {
                imageModes.remove(mode.mData);
            }
        } else if (imageModes != null) {
            imageModes.remove(mode.mData);
        }

        // The cache entry is already gone here even if the file cannot be deleted.
        if (FileUtils.deleteFile(mode.mData)) {
            //删除成功
            Logger.debug("DataManager", "deleteMode true path= " + mode.mData);
            // A ServerImageMode skips the image cleanup below; videos clear their loader and
            // thumbnail records instead.
            if (mode instanceof ImageMode && !(mode instanceof ServerImageMode)) {
                thumbnailSource.hasThumbnail(((ImageMode) mode).mData);
                FaceDataManager.getInstance().deleteFaceByPath(mode.mData);
                return systemImageSource.deleteImage((ImageMode) mode);
            } else if (mode instanceof VideoMode) {
                VideoModeLoader.getInstance().deleteVideo((VideoMode) mode);
                VideoThumbNailQuery.getInstance().deleteVideo((VideoMode) mode);
            }
        } else {
            Logger.debug("DataManager", "deleteMode false path= " + mode.mData);
            //删除失败
        }
        return true;
    }

    /**
     * 删除多张图片
     */
    public <T extends BaseMode> void deleteModes(List<T> data) {
        // While DataLoadingState reports a load, nothing is deleted and a toast is shown.
        if (DataLoadingState.isLoading()) {
            ToastUtils.showShort(AppContext.getAppContext(), AppContext.getAppContext().getString(R.string.data_is_loading));
            return;
        }
        // The deletes iterate a copy of data, so data must be non-null; an empty list returns
        // without any dispatch.
        List<T> temp = new ArrayList<>(data);
        if (temp == null || temp.size() == 0) {
            return;
        }
        for (T mode : temp) {
            deleteMode(mode);
        }
        // Listeners receive the deleted items through onListLoaded, and that task also clears
        // loading.
        if (data.get(0) instanceof BaseMode) {
            dispatchListData(temp);
        }
    }

    public void saveTopAlbums(List<AlbumMode> topAlbums) {
        // pre_pin_top_album is a comma-terminated list of folders, newest pins first. Example:
        // stored "/a,/b," with covers "/b/x.jpg" then "/c/y.jpg" builds sb "/b,/c," and leaves
        // "/a,", saved as "/b,/c,/a,".
        String preTopAlbums = GalleryPrefs.getString("pre_pin_top_album", "");
        StringBuffer sb = new StringBuffer();
        String albumPath;
        for (AlbumMode album : topAlbums) {
            String imagePath = album.mBaseMode.mData;
            // The folder is the cover path cut at its last separator, so each mData must contain
            // one.
            albumPath = imagePath.substring(0, imagePath.lastIndexOf(File.separatorChar));
            preTopAlbums = preTopAlbums.replace(albumPath + ",", "");
            sb.append(albumPath).append(",");
        }
        GalleryPrefs.putString("pre_pin_top_album", sb.append(preTopAlbums).toString());
        if (topAlbums != null && topAlbums.size() > 0) {
            dispatchMapData(imageModes);
        }
    }

    /** Adds the albums' folder paths, as saveTopAlbums takes them, to pre_hide_album. */
    public void saveHiddenAlbums(List<AlbumMode> hiddenAlbums) {
        StringBuilder sb = new StringBuilder(GalleryPrefs.getString("pre_hide_album", ""));
        for (AlbumMode album : hiddenAlbums) {
            sb.append(new File(album.mBaseMode.mData).getParent()).append(",");
        }
        GalleryPrefs.putString("pre_hide_album", sb.toString());
        if (hiddenAlbums.size() > 0) {
            dispatchMapData(imageModes);
        }
    }

    /**
     * 删除选择的图片的时候为备份数据写入删除标志位，而不是真正的删除。
     */
    public <T extends BaseMode> void markBackupRemoved(T mode) {
        // Acts only for a logged-in session and a type 3 or type 2 item. Both database tables are
        // searched by the item's nid, and any row found is flagged and saved. The in-memory backup
        // mode is flagged too, so syncBackupModes skips it from then on.
        if (!TextUtils.isEmpty(DataManager.accountId)) {
            //未登录的时候不需要处理备份数据
            if (mode instanceof ImageMode
                    && (((ImageMode) mode).mModeType == 3 || ((ImageMode) mode).mModeType == 2)) {
                BackupImageMode backUpimage = (BackupImageMode) ImageDBHelper.getInstance().loadByNid(BackupImageMode.class, ((ImageMode) mode).mBackupInfoMode.nid);
                if (backUpimage != null) {
                    backUpimage.isRemovedFailed = true;
                    ImageDBHelper.getInstance().save(backUpimage, false);
                }
                ServerImageMode serverImage = (ServerImageMode) ImageDBHelper.getInstance().loadByNid(ServerImageMode.class, ((ImageMode) mode).mBackupInfoMode.nid);
                if (serverImage != null) {
                    serverImage.isRemovedFailed = true;
                    ImageDBHelper.getInstance().save(serverImage, false);
                }

                BackupMode backupMode = (BackupMode) BackupDataManager.getInstance().getBackupMode(((ImageMode) mode).mBackupInfoMode.nid);
                if (backupMode != null) {
                    backupMode.isRemovedFailed = true;
                }
            }
        }
    }

    /**
     * Every value must be a BackupMode, and imageModes must be set. A BackupImageMode whose mData
     * matches a local entry marks that entry type 3 and keeps its path key. A ServerImageMode with
     * no local entry is itself added as type 2 under its nid. Other pairings, such as a backup
     * image with no local file, are ignored.
     */
    void syncBackupModes(Map<String, BaseMode> backupModes) {
        if (backupModes != null) {
            BackupMode realMode;
            for (Map.Entry<String, BaseMode> entry : backupModes.entrySet()) {
                realMode = (BackupMode) entry.getValue();
                if (realMode.isRemovedFailed) {
                    Logger.debug("BackupDataManager", " this photo is removed, no need show");
                } else {
                    BaseMode imageMode = imageModes.get(realMode.mData);
                    if (imageMode != null && realMode instanceof BackupImageMode) {
                        BackupImageMode backupMode = ((BackupImageMode) realMode);
                        BackupImageInfo backupImageInfo = new BackupImageInfo();
                        backupImageInfo.isThumbnail = backupMode.isThumbnail;
                        //当备份数据有mPhotoNode的时候，才算该数据初始化成功
                        backupImageInfo.isInitFinish = backupMode.mPhotoNode != null ? true : false;
                        backupImageInfo.lastShowTime = backupMode.lastShowTime;
                        backupImageInfo.nid = backupMode.nid;
                        ((ImageMode) imageMode).mBackupInfoMode = backupImageInfo;

                        ((ImageMode) imageMode).mModeType = 3;
                    } else if (imageMode == null && realMode instanceof ServerImageMode) {
                        ServerImageMode serverMode = ((ServerImageMode) realMode);
                        ServerImageInfo serverImageInfo = new ServerImageInfo();
                        serverImageInfo.previewUrl = serverMode.previewUrl;
                        serverImageInfo.thumbnailUrl = serverMode.thumbnailUrl;
                        serverImageInfo.nid = serverMode.nid;
                        serverMode.mBackupInfoMode = serverImageInfo;
                        serverMode.mModeType = 2;
                        imageModes.put(serverMode.nid, serverMode);
                    }
                }
            }
        }
    }

}
