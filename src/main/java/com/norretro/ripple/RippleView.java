/*
 * On each ACTION_DOWN, records the touch point and starts a ValueAnimator that grows a radius from
 * 0 to the distance of the farthest corner over rippleDuration ms. Each frame stores the radius
 * and invalidates the view. dispatchDraw then draws a circle of that radius either before or after
 * the children, depending on rippleOverlay. When the animation ends, the radius returns to 0 and
 * nothing is drawn.
 */
package com.norretro.ripple;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.norretro.R;

/**
 * A layout that shows a ripple spreading from the point where it is touched, over or under its
 * children.
 */
public class RippleView extends FrameLayout {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int rippleDuration = 350;
    private boolean rippleOverlay = true;
    private float rippleX;
    private float rippleY;
    private float radius;
    private ValueAnimator animator;

    public RippleView(Context context) {
        this(context, null);
    }

    public RippleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Clears the will-not-draw flag that ViewGroups set by default.
        setWillNotDraw(false);
        int color = 0xff000000;
        float alpha = 0.2f;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RippleView);
            color = a.getColor(R.styleable.RippleView_mrl_rippleColor, color);
            alpha = a.getFloat(R.styleable.RippleView_mrl_rippleAlpha, alpha);
            rippleDuration = a.getInt(R.styleable.RippleView_mrl_rippleDuration, rippleDuration);
            rippleOverlay = a.getBoolean(R.styleable.RippleView_mrl_rippleOverlay, rippleOverlay);
            a.recycle();
        }
        paint.setColor(color);
        // The alpha fraction is scaled to 0–255; for example, 0.2 gives 51. It is applied after
        // setColor because setColor replaces the paint's alpha with the colour's own.
        paint.setAlpha((int) (alpha * 255));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Intercept sees the DOWN even when a child goes on to consume it, so ripples also
            // start over clickable children. Interception itself is unchanged, since super's
            // answer is returned.
            startRipple(ev.getX(), ev.getY());
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // This path runs when no child took the DOWN. If both paths run for the same DOWN, the
            // second call cancels the first animation and restarts it from the same point.
            startRipple(event.getX(), event.getY());
        }
        // Returning true while clickable keeps the rest of the gesture coming to this view.
        return super.onTouchEvent(event) || isClickable();
    }

    private void startRipple(float x, float y) {
        rippleX = x;
        rippleY = y;
        if (animator != null) {
            // Cancelling also fires the old animator's onAnimationEnd, which sets the radius back
            // to 0 before the new ripple starts.
            animator.cancel();
        }
        // For example, a touch at (30, 40) in a 200×100 view gives hypot(170, 60) ≈ 180.3, so the
        // circle just reaches the farthest corner.
        float max = (float) Math.hypot(Math.max(x, getWidth() - x), Math.max(y, getHeight() - y));
        animator = ValueAnimator.ofFloat(0f, max);
        animator.setDuration(rippleDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                radius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                radius = 0;
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Without overlay, the ripple is painted first so the children cover it; with overlay, it
        // is painted after them and on top.
        if (!rippleOverlay) {
            drawRipple(canvas);
        }
        super.dispatchDraw(canvas);
        if (rippleOverlay) {
            drawRipple(canvas);
        }
    }

    private void drawRipple(Canvas canvas) {
        // Between animations the radius is 0, so no circle is drawn.
        if (radius > 0) {
            canvas.drawCircle(rippleX, rippleY, radius, paint);
        }
    }
}
