/*
 * Serves as the image loader's downloader, builds the loader configuration, and holds the display
 * option presets shared across the gallery. The constructor installs this instance as the
 * downloader together with SizeCachingImageDecoder and ExifRotatingDiskCache. URIs carrying the
 * custom prefixes that ImageDisplayHelper adds reach getStreamFromOtherSource, which returns
 * generated thumbnail bytes or a stream of the underlying file. The presets form a chain of
 * cloneFrom copies, each overriding a few settings of its parent.
 */
package com.qihoo.gallery.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.qihoo.gallery.R;
import com.qihoo.gallery.data.bucket.ThumbnailDataManager;
import com.qihoo.utils.Logger;
import com.qihoo.utils.ScreenUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PresetImageLoader extends BaseImageDownloader {
    /**
     * Also installed as the loader default, so requests without explicit options use these
     * settings.
     */
    private static final DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
            .imageScaleType(ImageScaleType.EXACTLY)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .showImageOnFail(R.drawable.img_error)
            .showImageOnLoading(R.drawable.img_default)


            .considerExifParams(true)
            .build();

    //加载失败时显示
    public static final DisplayImageOptions grayErrorOptions = new DisplayImageOptions.Builder()
            .cloneFrom(defaultOptions).showImageOnFail(R.drawable.img_error_gray)
            .showImageOnLoading(0)
            .build();
    /**
     * Inherits the gray error image and the empty loading image, and adds a rounding displayer
     * with radius 500.
     */
    public static final DisplayImageOptions roundedOptions = new DisplayImageOptions.Builder()
                .cloneFrom(grayErrorOptions)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new RoundedBitmapDisplayer(500))
                .build();

    /**
     * Although it clones the rounded preset, both memory and disk caching are off, so each display
     * reads the source again.
     */
    public static final DisplayImageOptions noMemoryCacheOptions = new DisplayImageOptions.Builder()
            .cloneFrom(roundedOptions)
            .cacheInMemory(false).cacheOnDisk(false)
            .build();

    public static final DisplayImageOptions loadingBackgroundOptions = new DisplayImageOptions.Builder()
            .cloneFrom(defaultOptions)
            .showImageOnLoading(R.drawable.iamge_bg)
            .build();

    /**
     * RGB_565 stores two bytes per pixel instead of four, halving decoded memory; results are
     * cached in memory only.
     */
    public static final DisplayImageOptions rgb565Options = new DisplayImageOptions.Builder()
            .cloneFrom(grayErrorOptions)
            .cacheOnDisk(false)
            .cacheInMemory(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    public static final DisplayImageOptions rgb565BackgroundOptions = new DisplayImageOptions.Builder()
            .cloneFrom(rgb565Options)
            .showImageOnLoading(R.drawable.iamge_bg)
            .build();

    /**
     * ImageScaleType.NONE decodes at full size with no subsampling, so large sources cost their
     * full pixel memory.
     */
    public static final DisplayImageOptions noScaleOptions = new DisplayImageOptions.Builder()
            .cloneFrom(rgb565Options)
            .showImageOnLoading(R.drawable.iamge_bg)
            .imageScaleType(ImageScaleType.NONE)
            .build();

    public static final DisplayImageOptions diskRgb565Options = new DisplayImageOptions.Builder()
            .cloneFrom(grayErrorOptions)
            .cacheOnDisk(true)
            .cacheInMemory(false)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * Same settings as diskRgb565Options.
     */
    public static final DisplayImageOptions diskRgb565CopyOptions = new DisplayImageOptions.Builder()
            .cloneFrom(grayErrorOptions)
            .cacheOnDisk(true)
            .cacheInMemory(false)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    public static final DisplayImageOptions loadingAnimOptions = new DisplayImageOptions.Builder()
            .cloneFrom(defaultOptions)
            .cacheOnDisk(true)
            .cacheInMemory(false)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .showImageOnLoading(R.drawable.loading_anim)
            .build();

    /**
     * Clones a preset that already has memory caching off and turns disk caching off too, so
     * neither cache is used.
     */
    public static final DisplayImageOptions diskOnlyOptions = new DisplayImageOptions.Builder()
            .cloneFrom(diskRgb565Options)
            .cacheOnDisk(false)
            .build();

    int[] intHolder = new int[1];

    private final ImageLoaderConfiguration configuration;

    public PresetImageLoader(boolean isDebugEnabled, Context context, File cacheDir) {
        super(context);
        // NORM_PRIORITY - 2 is priority 3. The extra disk cache options cap images written to disk
        // at half the screen width and height, with no post-processor.
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .threadPoolSize(3)
                .denyCacheImageMultipleSizesInMemory()
                .imageDownloader(this)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .memoryCacheSizePercentage(25) // memory cache size = 25% of available heap
                .imageDecoder(new SizeCachingImageDecoder())
                .diskCache(new ExifRotatingDiskCache(cacheDir))


                .diskCacheExtraOptions(ScreenUtils.getScreenWidth(context) / 2,
                        ScreenUtils.getScreenHeight(context) / 2, null)
                .defaultDisplayImageOptions(defaultOptions);
        // Debug logging must be enabled before build, because the built configuration is fixed.
        if (isDebugEnabled) configBuilder.writeDebugLogs();

        configuration = configBuilder.build();
    }

    public ImageLoaderConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        if (hasPrefix("thumbnail://", imageUri)) {
            String localPath = stripPrefix("thumbnail://", imageUri);
            byte[] bytes = ThumbnailDataManager.getInstance().generateImageThumbnail(localPath);
            // A null result falls through to the superclass call at the end instead of returning a
            // stream.
            if (bytes != null) {
                return new ByteArrayInputStream(bytes);
            }
            Logger.log("","");
        } else if (hasPrefix("videoThumbnail://", imageUri)) {
            String localPath = stripPrefix("videoThumbnail://", imageUri);
            byte[] bytes = ThumbnailDataManager.getInstance().generateVideoThumbnail(localPath, 1);
            return new ByteArrayInputStream(bytes);
        } else if (hasPrefix("video://", imageUri)) {
            String localPath = stripPrefix("video://", imageUri);
            byte[] bytes = ThumbnailDataManager.getInstance().generateVideoThumbnail(localPath, 2);
            return new ByteArrayInputStream(bytes);
        } else if (hasPrefix("original://", imageUri)) {
            return getStreamFromFile(stripPrefix("original://", imageUri), extra);
        }
        return super.getStreamFromOtherSource(imageUri, extra);
    }

    public static boolean hasPrefix(String thumbnailPrefix, String imageUri) {
        // imageUri must not be null.
        return imageUri.startsWith(thumbnailPrefix);
    }

    public static String stripPrefix(String thumbnailPrefix, String imageUri) {
        return imageUri.substring(thumbnailPrefix.length());
    }

}
