/*
 * Holds a media item and its target view, and once the thumbnail load completes, asks
 * PhotoDisplayHelper to load the original into that stored view.
 */
package com.qihoo.gallery.photo.detail;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.image.BaseImageLoadListener;

final class ReloadOnLoadListener extends BaseImageLoadListener {

    final BaseMode mode;
    final ImageView view;

    ReloadOnLoadListener(BaseMode mode, ImageView view) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        super.onLoadingComplete(imageUri, view, loadedImage);
        // Uses the stored field, not the callback's view parameter.
        PhotoDisplayHelper.displayOriginalImage(mode, this.view);
    }
}
