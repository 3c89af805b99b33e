/*
 * Orders items inside a folder bucket newest first, using date taken for the camera album named by
 * the photo_album_name string and date modified for every other folder.
 */
package com.qihoo.gallery.data.bucket;

import com.qihoo.gallery.R;
import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.utils.AppContext;

import java.util.Comparator;

class ModeTimeComparator implements Comparator {
    final BucketDataManager manager;
    String albumName;

    ModeTimeComparator(BucketDataManager manager) {
        this.manager = manager;
        albumName = AppContext.getAppContext().getString(R.string.photo_album_name);
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByAlbumTime((BaseMode) lhs, (BaseMode) rhs);
    }

    /**
     * 根据相册不同的时间类型实现倒序排列
     */
    public int compareByAlbumTime(BaseMode lhs, BaseMode rhs) {
        // Each item is ordered by the time type of its own album, newest first.
        long lhsTime = albumName.equals(lhs.mBucketDisplayName) ? lhs.mDateTaken : lhs.mDateModified;
        long rhsTime = albumName.equals(rhs.mBucketDisplayName) ? rhs.mDateTaken : rhs.mDateModified;
        // The arguments are swapped for descending order: lhs 5 and rhs 9 give Long.compare(9, 5)
        // = 1, so rhs sorts first.
        return Long.compare(rhsTime, lhsTime);
    }
}
