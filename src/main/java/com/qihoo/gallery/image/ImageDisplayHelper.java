package com.qihoo.gallery.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qihoo.gallery.R;
import com.qihoo.gallery.data.Model.ImageMode;
import com.qihoo.gallery.data.Model.ServerImageInfo;
import com.qihoo.gallery.data.Model.VideoMode;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.DensityUtils;
import com.qihoo.utils.DrawableUtils;
import com.qihoo.utils.Logger;

public class ImageDisplayHelper {
	/**
	 * displayThumbnail passes this as the target size, so thumbnails are decoded for 360x360
	 * whatever the view's size. It is a mutable public static, so a change affects every later
	 * thumbnail request.
	 */
	public static ImageSize thumbnailSize = new ImageSize(360, 360);
	/**
	 * Power-of-two subsampling with memory and disk caching; the icon and avatar presets both
	 * clone it.
	 */
	private static final DisplayImageOptions sampledOptions = new DisplayImageOptions.Builder()
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();
	private static final DisplayImageOptions defaultIconOptions = new DisplayImageOptions.Builder()
			.cloneFrom(sampledOptions)
			.showImageOnLoading(R.mipmap.common_default_icon_1)
			.showImageForEmptyUri(R.mipmap.common_default_icon_1)
			.showImageOnFail(R.mipmap.common_default_icon_1)
			.build();
	private static DisplayImageOptions avatarOptions;

	public static void displayFile(String filePath, ImageView imageView) {
		ImageLoader.getInstance().displayImage("file://" + filePath, imageView);
	}

	public static void displayUrl(ImageView imageView, String url) {
		ImageLoader.getInstance().displayImage(url, imageView);
	}

	public static void displayFileWithOptions(String filePath, ImageView imageView, DisplayImageOptions displayImageOptions) {
		ImageLoader.getInstance().displayImage("file://" + filePath, imageView, displayImageOptions);
	}
	
	public static void displayFileWithListener(String filePath, ImageView imageView, ImageLoadingListener imageLoadingListener, DisplayImageOptions displayImageOptions) {
		ImageLoader.getInstance().displayImage("file://" + filePath, imageView, displayImageOptions, imageLoadingListener);
	}

	public static void displayThumbnail(String bitmapPath, ImageView imageView, ImageLoadingListener imageLoadingListener, DisplayImageOptions displayImageOptions) {
		// Wrapping the view in ImageViewAware lets this overload take an explicit target size; the
		// trailing null is the progress listener.
		ImageLoader.getInstance().displayImage("thumbnail://" + bitmapPath, new ImageViewAware(imageView), displayImageOptions, thumbnailSize, imageLoadingListener, null);
	}

	public static void displayVideoThumbnail(String bitmapPath, ImageView imageView, ImageLoadingListener imageLoadingListener, DisplayImageOptions displayImageOptions) {
		ImageLoader.getInstance().displayImage("videoThumbnail://" + bitmapPath, imageView, displayImageOptions, imageLoadingListener);
	}

	public static void displayOriginal(String bitmapPath, ImageView imageView, ImageLoadingListener imageLoadingListener, DisplayImageOptions displayImageOptions) {
		ImageLoader.getInstance().displayImage("original://"+ImageDownloader.Scheme.FILE.wrap(bitmapPath), new ImageViewAware(imageView), displayImageOptions, null, imageLoadingListener, null);
	}
	public static void displayImageMode(ImageMode imageMode, ImageView imageView, ImageLoadingListener loadingListener){
		// Mode type 2 with a ServerImageInfo backup loads the server thumbnail URL. Any other
		// image gets a locally generated thumbnail of mData.
		if(2 == imageMode.mModeType
				&&imageMode.mBackupInfoMode!=null
				&& (imageMode.mBackupInfoMode instanceof ServerImageInfo)){
			ImageLoader.getInstance().displayImage(((ServerImageInfo)imageMode.mBackupInfoMode).thumbnailUrl, imageView,PresetImageLoader.loadingBackgroundOptions);
		}else{
			ImageDisplayHelper.displayThumbnail(imageMode.mData, imageView, loadingListener, PresetImageLoader.noScaleOptions);
		}
	}

    public static void displayVideoMode(VideoMode videoMode, ImageView imageView, ImageLoadingListener imageLoadingListener) {
        if(videoMode.mThumbNailMode != null&&!TextUtils.isEmpty(videoMode.mThumbNailMode.mData)){
            ImageDisplayHelper.displayThumbnail(videoMode.mThumbNailMode.mData, imageView, imageLoadingListener, PresetImageLoader.noScaleOptions);
			Logger.log("getVideoThumbnailByte", "load system thumbnail");
        }else{
			Logger.log("getVideoThumbnailByte", "load exif");
            displayVideoThumbnail(videoMode.mData, imageView, imageLoadingListener, PresetImageLoader.noScaleOptions);
        }
    }

    public static void displayVideoUrl(VideoMode videoMode, ImageView imageView, ImageLoadingListener imageLoadingListener) {
        ImageLoader.getInstance().displayImage("video://"+videoMode.mData, imageView, imageLoadingListener);
    }

    public static void cancelDisplay(ImageView imageView) {
        // Cancels the pending load bound to this view, so a reused view does not later show an
        // older request's image.
        ImageLoader.getInstance().cancelDisplayTask(imageView);
    }
    static DisplayImageOptions getAvatarOptions(Context context){
		// Built once, on the first call. Later calls return the same options and ignore their
		// context, so the placeholder drawable comes from the first caller's resources.
		if(avatarOptions == null){
			Resources resources = context.getResources();
            Drawable defaultAvatar = DrawableUtils.getDrawable(resources, R.drawable.common_toobar_icon_avatar_layer);
			Logger.log("maintoolbar", "getAvatarOptions = " + defaultAvatar.hashCode());

			avatarOptions = new DisplayImageOptions.Builder()
			.cloneFrom(sampledOptions)
			.showImageOnLoading(defaultAvatar)
			.showImageForEmptyUri(defaultAvatar)
			.showImageOnFail(defaultAvatar)
            .displayer(new BorderedRoundedDisplayer(32767, 0, DensityUtils.dpToPx(AppContext.getAppContext(), 1.0F), Color.parseColor("#ffffff")))
			.build();

		}
		return avatarOptions;
	}

	public static void displayAvatar(ImageView imageView, String url, Context context) {
		ImageLoader.getInstance().displayImage(url, imageView, getAvatarOptions(context));
	}

	public static void displayDefaultIcon(ImageView imageView, String bitmapPath) {
		// The path is passed without a scheme prefix, so it must already be a URI the loader
		// understands.
		ImageLoader.getInstance().displayImage(bitmapPath, imageView, defaultIconOptions);
	}

}
