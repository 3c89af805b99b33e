/*
 * Draws the loading or failure row of a pull-to-refresh header: an icon followed by a caption,
 * centered as one block in the square computed by onBoundsChange. In the loading state the icon
 * spins, driven by an 800 ms animator that calls setAngle, which stores the angle and redraws. In
 * the failed state a second, fixed icon and the failure text are drawn. start resets the state to
 * loading and begins the spin, stop ends it, and setType switches the drawn state without touching
 * the animator.
 */
package com.norretro.pullrefresh;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.norretro.R;
import com.qihoo.utils.DensityUtils;
import com.qihoo.utils.DrawableUtils;

public class RingDrawable extends BaseRefreshDrawable {

    public static final int TYPE_LOADING = 0;
    public static final int TYPE_FAILED = 1;

    /** Record the type of state, such as Loading and Failed */
    private int mType;
    /** Record the angle of the loading circle */
    private int mAngle;
    private Animator animator;
    protected int iconSize;
    private int mTextSize;
    protected Paint paint;
    private Drawable mErrorIcon;

    /**
     * Width of the whole icon-and-caption block for each state, taken from dimension resources
     * rather than measured from the text, and used to center that block.
     */
    private int mLoadingTextWidth;
    private int mErrorTextWidth;
    private String mDrawTextLoading;
    private String mDrawTextFailed;

    RingDrawable(Context context, PullRefreshLayout layout) {
        super(context, layout);
        mIcon = DrawableUtils.getDrawable(context.getResources(), mDayMode ? R.drawable.common_refresh_loading_day : R.drawable.common_refresh_loading_night);
        mErrorIcon = DrawableUtils.getDrawable(context.getResources(), mDayMode ? R.drawable.icon_microphone_s_day : R.drawable.icon_microphone_s_night);

        iconSize = context.getResources().getDimensionPixelSize(R.dimen.ring_drawable_iconsize);
        mTextSize = context.getResources().getDimensionPixelSize(R.dimen.ring_drawable_textsize);
        mLoadingTextWidth = context.getResources().getDimensionPixelSize(R.dimen.ring_drawable_text_loading_width);
        mErrorTextWidth = context.getResources().getDimensionPixelSize(R.dimen.ring_drawable_text_error_width);

        mDrawTextLoading = context.getString(R.string.recognizer_loading);
        mDrawTextFailed = context.getString(R.string.recognizer_failed);

        mTextColor = -65536;

        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public void setType(int type) {
        mType = type;
        invalidateSelf();
    }

    public void start() {
        // Resets to loading, so a restart after a failure shows the spinner again.
        mType = TYPE_LOADING;
        animator = generateAnimation();
        animator.start();
    }

    public void stop() {
        if (animator != null && animator.isRunning()) {
            // end jumps the angle to its final value of 360, which draws the icon as upright as 0
            // does.
            animator.end();
        }
    }

    public boolean isRunning() {
        return animator != null ? animator.isRunning() : false;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Same square layout as MonitorDrawable, but sized by the layout's final offset instead of
        // its final drag offset.
        mWidth = getRefreshLayout().getFinalOffset();
        mHeight = mWidth;

        // Mutates the passed Rect: the bottom is limited to mHeight below the top, then the top is
        // lowered by the top margin.
        bounds.bottom = bounds.top + mHeight;
        bounds.top += getRefreshLayout().getTopMargin();
        mBounds = new Rect(bounds.width() / 2 - mWidth / 2, bounds.top, bounds.width() / 2 + mWidth / 2, bounds.bottom);
    }

    @Override
    public void draw(Canvas canvas) {
        int cx;
        int cy;
        int left;
        int top;
        int drawTextX;
        int drawTextY;

        if (mType == TYPE_LOADING) {
            // The block's left edge is centered using mLoadingTextWidth, and cx sits half an icon
            // further right. Example: mBounds left 390 and width 300, block width 200, iconSize 40
            // and mTextSize 30 give cx 460 and a text x of 495, the icon's right edge plus half
            // the text size as a gap.
            cx = mBounds.left + (mBounds.width() - mLoadingTextWidth) / 2 + iconSize / 2;
            drawTextX = cx + iconSize / 2 + mTextSize / 2;
            // save and restore keep the rotation on the icon only, so the caption stays level; the
            // pivot is the icon's center.
            canvas.save();
            canvas.rotate(mAngle, cx, mBounds.centerY());
            if (mIcon != null) {
                left = cx - iconSize / 2;
                top = mBounds.centerY() - iconSize / 2;
                mIcon.setBounds(left, top, left + iconSize, top + iconSize);
                mIcon.draw(canvas);
            }
            canvas.restore();

            paint.setTextSize(mTextSize);
            paint.setColor(mTextColor);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(3);

            Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();

            // Centers the text's top-to-bottom box vertically. With mBounds from 20 to 300,
            // fontMetrics.top -32 and bottom 8, the box is 40 high: its top lands at 140 and the
            // baseline at 172, so its middle is 160, the middle of mBounds.
            drawTextY = mBounds.top + (mBounds.bottom - mBounds.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;

            // Left alignment makes drawTextX the caption's starting x, just after the icon.
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(mDrawTextLoading, drawTextX, drawTextY, paint);
        } else {
            // The failed state uses the same layout with the error block width, the error icon and
            // no rotation.
            cx = mBounds.left + (mBounds.width() - mErrorTextWidth) / 2 + iconSize / 2;
            drawTextX = cx + iconSize / 2 + mTextSize / 2;
            if (mErrorIcon != null) {
                left = cx - iconSize / 2;
                top = mBounds.centerY() - iconSize / 2;
                mErrorIcon.setBounds(left, top, left + iconSize, top + iconSize);
                mErrorIcon.draw(canvas);
            }

            paint.setTextSize(mTextSize);
            paint.setColor(mTextColor);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(3);

            Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();

            drawTextY = mBounds.top + (mBounds.bottom - mBounds.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;

            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(mDrawTextFailed, drawTextX, drawTextY, paint);
        }
    }

    private int dp2px(int dp) {
        return DensityUtils.dipToPixels(mContext, dp);
    }

    private Animator generateAnimation() {
        AnimatorSet animatorSet = new AnimatorSet();
        // The "angle" property maps to setAngle, turning linearly from 0 to 360 degrees every 800
        // ms and repeating without end.
        ObjectAnimator ringAngle = ObjectAnimator.ofInt(this, "angle", 0, 360);
        ringAngle.setDuration(800);
        ringAngle.setInterpolator(new LinearInterpolator());
        ringAngle.setRepeatCount(ObjectAnimator.INFINITE);
        ringAngle.setRepeatMode(ObjectAnimator.INFINITE);
        animatorSet.playTogether(ringAngle);
        return animatorSet;
    }

    /**
     * Redraws on every animator frame; only the loading branch of draw reads mAngle.
     */
    protected void setAngle(int value) {
        mAngle = value;
        invalidateSelf();
    }

    protected float getAngle() {
        return mAngle;
    }
}
