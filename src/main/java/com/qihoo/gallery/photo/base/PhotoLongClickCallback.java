/*
 * Callback interface through which photo views report a long press, with the pressed view and its
 * adapter position.
 */
package com.qihoo.gallery.photo.base;

import android.view.View;

/**
 * Photo点击事件回调
 */

public interface PhotoLongClickCallback {
    void onItemLongClick(View v, int position);

}
