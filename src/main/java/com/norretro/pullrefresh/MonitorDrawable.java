/*
 * Draws a listening indicator for a pull-to-refresh header: expanding, fading rings and a pulsing
 * filled circle around a microphone icon, with a caption below. Four AnimatorStruct entries hold
 * each layer's scale, alpha and paint style. Animators built by generateAnimation and
 * generateRecognizeAnimation change those entries through the setWaveScaleN and setAlphaN property
 * methods, and draw reads the entries on each frame. start launches the two idle rings,
 * startRecognize adds a faster ring and the pulse, stopRecognize ends those two, and stop ends
 * everything. All positions come from the mBounds square that onBoundsChange computes.
 */
package com.norretro.pullrefresh;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.norretro.R;
import com.qihoo.utils.DrawableUtils;
import com.qihoo.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class MonitorDrawable extends BaseRefreshDrawable {

    private Paint wavePaint;
    /**
     * Starting alpha for the three rings, which their end listeners restore.
     */
    private final int ALPHA_START = 150;
    private String mDrawText;

    /**
     * Length of one idle ring cycle in milliseconds; ring 2 uses half of it.
     */
    private long animationTime = 4000;

    /**
     * Set by stop and cleared by start. The delayed start of ring 1 also checks it, so that ring
     * does not start after stop.
     */
    protected boolean stopFlag;

    /**
     * The order is fixed: indexes 0 to 2 are the stroked rings and 3 is the filled pulse, and
     * every accessor below indexes the list directly.
     */
    protected List<AnimatorStruct> animators = new ArrayList<AnimatorStruct>(4);

    protected int iconSize;
    protected int strokeSize;
    private int mTextSize;
    private int radius;
    private int mPadding;

    public MonitorDrawable(Context context, PullRefreshLayout pullRefreshLayout) {
        super(context, pullRefreshLayout);

        iconSize = context.getResources().getDimensionPixelSize(R.dimen.monitor_drawable_iconsize);
        strokeSize = context.getResources().getDimensionPixelSize(R.dimen.monitor_drawable_strokesize);
        mTextSize = context.getResources().getDimensionPixelSize(R.dimen.monitor_drawable_text_size);
        radius = context.getResources().getDimensionPixelSize(R.dimen.monitor_drawable_radius);
        mPadding = context.getResources().getDimensionPixelSize(R.dimen.monitor_drawable_text_padding_bottom);

        mIcon = DrawableUtils.getDrawable(context.getResources(), mDayMode ? R.drawable.icon_microphone_day : R.drawable.icon_microphone_night);

        mColor = -1;
        mTextColor = -65536;
        mDrawText = context.getString(R.string.recognizer_title_start);

        animators.add(new AnimatorStruct(Paint.Style.STROKE));
        animators.add(new AnimatorStruct(Paint.Style.STROKE));
        animators.add(new AnimatorStruct(Paint.Style.STROKE));
        // The filled circle rests smaller and fainter than the rings, at alpha 50 and 0.8 of the
        // radius.
        animators.add(new AnimatorStruct(Paint.Style.FILL, 50, 0.8f));

        wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The drawing area is a square whose side is the layout's final drag offset.
        mWidth = getRefreshLayout().getFinalDragOffset();
        mHeight = mWidth;

        // The passed Rect is changed in place: its bottom is cut to mHeight below the top, then
        // its top moves down by the top margin. Example: bounds 1080 wide at top 0, with offset
        // 300 and margin 20, give mBounds (390, 20, 690, 300).
        bounds.bottom = bounds.top + mHeight;
        bounds.top += getRefreshLayout().getTopMargin();
        // Horizontal positions are measured from 0 around half the bounds width, not from
        // bounds.left.
        mBounds = new Rect(bounds.width() / 2 - mWidth / 2, bounds.top, bounds.width() / 2 + mWidth / 2, bounds.bottom);
    }

    public void start() {
        stopFlag = false;
        mDrawText = getContext().getString(R.string.recognizer_title_start);
        // Ring 0 scales from 1 to 4 and fades from 150 to 0 over animationTime, repeating without
        // end. Its end listener puts the ring back to its resting look.
        animators.get(0).animator = generateAnimation("waveScale1", "alpha1", animationTime, new WaveAnimatorListener() {
            @Override
            public void onAnimationEnd() {
                // Restore animation parameters
                animators.get(0).alpha = ALPHA_START;
                animators.get(0).waveScale = 1f;
            }
        });
        animators.get(0).animator.start();

        // Ring 1 is built now but started only after the delay below.
        animators.get(1).animator = generateAnimation("waveScale2", "alpha2", animationTime, new WaveAnimatorListener() {
            @Override
            public void onAnimationEnd() {
                // Restore animation parameters
                animators.get(1).alpha = ALPHA_START;
                animators.get(1).waveScale = 1f;
            }
        });


        // new Handler() binds to the calling thread's Looper, so start must run on a thread that
        // has one. The half-period delay makes the two rings alternate. The stopFlag check keeps a
        // stop that arrives during the delay from being undone.
        Handler handler  = new Handler();
        handler.postDelayed(new Runnable(){
            public void run() {
                if (!stopFlag) {
                    animators.get(1).animator.start();
                }

            }
        }, animationTime / 2);

    }

    private void stopAnimator() {
        // Entries whose animator is still null, such as rings 2 and 3 before startRecognize, are
        // skipped by the null check in the overload below.
        for(AnimatorStruct struct : animators) {
            stopAnimator(struct.animator);
        }
    }

    private void stopAnimator(Animator animator) {
        if (animator != null && animator.isRunning()) {
            // end fires onAnimationEnd, where each generated set's listener restores its entry's
            // resting scale and alpha.
            animator.end();
        }
    }

    public void stop() {
        stopFlag = true;
        // Reset as well, so a later startRecognize can build the fast ring and the pulse again.
        stopExtraAnimation = true;
        stopAnimator();
    }

    public boolean isRunning() {
        // Reflects only stopFlag, which starts false, so this reports true from construction until
        // stop is called.
        return !stopFlag;
    }

    /**
     * True whenever the fast ring and the pulse are not running. startRecognize acts only while it
     * is true, so repeated calls do not build a second pair of animators.
     */
    protected boolean stopExtraAnimation = true;

    public void startRecognize() {
        Logger.debug("MonitorDrawable", "startRecognize " + stopExtraAnimation);
        if (stopExtraAnimation) {
            stopExtraAnimation = false;

            // Ring 2 uses the same scale and fade as the idle rings in half the time, 2000 ms with
            // the default.
            animators.get(2).animator = generateAnimation("waveScale3", "alpha3", animationTime / 2, new WaveAnimatorListener() {
                @Override
                public void onAnimationEnd() {
                    // Restore animation parameters
                    animators.get(2).alpha = ALPHA_START;
                    animators.get(2).waveScale = 1f;
                }
            });
            animators.get(2).animator.start();

            // The filled circle pulses from 0.8 to 2 times the radius every 500 ms at constant
            // alpha. Its listener restores 50 and 0.8, the values the entry was built with.
            animators.get(3).animator = generateRecognizeAnimation("waveScale4", 500, new WaveAnimatorListener() {
                @Override
                public void onAnimationEnd() {
                    // Restore animation parameters
                    animators.get(3).alpha = 50;
                    animators.get(3).waveScale = 0.8f;
                }
            });
            animators.get(3).animator.start();
        }
    }

    public void stopRecognize() {
        Logger.debug("MonitorDrawable", "stopRecognize " + stopExtraAnimation);
        // The caption switches to the end text before the two animators stop.
        mDrawText = getContext().getString(R.string.recognizer_title_end);
        stopExtraAnimation = true;
        stopAnimator(animators.get(2).animator);
        stopAnimator(animators.get(3).animator);
    }

    @Override
    public void draw(Canvas canvas) {
        wavePaint.setStyle(Paint.Style.STROKE);
        wavePaint.setColor(mColor);

        // Every entry is drawn, including ones whose animator has not started. The idle rings
        // therefore show at alpha 150 and full radius, and the filled circle at alpha 50 and 0.8
        // of the radius.
        for(AnimatorStruct struct : animators) {
            if (struct != null) {
                // Set after setColor, which would otherwise leave the alpha taken from mColor.
                wavePaint.setAlpha(struct.alpha);
                wavePaint.setStrokeWidth(strokeSize);
                wavePaint.setStyle(struct.style);

                float cx = mBounds.centerX();
                // Circles and icon share a center lifted mPadding above the middle of mBounds,
                // which leaves room for the caption below.
                float cy = mBounds.centerY() - mPadding;

                float wr = radius;

                // The radius grows with waveScale, so an idle ring reaches 4 times the radius just
                // as its alpha reaches 0.
                canvas.drawCircle(cx, cy, struct.waveScale*wr, wavePaint);
            }
        }
        if (mIcon != null) {
            int left = mBounds.centerX() - iconSize / 2;
            int top = mBounds.centerY() - iconSize / 2 - mPadding;
            mIcon.setBounds(left, top, left + iconSize, top + iconSize);
            mIcon.draw(canvas);
        }
        // The same paint is reconfigured for the caption, which is why the circle loop sets style,
        // width and alpha again on every frame.
        wavePaint.setTextSize(mTextSize);
        wavePaint.setColor(mTextColor);
        wavePaint.setStyle(Paint.Style.FILL);
        wavePaint.setStrokeWidth(3);
        wavePaint.setTextAlign(Paint.Align.CENTER);

        // The caption is centered horizontally, with its baseline two paddings above the bottom of
        // mBounds.
        canvas.drawText(mDrawText, mBounds.centerX(), mBounds.bottom - mPadding * 2, wavePaint);
    }

    /**
     * Called by name through the "alpha1" property of ring 0's animator.
     */
    public void setAlpha1(int value) {
        animators.get(0).alpha = value;
        invalidateSelf();
    }

    public float getAlpha1() {
        return animators.get(0).alpha;
    }

    /**
     * No invalidateSelf here; the waveScale setter driven by the same animator set triggers the
     * redraw.
     */
    public void setAlpha2(int value) {
        animators.get(1).alpha = value;
    }

    public float getAlpha2() {
        return animators.get(1).alpha;
    }

    public void setAlpha3(int value) {
        animators.get(2).alpha = value;
    }

    public float getAlpha3() {
        return animators.get(2).alpha;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Only the circles and caption use wavePaint; the icon draws with its own paint and gets
        // no filter.
        wavePaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return wavePaint.getAlpha();
    }

    /**
     * State of one drawn layer: the animator driving it, its radius scale, its alpha and whether
     * it is stroked or filled.
     */
    class AnimatorStruct {

        public Animator animator;
        public float waveScale = 1f;
        public int alpha = ALPHA_START;
        public Paint.Style style;

        AnimatorStruct(Paint.Style style, int alpha, float scale) {
            this.waveScale = scale;
            this.alpha = alpha;
            this.style = style;
        }

        AnimatorStruct(Paint.Style style) {
            this(style, ALPHA_START, 1f);
        }
    }

    /**
     * Called by name through the "waveScale1" property. Each waveScale setter redraws the
     * drawable.
     */
    protected void setWaveScale1(float value) {
        animators.get(0).waveScale = value;
        invalidateSelf();
    }

    protected float getWaveScale1() {
        return animators.get(0).waveScale;
    }

    protected void setWaveScale2(float value) {
        animators.get(1).waveScale = value;
        invalidateSelf();
    }

    protected float getWaveScale2() {
        return animators.get(1).waveScale;
    }

    protected void setWaveScale3(float value) {
        animators.get(2).waveScale = value;
        invalidateSelf();
    }

    protected float getWaveScale3() {
        return animators.get(2).waveScale;
    }

    protected void setWaveScale4(float value) {
        animators.get(3).waveScale = value;
        invalidateSelf();
    }

    protected float getWaveScale4() {
        return animators.get(3).waveScale;
    }

    /**
     * Run when a generated set ends, to put an entry back to its resting values.
     */
    public interface WaveAnimatorListener {
        void onAnimationEnd();
    }

    /**
     * Builds a set that grows an entry's scale from 1 to 4 while fading it from ALPHA_START to 0,
     * both repeating without end. The two property names select which setWaveScaleN and setAlphaN
     * pair the animators call.
     */
    private  Animator generateAnimation(String waveScaleProperty, String alphaProperty, long duration, final WaveAnimatorListener listener) {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator waveScale = ObjectAnimator.ofFloat(MonitorDrawable.this, waveScaleProperty, 1f, 4f);
        waveScale.setDuration(duration);
        waveScale.setRepeatCount(ObjectAnimator.INFINITE);
        // 1 is ValueAnimator.RESTART, so each cycle begins again from scale 1 and full starting
        // alpha.
        waveScale.setRepeatMode(1);
        ObjectAnimator alpha = ObjectAnimator.ofInt(MonitorDrawable.this, alphaProperty, ALPHA_START, 0);
        alpha.setDuration(duration);
        alpha.setRepeatCount(ObjectAnimator.INFINITE);
        alpha.setRepeatMode(1);
        animatorSet.playTogether(waveScale, alpha);
        // Because the children repeat without end, onAnimationEnd comes only from an explicit end
        // or cancel.
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        return animatorSet;
    }

    /**
     * Like generateAnimation but animates only the scale, from 0.8 to 2, so the entry keeps
     * whatever alpha it has.
     */
    private  Animator generateRecognizeAnimation(String waveScaleProperty, long duration, final WaveAnimatorListener listener) {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator waveScale = ObjectAnimator.ofFloat(MonitorDrawable.this, waveScaleProperty, 0.8f, 2f);
        waveScale.setDuration(duration);
        waveScale.setRepeatCount(ObjectAnimator.INFINITE);
        waveScale.setRepeatMode(1);

        animatorSet.playTogether(waveScale);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        return animatorSet;
    }
}
