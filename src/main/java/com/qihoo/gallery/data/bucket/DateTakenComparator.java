/*
 * Orders media by date taken, newest first. For example, items taken at 200 and 100 compare as -1,
 * so 200 comes first, and equal times give 0.
 */
package com.qihoo.gallery.data.bucket;

import com.qihoo.gallery.data.Model.BaseMode;

import java.util.Comparator;

class DateTakenComparator implements Comparator {
    final BucketDataManager manager;

    DateTakenComparator(BucketDataManager manager) {
        this.manager = manager;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByDateTaken((BaseMode) lhs, (BaseMode) rhs);
    }

    /**
     * 根据时间实现倒序排列
     */
    public int compareByDateTaken(BaseMode lhs, BaseMode rhs) {
        if (lhs.mDateTaken - rhs.mDateTaken < 0) {
            return 1;
        } else if (lhs.mDateTaken == rhs.mDateTaken) {
            return 0;
        }
        return -1;
    }
}
