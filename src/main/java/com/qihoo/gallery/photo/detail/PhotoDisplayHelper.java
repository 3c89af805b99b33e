/*
 * Chooses how to show one media item in the detail view: videos go to the video display helper,
 * server backup previews load from their preview URL, and local images show a cached medium or
 * small thumbnail before the full-size original. Local images reach the original in one of two
 * ways. With shouldShowSmall, the thumbnail is decoded at once on the calling thread and the
 * original is requested straight after. Otherwise the thumbnail goes through the image loader from
 * disk only, and ReloadOnLoadListener requests the original when that load completes. Animated
 * originals are set as an AnimatedDrawableMarker; other originals use LongImageLoadListener, which
 * re-shows very long or very wide bitmaps through AnimatedDrawable.
 */
package com.qihoo.gallery.photo.detail;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.Model.ImageMode;
import com.qihoo.gallery.data.Model.ServerImageInfo;
import com.qihoo.gallery.data.Model.VideoMode;
import com.qihoo.gallery.image.BaseImageLoadListener;
import com.qihoo.gallery.image.ImageDisplayHelper;
import com.qihoo.gallery.image.PresetImageLoader;
import com.qihoo.gallery.thumbnail.ThumbnailCacheManager;
import com.qihoo.photoview.AnimatedDrawable;
import com.qihoo.photoview.PhotoView;
import com.qihoo.photoview.drawable.AnimatedDrawableMarker;
import com.qihoo.utils.BitmapUtils;
import com.qihoo.utils.ScreenUtils;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.ImageTypeUtils;

import java.io.File;

/**
 * 展示不同类型和状态的图片/视频详情.
 */
class PhotoDisplayHelper {

    /**
     * Listener for original images. After the base handling, it acts only when the target is a
     * PhotoView and one side of the bitmap is more than four times the other.
     */
    public static class LongImageLoadListener extends BaseImageLoadListener {

        @Override
        public void onLoadingComplete(String imageUri, View view,
                                      Bitmap loadedImage) {
            super.onLoadingComplete(imageUri, view, loadedImage);
            if (view instanceof PhotoView) {
                // 宽高比超过4倍的长图单独处理
                if (loadedImage.getWidth() * 4f < loadedImage.getHeight()
                        || loadedImage.getHeight() * 4f < loadedImage.getWidth()) {
                    // Example: a 300x1500 bitmap passes because 300*4 = 1200 < 1500, but 300x1200
                    // does not, since the comparison is strict; the URI is turned back into a
                    // plain path first.
                    AnimatedDrawable.display((ImageView) view, toOriginalUri
                            (imageUri), null, loadedImage, null);
                }
            }
        }
    }

    static void displayMode(BaseMode mode, ImageView imageView, boolean shouldShowSmall) {
        // A null mode leaves the view showing whatever it already had.
        if (mode == null) return;

        if (mode instanceof VideoMode) {
            ImageDisplayHelper.displayVideoUrl((VideoMode) mode, imageView, null);
        }

        //判断是否为服务器的preview图
        else if (isServerPreview(mode)) {
            // isServerPreview has already checked the ImageMode and ServerImageInfo types, so
            // these casts cannot fail.
            String previewUrl = ((ServerImageInfo) ((ImageMode) mode).mBackupInfoMode).previewUrl;
            ImageLoader.getInstance().displayImage(previewUrl, imageView, PresetImageLoader.loadingAnimOptions, new BaseImageLoadListener());
        }

        else if (mode instanceof ImageMode) {
            boolean hasMedium = ThumbnailCacheManager.getInstance().hasMediumCache(mode.mData);
            boolean hasSmall;

            // A small thumbnail counts if it exists in either the regular small cache or the sd
            // small cache.
            hasSmall = ThumbnailCacheManager.getInstance().hasSmallCache(mode.mData) || ThumbnailCacheManager.getInstance().hasSdSmallCache(mode.mData);

            String fp1 = ThumbnailCacheManager.getInstance().getMediumCachePath(mode.mData);

            String fp2;
            // The regular small cache wins over the sd cache when both exist; fp1 and fp2 are only
            // used when the matching has-flag is true.
            if (ThumbnailCacheManager.getInstance().hasSmallCache(mode.mData)) {
                fp2 = ThumbnailCacheManager.getInstance().getSmallCachePath(mode.mData);

            } else {
                fp2 = ThumbnailCacheManager.getInstance().getSdSmallCachePath(mode.mData);
            }

            // With no thumbnail of either size, the original is loaded directly.
            if (!hasMedium && !hasSmall) {
                displayOriginalImage(mode, imageView);
            } else {
                if (shouldShowSmall) {
                    // The medium thumbnail is preferred over the small one whenever both exist.
                    String cachePath = hasMedium ? fp1 : fp2;
                    setFileBitmap(cachePath, imageView);
                    displayOriginalImage(mode, imageView);
                } else {
                    // 先使用small或者medium缓存加载, 再回调显示原图
                    String filePath = hasMedium ? fp1 : fp2;
                    // The original is requested only from ReloadOnLoadListener's completion
                    // callback, so it is not started until the cached thumbnail has finished
                    // loading.
                    ImageDisplayHelper.displayFileWithListener(filePath, imageView, new ReloadOnLoadListener(mode, imageView), PresetImageLoader.diskOnlyOptions);
                }
            }
        }
    }

    /**
     * Animated files are read straight from the mData path into a drawable, and any failure is
     * swallowed, leaving the current image in place. Other files go through the loader with RGB565
     * copy options.
     */
    static void displayOriginalImage(BaseMode mode, ImageView imageView) {
        if (ImageTypeUtils.isAnimated(mode.mData)) {
            try {
                AnimatedDrawableMarker drawable = new AnimatedDrawableMarker(new File(mode.mData));
                imageView.setImageDrawable(drawable);
            } catch (Exception ignored) {

            }
        } else {
            ImageDisplayHelper.displayOriginal(mode.mData, imageView, new LongImageLoadListener(),
                    PresetImageLoader.diskRgb565CopyOptions);
        }
    }

    /**
     * True only for an ImageMode whose mModeType is 2 and whose backup info is a ServerImageInfo.
     */
    private static boolean isServerPreview(BaseMode mode) {
        return mode instanceof ImageMode &&
                2 == ((ImageMode) mode).mModeType &&
                ((ImageMode) mode).mBackupInfoMode != null &&
                ((ImageMode) mode).mBackupInfoMode instanceof ServerImageInfo;
    }

    /**
     * Decodes the file bounded by the screen width and height and tells a PhotoView the bitmap
     * size before showing it. If decoding yields null, setImageBitmap(null) clears the view.
     */
    private static void setFileBitmap(String path, ImageView imageView) {
        int screenWidth = ScreenUtils.getScreenWidth(AppContext.getAppContext());
        int screenHeight = ScreenUtils.getScreenHeight(AppContext.getAppContext());

        Bitmap bitmap = BitmapUtils.decodeFile(new File(path), screenWidth, screenHeight);

        if (imageView instanceof PhotoView) {
            if (bitmap != null) {
                ((PhotoView) imageView).setImageSize(bitmap.getWidth(), bitmap.getHeight());
            }
        }

        imageView.setImageBitmap(bitmap);
    }

    private static String toOriginalUri(String path) {
        return !TextUtils.isEmpty(path) ? ImageDownloader.Scheme.FILE.crop(
                PresetImageLoader.stripPrefix("original://",
                        path)) : path;
    }

}
