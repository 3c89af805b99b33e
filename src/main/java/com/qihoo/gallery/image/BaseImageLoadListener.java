package com.qihoo.gallery.image;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Base of the gallery's image loader listeners: every callback does nothing until a subclass
 * overrides it (onLoadingComplete in the detail screen's listeners).
 */
public class BaseImageLoadListener extends SimpleImageLoadingListener {
}
