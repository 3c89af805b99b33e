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
        if (albumName.equals(lhs.mBucketDisplayName)) {
            // The long subtraction can overflow for extreme values, which would turn the order
            // around.
            if (lhs.mDateTaken - rhs.mDateTaken < 0) {
                return 1;
            } else if (lhs.mDateTaken == rhs.mDateTaken) {
                return 0;
            }
        } else {
            if (lhs.mDateModified - rhs.mDateModified < 0) {
                return 1;
            } else if (lhs.mDateModified == rhs.mDateModified) {
                return 0;
            }
        }
        return -1;
    }
}
