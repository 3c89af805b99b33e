/*
 * ViewPager whose swipe paging can be switched off. While disabled it neither intercepts nor
 * handles touch events, so touches pass through to its children and pages change only from code.
 */
package com.qihoo.gallery.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SwipingControlViewPager extends ViewPager {
    private boolean swipingEnabled = true;

    public SwipingControlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipingEnabled ? super.onTouchEvent(ev) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return swipingEnabled ? super.onInterceptTouchEvent(ev) : false; //返回true 事件在当前视图中进行处理
    }

    public void setSwipingEnabled(boolean swipingEnabled) {
        this.swipingEnabled = swipingEnabled;
    }
}
