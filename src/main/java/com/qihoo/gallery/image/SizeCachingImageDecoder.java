package com.qihoo.gallery.image;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SizeCachingImageDecoder extends BaseImageDecoder {


    /**
     * Shared by all instances and threads; decoding the same URI again overwrites its entry.
     */
    static Map<String, ImageSize> sizeCache = new ConcurrentHashMap<>();

    public static ImageSize getCachedSize(String uri) {
        // Null and empty URIs return null without a lookup, since ConcurrentHashMap rejects null
        // keys.
        return TextUtils.isEmpty(uri) ? null : sizeCache.get(uri);
    }


    public SizeCachingImageDecoder() {
        // false turns off the base decoder's logging.
        super(false);
    }

    @Override
    protected ImageFileInfo defineImageSizeAndRotation(InputStream imageStream,
            ImageDecodingInfo decodingInfo) throws IOException {
        ImageFileInfo returnValue = super.defineImageSizeAndRotation(imageStream,
                stripOriginalScheme(decodingInfo));
        // Keyed by the original URI rather than the stripped one, so lookups use the URI callers
        // gave the loader.
        sizeCache.put(decodingInfo.getOriginalImageUri(), returnValue.imageSize);
        return returnValue;
    }

    private ImageDecodingInfo stripOriginalScheme(ImageDecodingInfo imageDecodingInfo) {
        String imageUri = imageDecodingInfo.getImageUri();
        ImageDecodingInfo returnValue = imageDecodingInfo;
        if (PresetImageLoader.hasPrefix("original://", imageUri)) {
            String filePath = PresetImageLoader.stripPrefix("original://", imageUri);
            ImageScaleType imageScaleType = imageDecodingInfo.getImageScaleType();
            Object extraForDownloader = imageDecodingInfo.getExtraForDownloader();
            boolean considerExifParams = imageDecodingInfo.shouldConsiderExifParams();
            BitmapFactory.Options decodingOptions = imageDecodingInfo.getDecodingOptions();

            // Only the settings the decoder reads are carried over; the caller's other options are
            // dropped.
            DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                    .imageScaleType(imageScaleType)
                    .extraForDownloader(extraForDownloader)
                    .considerExifParams(considerExifParams)
                    .decodingOptions(decodingOptions)
                    .build();
            // Key, original URI, target size, view scale type and downloader are kept, so only the
            // image URI changes.
            returnValue = new ImageDecodingInfo(imageDecodingInfo.getImageKey(),
                    filePath,
                    imageDecodingInfo.getOriginalImageUri(),
                    imageDecodingInfo.getTargetSize(),
                    imageDecodingInfo.getViewScaleType(),
                    imageDecodingInfo.getDownloader(),
                    displayImageOptions);
        }
        return returnValue;
    }
}
