/*
 * Callback interface through which photo views report a click, with the clicked view and its
 * adapter position.
 */
package com.qihoo.gallery.photo.base;

import android.view.View;

/**
 * Photo点击事件回调
 */

public interface PhotoClickCallback {

    void onItemClick(View v, int position);

}
