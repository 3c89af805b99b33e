/*
 * Abstract base for animated pull-to-refresh header drawables. It keeps the context and the layout
 * that supplies the offsets, and reads the day/night flag once at construction. Drawing and the
 * Animatable methods are left to subclasses, which share the protected icon, colour, size and
 * bounds fields.
 */
package com.norretro.pullrefresh;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import com.norretro.theme.ThemeSkinHelper;

/**
 * The animated header of a pull-to-refresh; its sizes come from a {@link PullRefreshLayout}.
 */
public abstract class BaseRefreshDrawable extends Drawable implements Animatable {

    protected Context mContext;
    private final PullRefreshLayout mRefreshLayout;
    protected Drawable mIcon;
    protected boolean mDayMode;
    protected int mColor;
    protected int mTextColor;
    protected int mWidth;
    protected int mHeight;
    protected Rect mBounds = new Rect();

    public BaseRefreshDrawable(Context context, PullRefreshLayout layout) {
        mContext = context;
        mRefreshLayout = layout;
        // Read only once, so a drawable created before a theme switch keeps its old mode.
        mDayMode = ThemeSkinHelper.isDayNightMode();
    }

    public Context getContext() {
        return mContext;
    }

    public PullRefreshLayout getRefreshLayout() {
        return mRefreshLayout;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT tells the framework that some pixels may be partly transparent, so whatever
        // lies beneath is still drawn.
        return PixelFormat.TRANSLUCENT;
    }
}
