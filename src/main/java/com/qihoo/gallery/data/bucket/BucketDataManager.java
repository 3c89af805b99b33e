/*
 * Keeps the in-memory view of the gallery, built from the media map that DataManager delivers; the
 * manager subscribes to DataManager when it is created. Each load or removal runs refresh, which
 * groups items by folder name into bucketMap and derives the album list from it. It then groups
 * items by formatted date into dateMap and flattens that into the timeline list, handing both
 * results to their listeners on the calling thread. Per-bucket listeners are told afterwards, on
 * the main thread, through BucketDataNotifier. Along the way, preference values are updated for
 * the newest camera photo time, the count of newer photos and an estimated photo count.
 */
package com.qihoo.gallery.data.bucket;

import android.text.TextUtils;

import com.qihoo.gallery.R;
import com.qihoo.gallery.data.Model.AlbumMode;
import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.Model.ImageMode;
import com.qihoo.gallery.data.Model.ImageMoreMode;
import com.qihoo.gallery.data.Model.TitleMode;
import com.qihoo.gallery.data.Model.VideoMode;
import com.qihoo.gallery.facedetect.FaceDataManager;
import com.qihoo.gallery.download.FaceFileManager;
import com.qihoo.gallery.helper.GalleryUtils;
import com.qihoo.gallery.prefs.GalleryPrefs;
import com.qihoo.gallery.residual.ResidualImageUtils;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.Logger;
import com.qihoo.utils.PreferenceUtils;
import com.qihoo.utils.thread.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BucketDataManager implements DataChangeListener<BaseMode> {
    /**
     * Keyed by bucket display name or date-group key; BucketDataNotifier looks each key up in both
     * bucketMap and dateMap.
     */
    Map<String, List<BucketDataChangeListener>> bucketListeners = new HashMap<>();
    /**
     * Folder display name to its items, newest first per ModeTimeComparator, plus the extra
     * "bucket_name_residual" key holding small images.
     */
    Map<String, List<BaseMode>> bucketMap;
    /**
     * Formatted date-taken text to its items, newest first; buildDisplayList also adds the
     * "query_list_get_all" key.
     */
    Map<String, List<BaseMode>> dateMap;
    public boolean dataReady = false;
    private List<AlbumMode> albumList;//各相册的封面
    private List<BaseMode> displayList;//timeline展示图片
    /**
     * The map passed to onMapLoaded is kept by reference, so removals in onListLoaded edit that
     * same map object.
     */
    private Map<String, BaseMode> allModes;
    private Comparator<BaseMode> bucketComparator = new ModeTimeComparator(this);
    private Comparator<BaseMode> dateComparator = new DateTakenComparator(this);
    private DataManager dataCenter;
    private AlbumListListener albumListener;
    private ModeListListener modeListener;
    private static BucketDataManager instance;
    /**
     * Lets saveLastPhotoTakenTime write only once until reload clears it.
     */
    private boolean loaded = false;

    /**
     * After release clears instance, the next call builds a new manager that registers with
     * DataManager again.
     */
    public static BucketDataManager getInstance() {
        if (instance == null) {
            instance = new BucketDataManager();
        }
        return instance;
    }

    private BucketDataManager() {
        dataCenter = DataManager.getInstance();
        dataCenter.addListener(this);
    }

    /**
     * Clearing loaded first makes saveLastPhotoTakenTime store the newest camera time from the
     * current bucketMap before refresh, so the new-photo count computed next is measured from this
     * moment; bucketMap must already have been built.
     */
    public void reload() {
        loaded = false;
        saveLastPhotoTakenTime();
        refresh();
    }

    // add listener for special album
    public void addBucketDataChangeListener(String bucketName, BucketDataChangeListener listener) {
        Logger.log("addOnBucketDataChangeListener");
        List<BucketDataChangeListener> listenerList = bucketListeners.get(bucketName);
        // A listener already registered for this bucket is not added twice.
        if (listenerList != null && !listenerList.contains(listener)) {
            listenerList.add(listener);
        } else if (listenerList == null) {
            listenerList = new ArrayList<BucketDataChangeListener>();
            listenerList.add(listener);
            bucketListeners.put(bucketName, listenerList);
        }
    }

    public void removeBucketDataChangeListener(String bucketName, BucketDataChangeListener listener) {
        Logger.log("removeOnBucketDataChangeListener");
        List<BucketDataChangeListener> listenerList = bucketListeners.get(bucketName);
        if (listenerList != null) {
            listenerList.remove(listener);
        }
    }

    public void setAlbumListener(AlbumListListener l) {
        albumListener = l;
    }

    public void setModeListener(ModeListListener l) {
        modeListener = l;
    }

    private void notifyListeners() {
        // Bucket listeners therefore run on the main thread, while album and timeline listeners
        // were already called on the caller's thread inside refresh.
        ThreadUtils.runOnMainThread(new BucketDataNotifier(this));
    }

    /**
     * Detaches from DataManager and drops the singleton, so getInstance afterwards creates and
     * registers a fresh manager.
     */
    public void release() {
        if (dataCenter != null) {
            dataCenter.removeListener(this);
            dataCenter = null;
        }
        bucketListeners.clear();
        bucketListeners = null;

        instance = null;
    }

    @Override
    public void onMapLoaded(Map<String, BaseMode> map) {
        allModes = map;
        refresh();
        notifyListeners();
    }

    @Override
    public void onListLoaded(List<BaseMode> list) {
        for (BaseMode mode : list) {
            // Items are removed by their mData path, which is the key of allModes; onMapLoaded
            // must have run first so allModes is set.
            allModes.remove(mode.mData);
        }
        refresh();
        notifyListeners();
    }

    /**
     * Order matters: buildAlbumList reads the bucketMap that parseBucketData just built, and
     * buildDisplayList reads the dateMap from buildDateGroups.
     */
    private void refresh() {
        //图片数据重新加载
        parseBucketData(allModes);
        //相册列表重新加载，封面、文件夹名、数量会更改
        albumList = buildAlbumList();
        if (albumListener != null) {
            albumListener.onAlbumsChanged(albumList);
        }
        //时间列表重新加载，内容会更改
        buildDateGroups(allModes);
        //根据时间列表创建图片展示列表
        displayList = buildDisplayList();
        if (modeListener != null) {
            modeListener.onModesChanged(displayList);
        }
        dataReady = true;
        // getBucketModes returns an empty list rather than null, so the face scan starts whenever
        // FaceFileManager reports the face file ready.
        List<BaseMode> cameraModes = getBucketModes(AppContext.getAppContext().getString(R.string.photo_album_name));
        if (cameraModes != null && FaceFileManager.getInstance().isFaceFileReady(AppContext.getAppContext())) {
            FaceDataManager.getInstance().scanAlbum(true);
        }
    }

    //记录最新的拍摄照片时间
    private void saveLastPhotoTakenTime() {
        // The camera bucket is sorted by date taken, newest first, so element 0 carries the latest
        // time.
        if (!loaded) {
            loaded = true;
            List<BaseMode> modes = bucketMap.get(AppContext.getAppContext().getString(R.string.photo_album_name));
            if (modes != null && modes.size() > 0) {
                PreferenceUtils.putValue("sp_key_last_photo_taken_time", modes.get(0).mDateTaken);
            }
        }
    }

    public void requestAlbumList(AlbumListListener l) {
        // The passed listener gets only an immediate answer; when the list is not built yet,
        // loading starts and the result goes to the listener set by setAlbumListener.
        if (albumList != null) {
            l.onAlbumsChanged(albumList);
        } else {
            dataCenter.init();
        }
    }

    public void requestDisplayList(ModeListListener l) {
        if (displayList != null) {
            l.onModesChanged(displayList);
        } else {
            dataCenter.init();
        }
    }

    public List<BaseMode> getBucketModes(String bucket) {
        // Returns a copy, or an empty list when the maps are not built or the bucket is unknown.
        return bucketMap != null && bucketMap.get(bucket) != null ?
                new ArrayList<BaseMode>(bucketMap.get(bucket)) : new ArrayList<BaseMode>();
    }

    public List<BaseMode> getDateModes(String date) {
        // Returns a copy of the group; the result is null only before any date grouping exists.
        return dateMap != null ? new ArrayList<BaseMode>(dateMap.get(date)) : null;
    }

    /**
     * 按照DateModified倒序排列
     */
    private void parseBucketData(Map<String, BaseMode> all) {
        if (all == null) {
            return;
        }
        Logger.log("BucketDataManager", "parseBucketData");
        String photoAlbumName = AppContext.getAppContext().getString(R.string.photo_album_name);
        // Defaults to 0 when nothing is stored, in which case the new-photo count below is
        // computed but not saved.
        long lastPhotoTakenTime = (Long) PreferenceUtils.getValue("sp_key_last_photo_taken_time", 0L);
        List<BaseMode> sortedModes = new ArrayList<>(all.values());
        Map<String, List<BaseMode>> tmpMap = new LinkedHashMap<>();
        int newPhotoNums = 0;
        for (BaseMode mode : new ArrayList<>(sortedModes)) {
            // Lists keep items in first-seen order and folders in first-seen order; sortBuckets
            // orders the items later.
            if (tmpMap.get(mode.mBucketDisplayName) != null) {
                tmpMap.get(mode.mBucketDisplayName).add(mode);
            } else {
                List<BaseMode> list = new ArrayList<>();
                list.add(mode);
                tmpMap.put(mode.mBucketDisplayName, list);
            }

            //更新最新图片数量
            if (photoAlbumName.equals(mode.mBucketDisplayName) && mode.mDateTaken > lastPhotoTakenTime) {
                newPhotoNums++;
            }

            //归集小图文件夹
            addToResidualBucket(mode, tmpMap);
        }
        if (lastPhotoTakenTime > 0) {
            PreferenceUtils.putValue("sp_key_new_photo_nums", newPhotoNums);
        }

        //在Map中按dateModified重新排序
        bucketMap = sortBuckets(tmpMap);

        //小图文件夹
        updateResidualCount();

        // Runs after bucketMap is replaced, so the first load saves its time from the new data;
        // this call does nothing until reload clears loaded again.
        saveLastPhotoTakenTime();

        long picAverageSize = computeAverageSize();
        PreferenceUtils.putValue("sp_key_average_pic_size", GalleryUtils.estimatePhotoCount(picAverageSize));
    }

    //归集小图文件夹
    private void addToResidualBucket(BaseMode mode, Map<String, List<BaseMode>> tmpMap) {
        if (ResidualImageUtils.isSmallImage(mode)) {
            if (tmpMap.get("bucket_name_residual") != null) {
                tmpMap.get("bucket_name_residual").add(mode);
            } else {
                List<BaseMode> list = new ArrayList<>();
                list.add(mode);
                tmpMap.put("bucket_name_residual", list);
            }
        }
    }

    //小图文件夹
    private void updateResidualCount() {
        List<BaseMode> residualList = bucketMap.get("bucket_name_residual");
        // An absent residual bucket reports a count of 0.
        int cleanCount = residualList == null ? 0 : residualList.size();
        ResidualImageUtils.reportCleanCount(cleanCount);
    }

    private long computeAverageSize() {
        List<BaseMode> sortedModes = bucketMap.get(AppContext.getAppContext().getString(R.string.photo_album_name));
        if (sortedModes == null) {
            // Used when there is no camera album.
            return 2000000;
        }
        // Samples at most the 10 newest camera items; video sizes are not added but still count in
        // the divisor, e.g. four 3,000,000-byte images and one video give 12,000,000 / 5 =
        // 2,400,000.
        int max = Math.min(sortedModes.size(), 10);
        long sum = 0;
        for (int i = 0; i < max; i++) {
            BaseMode mode = sortedModes.get(i);
            if (mode instanceof ImageMode) {
                sum += ((ImageMode) mode).mSize;
            }
        }
        return sum / max;
    }

    private Map<String, List<BaseMode>> sortBuckets(Map<String, List<BaseMode>> map) {
        // Sorts each list in place and copies the entries into a new LinkedHashMap, keeping folder
        // order as first seen.
        List<Map.Entry<String, List<BaseMode>>> modeList = new ArrayList<>(map.entrySet());
        Map<String, List<BaseMode>> bucketMap = new LinkedHashMap<>();
        for (Map.Entry<String, List<BaseMode>> e : modeList) {
            Collections.sort(e.getValue(), bucketComparator);
            bucketMap.put(e.getKey(), e.getValue());
        }
        return bucketMap;
    }

    /**
     * buildAlbumList after sortBuckets.
     */
    private List<AlbumMode> buildAlbumList() {
        List<AlbumMode> albumModes = new ArrayList<>();
        // The leading comma means a folder matches only as a whole entry followed by a comma, e.g.
        // stored "/sdcard/A," gives ",/sdcard/A," which matches parent /sdcard/A but not
        // /sdcard/AB.
        String hiddenDirs = "," + GalleryPrefs.getString("pre_hide_album", "");
        if (bucketMap != null) {
            for (String key : bucketMap.keySet()) {
                if ("bucket_name_residual".equals(key)) {
                    continue;
                }
                List<BaseMode> modes = bucketMap.get(key);
                if (modes != null && modes.size() != 0) {

                    // Takes the latest mDateModified over images and videos; items of other kinds
                    // count only toward the total.
                    long lastModifyTime = 0;
                    int videoNumber = 0;
                    for (BaseMode item : modes) {
                        if (item instanceof VideoMode) {
                            videoNumber++;
                            if (lastModifyTime < ((VideoMode) item).mDateModified) {
                                lastModifyTime = ((VideoMode) item).mDateModified;
                            }
                        }
                        if (item instanceof ImageMode) {
                            if (lastModifyTime < ((ImageMode) item).mDateModified) {
                                lastModifyTime = ((ImageMode) item).mDateModified;
                            }
                        }
                    }
                    // The cover is the bucket's first, newest item, and its parent directory
                    // identifies the folder for hiding.
                    BaseMode firstMode = modes.get(0);
                    // An album hidden from the albums tab (its folder in pre_hide_album) is left out.
                    if (hiddenDirs.contains("," + new File(firstMode.mData).getParent() + ",")) {
                        continue;
                    }
                    // The image count is the bucket size minus videos, so items that are neither
                    // images nor videos are included in it.
                    albumModes.add(new AlbumMode(firstMode, modes.size() - videoNumber, videoNumber, lastModifyTime));
                    final String cameraBucketName = AppContext.getAppContext().getString(R.string.photo_album_name);
                    // Re-sorted after each add: the camera album first, then the others by latest
                    // modification, newest first.
                    Collections.sort(albumModes, new AlbumBucketComparator(this, cameraBucketName));
                } else {
                    bucketMap.remove(key);
                }

            }
        }

        //将需要置顶的相册移到列表前段
        pinTopAlbums(albumModes);

        return albumModes;
    }

    /**
     * Moves albums whose cover folder is listed in the "pre_pin_top_album" preference to the
     * front, in the order the preference lists them.
     */
    private void pinTopAlbums(List<AlbumMode> albumModes) {
        if (albumModes == null || albumModes.size() == 0) {
            return;
        }
        String topDirs = GalleryPrefs.getString("pre_pin_top_album", "");
        if (!TextUtils.isEmpty(topDirs)) {
            String lName = AppContext.getAppContext().getString(R.string.photo_album_name);
            String[] tops = topDirs.split(",");
            // When the camera album heads the list, pinned albums are placed after it.
            boolean isLHead = lName.equals(albumModes.get(0).mBaseMode.mBucketDisplayName);
            int listIndex = 0;
            for (String path : tops) {
                List<AlbumMode> albums = albumModes;
                for (AlbumMode album : albums) {
                    String topPath = album.mBaseMode.mData;
                    if (topPath.contains(File.separator)) {
                        // Folder of the cover file, taken as the text before the last separator,
                        // e.g. /sdcard/DCIM/a.jpg gives /sdcard/DCIM.
                        topPath = topPath.substring(0, topPath.lastIndexOf(File.separatorChar));
                        if (path.equals(topPath)) {
                            albumModes.remove(album);
                            // With preference "/x,/y" and the camera album first, /x goes to index
                            // 1 and /y to index 2.
                            int pIndex = isLHead ? (listIndex + 1) : listIndex;
                            // albums is the same list and has already shrunk by the removal, so
                            // the index is capped at its size.
                            int mIndex = Math.min(albums.size(), pIndex);
                            albumModes.add(mIndex, album);
                            listIndex++;
                            // Only the first album in this folder is moved; leaving the loop here
                            // also stops iteration over the list just modified.
                            break;
                        }
                    }
                }
            }
        }
    }

    private List<BaseMode> buildDisplayList() {
        String skyTitle = AppContext.getAppContext().getString(R.string.global_date_sky);
        String dayTitle = AppContext.getAppContext().getString(R.string.global_date_day);

        List<BaseMode> rs = new ArrayList<>();
        List<BaseMode> queryGetAll = new ArrayList<>();
        if (dateMap != null) {
            for (String key : dateMap.keySet()) {
                // headId is the index of the group's title entry in the result, and every item in
                // the group gets it.
                int headId = rs.size();
                TitleMode baseMode = new TitleMode(key, -1);
                baseMode.headId = headId;
                rs.add(baseMode);

                List<BaseMode> tmList = dateMap.get(key);
                for (BaseMode t : tmList) {
                    t.headId = headId;
                }

                // Groups whose key contains the day or sky title text are shown in full.
                if (key.contains(dayTitle) || key.contains(skyTitle)) {
                    rs.addAll(tmList);
                    queryGetAll.addAll(tmList);
                } else {
                    // Other groups show at most nine entries; e.g. with 14 items, eight are shown
                    // and the ninth is replaced by an ImageMoreMode with count 5.
                    rs.addAll(tmList.subList(0, Math.min(9, tmList.size())));
                    if (tmList.size() > 9) {
                        BaseMode last = rs.remove(rs.size() - 1);
                        ImageMoreMode moreMode = new ImageMoreMode(last, tmList.size() - 9);
                        moreMode.headId = last.headId;
                        rs.add(moreMode);
                    }
                    // The query list receives the first nine original items, not the more-mode
                    // entry.
                    queryGetAll.addAll(tmList.subList(0, Math.min(9, tmList.size())));
                }
            }
            // Stored under a fixed key in dateMap, so getDateModes and BucketDataNotifier reach it
            // like any date group.
            dateMap.put("query_list_get_all", queryGetAll);
        }

        return rs;
    }

    private void buildDateGroups(Map<String, BaseMode> map) {
        if (map != null) {
            // 按照时间先进行排序
            List<BaseMode> sortedModes = getSortedModes(map);

            dateMap = new LinkedHashMap<>();
            // Items are grouped after a global newest-first sort, so the LinkedHashMap keeps
            // groups in the order of their newest item.
            for (BaseMode mode : sortedModes) {
                if (dateMap.get(mode.mDateTakenFormat) != null) {
                    dateMap.get(mode.mDateTakenFormat).add(mode);
                } else {
                    List<BaseMode> list = new ArrayList<>();
                    list.add(mode);
                    dateMap.put(mode.mDateTakenFormat, list);
                }
            }
            //按时间排列各组内的照片
            List<Map.Entry<String, List<BaseMode>>> modeList = new ArrayList<>(dateMap.entrySet());
            for (Map.Entry<String, List<BaseMode>> e : modeList) {
                Collections.sort(e.getValue(), dateComparator);
                // Putting an existing key keeps its position in the LinkedHashMap, so group order
                // is unchanged.
                dateMap.put(e.getKey(), e.getValue());
            }
        }
    }

    public List<BaseMode> getSortedModes(Map<String, BaseMode> map) {
        // Returns a new list of every item ordered by date taken, newest first; the map itself is
        // left as it is.
        List<BaseMode> sortedModes = new ArrayList<>(map.values());
        if (map != null && !map.isEmpty()) {
            Collections.sort(sortedModes, dateComparator);
        }
        return sortedModes;
    }

    /**
     * 更新某一相册
     */
    public interface BucketDataChangeListener {
        /**
         * Called on the main thread with the list object held in bucketMap or dateMap, not a copy.
         */
        void onBucketChanged(List<BaseMode> items);
    }

    /**
     * 更新相册列表
     */
    public interface AlbumListListener {
        /**
         * Called from refresh on the thread that delivered the data, or directly from
         * requestAlbumList.
         */
        void onAlbumsChanged(List<AlbumMode> albums);
    }

    /**
     * 更新展示图片列表
     */
    public interface ModeListListener {
        /**
         * Called from refresh with the flattened timeline, or directly from requestDisplayList.
         */
        void onModesChanged(List<BaseMode> modes);
    }

}
