package com.qihoo.gallery.image;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.qihoo.gallery.thumbnail.ThumbnailCacheManager;
import com.qihoo.gallery.thumbnail.ThumbnailUtils2;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.ScreenUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ExifRotatingDiskCache extends UnlimitedDiskCache {
    public static final Bitmap.CompressFormat JPEG_FORMAT = Bitmap.CompressFormat.JPEG;

    public ExifRotatingDiskCache(File cacheDir) {
        this(cacheDir, (File)null);
    }

    public ExifRotatingDiskCache(File cacheDir, File reserveCacheDir) {
        this(cacheDir, reserveCacheDir, new LoggingHashCodeFileNameGenerator());
    }

    public ExifRotatingDiskCache(File cacheDir, File reserveCacheDir, FileNameGenerator fileNameGenerator) {
        super(cacheDir, reserveCacheDir, fileNameGenerator);
        // Quality 70 and JPEG are used when the base cache compresses a Bitmap it is asked to
        // save.
        this.compressQuality = 70;
        this.compressFormat = Bitmap.CompressFormat.JPEG;
    }

    @Override
    public boolean save(String imageUri, InputStream imageStream, IoUtils.CopyListener listener) throws IOException {
        boolean thumbSaved = false;
        int exif;
        if (PresetImageLoader.hasPrefix("original://", imageUri)) {
            // "original://" images are decoded at half screen size and stored in the thumbnail cache instead
            int halfWidth = ScreenUtils.getScreenWidth(AppContext.getAppContext()) / 2;
            int halfHeight = ScreenUtils.getScreenHeight(AppContext.getAppContext()) / 2;
            String sourcePath = ImageDownloader.Scheme.FILE.crop(PresetImageLoader.stripPrefix("original://", imageUri));
            // EXIF is read only for JPEG files; anything else gets normal orientation, which means
            // no rotation.
            if (ThumbnailUtils2.isJpeg(sourcePath)) {
                ExifInterface exifInterface = new ExifInterface(sourcePath);
                exif = exifInterface.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);
            }else{
                exif = ExifInterface.ORIENTATION_NORMAL;
            }
            // Example: a 1080x1920 screen gives halves of 540 and 960, so 540 becomes the decode
            // target.
            int shortestPx = Math.min(halfWidth, halfHeight);
            int targetMemorySize = ThumbnailUtils2.computePixelBudget(sourcePath, shortestPx);

            // Skipped when a medium-size entry already exists for the path, so repeated loads do
            // not queue the same decode twice.
            if(!ThumbnailCacheManager.getInstance().hasMediumCache(sourcePath)){
                Bitmap sampledShortestBm = ThumbnailUtils2.rotateBitmap(
                        ThumbnailUtils2.decodeSampled(sourcePath, shortestPx, targetMemorySize), exif);
                if (sampledShortestBm != null) {
                    saveBitmap(sourcePath, sampledShortestBm);
                }
            }
        } else {
            thumbSaved = super.save(imageUri, imageStream, listener);
        }
        return thumbSaved;
    }

    private void saveBitmap(String sourcePath, Bitmap targetBm) throws FileNotFoundException {
        ThumbnailCacheManager.getInstance().enqueueSave(targetBm, sourcePath, false);
    }
}
