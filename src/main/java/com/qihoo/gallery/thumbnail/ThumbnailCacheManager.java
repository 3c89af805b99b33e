/*
 * Maps image paths to cached thumbnail files and writes those files off the calling thread.
 * enqueueSave puts SaveTask objects on an unbounded deque. The SaveWorker started by the single
 * instance drains that deque. Each task writes either a medium file into the app's image cache
 * directory or a small file under external storage, skipping files that already exist.
 * compressImage writes a screen-sized copy of an image next to the original, copies the original's
 * EXIF tags onto it, and queues the original's embedded EXIF thumbnail as a small cache file.
 */
package com.qihoo.gallery.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.text.TextUtils;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.qihoo.gallery.config.ImageConfig;
import com.qihoo.gallery.helper.ExifWriter;
import com.qihoo.gallery.storage.GalleryStorage;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.BitmapUtils;
import com.qihoo.utils.Logger;
import com.qihoo.utils.ScreenUtils;
import com.qihoo.utils.StorageUtils2;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class ThumbnailCacheManager {
    /**
     * Unbounded, so add never blocks the caller, and queued bitmaps stay in memory until the
     * worker saves them.
     */
    private BlockingDeque<SaveTask> queue = new LinkedBlockingDeque<>();
    private SaveWorker worker = new SaveWorker(queue);

    /**
     * Holder class idiom: the instance, and with it the worker thread, is created on the first
     * getInstance call.
     */
    public static class Holder {
        private static ThumbnailCacheManager instance = new ThumbnailCacheManager();
    }

    public static ThumbnailCacheManager getInstance() {
        return Holder.instance;
    }

    public void enqueueSave(Bitmap bitmap, String path, boolean isSmall) {
        // A null bitmap or an empty path is dropped without notice.
        if (bitmap != null && !TextUtils.isEmpty(path)) {
            queue.add(new SaveTask(bitmap, path, isSmall));
        }
    }

    public boolean hasMediumCache(String imagePath) {
        return TextUtils.isEmpty(imagePath) ? false : new File(getMediumCachePath(imagePath)).exists();
    }

    public boolean hasSmallCache(String imagePath) {
        return TextUtils.isEmpty(imagePath) ? false : new File(getSmallCachePath(imagePath)).exists();
    }

    public boolean hasSdSmallCache(String imagePath) {
        return TextUtils.isEmpty(imagePath) ? false : new File(getSdSmallCachePath(imagePath)).exists();
    }

    public String getMediumCachePath(String imagePath) {
        return new File(new File(GalleryStorage.getImageCacheDirectory(), "medium").getAbsolutePath(), new HashCodeFileNameGenerator().generate("original://" + ImageDownloader.Scheme.FILE.wrap(imagePath))).getAbsolutePath();
    }

    public String getSdMediumCachePath(String imagePath) {
        // Same file name as the medium path, but under a medium folder at the external storage
        // root instead of the image cache directory.
        return new File(new File(StorageUtils2.getExternalStoragePath(), "medium").getAbsolutePath(), new HashCodeFileNameGenerator().generate("original://" + ImageDownloader.Scheme.FILE.wrap(imagePath))).getAbsolutePath();
    }

    public String getSmallCachePath(String imagePath) {
        // Small files sit beside their medium file with an _s suffix.
        return getMediumCachePath(imagePath) + "_s";
    }

    public String getSdSmallCachePath(String imagePath) {
        return getSdMediumCachePath(imagePath) + "_s";
    }

    /**
     * Returns the path of the scaled temp file, or null when the source file is missing; an
     * IOException while reading EXIF still returns the temp path, only without queuing an EXIF
     * thumbnail.
     */
    public String compressImage(String path) {
        String tempPath = createTempScaled(path);
        if (TextUtils.isEmpty(tempPath)) {
            return null;
        }
        File scaleFile = new File(tempPath);
        if (scaleFile == null || !scaleFile.exists()) {
            return null;
        }
        File originFile = new File(path);
        ExifWriter.rewriteExifTags(originFile, scaleFile, null);
        try {
            ExifInterface exif = new ExifInterface(path);
            byte[] exifThumb = exif.getThumbnail();
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only images with an embedded EXIF thumbnail queue a small cache file; it is fitted
            // to the stored aspect ratio and rotated upright before saving, matching the upright
            // files that buildThumbnail expects on disk.
            if (exifThumb != null) {
                Bitmap bm = BitmapFactory.decodeByteArray(exifThumb, 0, exifThumb.length);
                ThumbnailUtils2.ThumbnailResult sizedThumbBitmap = new ThumbnailUtils2.ThumbnailResult();
                sizedThumbBitmap.bitmap = bm;
                ThumbnailUtils2.scaleToMode(path, sizedThumbBitmap);
                sizedThumbBitmap.bitmap = ThumbnailUtils2.rotateBitmap(sizedThumbBitmap.bitmap, orientation);
                enqueueSave(sizedThumbBitmap.bitmap, path, true);
            }
        } catch (IOException e) {
            return tempPath;
        }
        return tempPath;
    }

    public boolean isCompressed(String path) {
        // The maker note InfiniteGallery marks an image as already compressed; any other value,
        // including null, gives false.
        boolean isCompressed = "InfiniteGallery".equals(ExifWriter.getMakerNote(path));
        if (isCompressed) {
            Logger.debug("BackupDataManager", path + ": this photo has compressed, no need to be compress any more");
        }
        return isCompressed;
    }

    private String createTempScaled(String path) {
        String tmpPath = null;
        if (new File(path).exists()) {
            Context context = AppContext.getAppContext();
            // Bounds the decode by the shorter screen side, for example 1080 on a 1080x1920
            // screen, and uses that side both as the target and as the base of the pixel budget.
            int maxLength = Math.min(ScreenUtils.getScreenWidth(context), ScreenUtils.getScreenHeight(context));
            int w = maxLength;
            Bitmap bitmap = ThumbnailUtils2.decodeSampled(path, maxLength, ThumbnailUtils2.computePixelBudget(path, w));
            // The temp file sits next to the original with .tmp appended and is written at quality
            // 100 in the configured format.
            tmpPath = path + ".tmp";
            BitmapUtils.saveToFile(bitmap, new File(tmpPath), 100, ImageConfig.COMPRESS_FORMAT);
        }
        return tmpPath;
    }

    /**
     * Starting the worker in the private constructor ties exactly one worker thread to the
     * singleton.
     */
    private ThumbnailCacheManager() {
        worker.start();
    }

    /**
     * One pending write: the bitmap, the source image path its cache name is built from, and
     * whether it is a small or a medium thumbnail.
     */
    public static class SaveTask {
        Bitmap bitmap;
        String path;
        boolean isSmall;

        public SaveTask(Bitmap bitmap, String path, boolean isSmall) {
            this.bitmap = bitmap;
            this.path = path;
            this.isSmall = isSmall;
        }

        public void save() {
            ThumbnailCacheManager cacheManager = ThumbnailCacheManager.getInstance();
            String mediumPath = cacheManager.getMediumCachePath(path);
            // Small files go to the external-storage path, the one hasSdSmallCache checks and
            // buildThumbnail reads back; medium files go to the image cache directory.
            String smallPath = cacheManager.getSdSmallCachePath(path);
            File mediumFile = new File(mediumPath);
            // An existing file is never overwritten, so repeated enqueues for the same path write
            // once; both kinds are saved as JPEG at quality 100.
            if (!isSmall && !mediumFile.exists()) {
                BitmapUtils.saveToFile(bitmap, new File(mediumPath), 100, Bitmap.CompressFormat.JPEG);
            } else if (isSmall) {
                File smallFile = new File(smallPath);
                if (!smallFile.exists()) {
                    BitmapUtils.saveToFile(bitmap, new File(smallPath), 100, Bitmap.CompressFormat.JPEG);
                }
            }
        }
    }
}
