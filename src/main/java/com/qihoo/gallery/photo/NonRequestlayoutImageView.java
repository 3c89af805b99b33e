/*
 * An ImageView that ignores requestLayout. Changes such as a new drawable never start a layout
 * pass, so the view keeps the size from its last layout and the parent is not re-laid out.
 */
package com.qihoo.gallery.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class NonRequestlayoutImageView extends ImageView {
    public NonRequestlayoutImageView(Context context) {
        super(context);
    }

    public NonRequestlayoutImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonRequestlayoutImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void requestLayout() {}
}
