/*
 * Orders album cover entries for the album list. Entries whose display name equals the given album
 * name come before all others. Any other pair is ordered by last modification time, newest first.
 */
package com.qihoo.gallery.data.bucket;

import com.qihoo.gallery.data.Model.AlbumMode;

import java.util.Comparator;

class AlbumBucketComparator implements Comparator {
    final BucketDataManager manager;
    final String albumName;

    AlbumBucketComparator(BucketDataManager manager, String albumName) {
        this.manager = manager;
        this.albumName = albumName;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareAlbums((AlbumMode) lhs, (AlbumMode) rhs);
    }

    /**
     * Albums that both carry the named display name compare as equal. Otherwise the named album always goes
     * first.
     */
    public int compareAlbums(AlbumMode lhs, AlbumMode rhs) {
        if (lhs.mBaseMode.mBucketDisplayName.equals(rhs.mBaseMode.mBucketDisplayName) && albumName.equals(lhs.mBaseMode.mBucketDisplayName)) {
            return 0;
        } else if (albumName.equals(lhs.mBaseMode.mBucketDisplayName) && !albumName.equals(rhs.mBaseMode.mBucketDisplayName)) {
            return -1;
        } else if (!albumName.equals(lhs.mBaseMode.mBucketDisplayName) && albumName.equals(rhs.mBaseMode.mBucketDisplayName)) {
            return 1;
        }

        // Reached only when neither entry is the named album, e.g. lhs lastModifyTime 500 and rhs
        // 300 give -1, so lhs sorts first.
        if (rhs.lastModifyTime < lhs.lastModifyTime) {
            return -1;
        } else {
            return rhs.lastModifyTime == lhs.lastModifyTime ? 0 : 1;
        }
    }
}
