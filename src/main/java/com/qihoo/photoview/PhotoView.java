/*
 * Draws the drawable through baseMatrix followed by animMatrix. While an animation runs,
 * Translator.run rebuilds animMatrix each frame from its parts: scale, degrees,
 * translateX/translateY, scaleCenter and rotateCenter. onTouchEvent hands each event to the
 * rotation, scale and gesture detectors in that order, and on the last finger up, onUp turns the
 * end state into a settle animation. imgRect, largeWidth and largeHeight follow from animMatrix
 * through updateRect, and the scroll checks and fling bounds read them. Touch is ignored until
 * initBase has both a drawable with a size and a laid-out view.
 */
package com.qihoo.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.OverScroller;

/**
 * An image view that zooms (pinch, double tap), pans and flings, and rotates (two fingers, or
 * {@link #rotate()}). The drawable is first fitted into the view (baseRect); animMatrix holds the
 * user's transform on top of that. While a gesture runs the gesture pieces change animMatrix
 * directly; when it ends the image settles: the scale comes back between the fitting scale and
 * the maximum, the angle snaps to a multiple of 90 and the edges come back to the view's.
 */
public class PhotoView extends ImageView {

    /**
     * The lowest zoom limit; maxScale raises it for images whose pixels outnumber the fitted size.
     */
    static final float MAX_SCALE = 3.0f;
    static final float DOUBLE_TAP_SCALE = 2.5f;
    static final int ANIM_DURATION = 300;

    public interface OnGestureListener {
        void onDoubleClick();

        void onFingerZoom();

        void onFingerRotate();
    }

    public interface OnImageDrawableListener {
        void onImageDrawableSet();
    }

    interface DoubleTapListener {
        void onDoubleTapped();
    }

    /**
     * The listener is kept here instead of being passed to ImageView, so ImageView's own click
     * handling never sees it.
     */
    OnClickListener clickListener;
    final Runnable clickRunnable = new ClickRunnable(this);
    DoubleTapListener doubleTapListener;
    final Translator translator = new Translator();

    boolean overTranslated;
    boolean multiTouch;
    /**
     * Cleared when a Translator animation ends; while it is set, onUp reports onFingerRotate.
     */
    boolean canRotate;
    /**
     * Set by updateRect: true when the rounded on-screen image size is larger than the view on
     * that axis.
     */
    boolean largeWidth;
    boolean largeHeight;

    /**
     * The image's current on-screen bounds, which is baseRect mapped through animMatrix.
     */
    final RectF imgRect = new RectF();
    final RectF widgetRect = new RectF();
    /**
     * Reset to the view bounds whenever the size changes.
     */
    final RectF overscrollBounds = new RectF();
    final RectF baseRect = new RectF();
    /**
     * Output of predictRect: where the image will end up.
     */
    final RectF targetRect = new RectF();

    float degrees;
    /**
     * Reset to 0 on each first finger down.
     */
    float pendingDegrees;
    float scale = 1f;
    float translateX;
    float translateY;
    /**
     * Half of the fitted image size; subtracting it from rotateCenter places the image's centre on
     * rotateCenter.
     */
    float centerOffsetX;
    float centerOffsetY;

    final Matrix animMatrix = new Matrix();
    final Matrix tmpMatrix = new Matrix();
    final PointF scaleCenter = new PointF();
    final PointF rotateCenter = new PointF();

    private final Matrix baseMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private RotationDetector rotationDetector;
    private OnGestureListener gestureListener;
    private OnImageDrawableListener drawableListener;
    private boolean hasBase;
    private boolean zoomedByFingers;
    private int imageWidth;
    /**
     * Decoded pixel size, 0 until setImageSize; only maxScale reads it.
     */
    private int imageHeight;

    public PhotoView(Context context) {
        super(context);
        init();
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // super is called because this class's own setScaleType ignores every call.
        super.setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(getContext(), new GestureListener(this));
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener(this));
        rotationDetector = new RotationDetector(new PhotoViewRotator(this));
    }

    /** Back to the fitted image: no zoom, no turn, no pan. */
    public void initScale() {
        // A running animation is stopped first; otherwise its next frame would rebuild animMatrix
        // and undo the reset.
        translator.stop();
        scale = 1f;
        degrees = 0;
        pendingDegrees = 0;
        translateX = 0;
        translateY = 0;
        animMatrix.reset();
        // Without a base, applyTransform would map an empty baseRect; the reset is applied when
        // initBase runs instead.
        if (hasBase) {
            applyTransform();
        }
    }

    /** Turns the image a quarter to the right, fitted into the view. */
    public void rotate() {
        if (!hasBase) {
            return;
        }
        translator.stop();
        reconcile();
        int from = (int) degrees;
        // The angle is snapped, then a quarter turn is added. Example: 80 rounds to 90 and becomes
        // 180, and 0 becomes 90.
        int to = Math.round(degrees / 90f) * 90 + 90;
        degrees = to;
        // Example: a portrait image fitted to 1080x1920 in a 1080x1920 view, turned 90, gives
        // min(1, 1080/1920, 1920/1080) = 0.5625.
        float target = fitScale(to);
        // the turned image is centred; zoom comes back to fitting
        translator.withTranslate(widgetRect.centerX() - imgRect.centerX(), widgetRect.centerY() - imgRect.centerY());
        translator.withRotate(from, to);
        translator.withScale(scale, target);
        translator.start();
    }

    /** The pixel size of the decoded image, which raises the zoom limit for large images. */
    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    public void setOnGestureListener(final OnGestureListener listener) {
        gestureListener = listener;
        doubleTapListener = listener == null ? null : new DoubleTapListener() {
            @Override
            public void onDoubleTapped() {
                listener.onDoubleClick();
            }
        };
    }

    public void setImageDrawableListener(OnImageDrawableListener listener) {
        drawableListener = listener;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // the transform is always this view's own matrix
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (translator == null) {
            // called from ImageView's constructor, before this view is set up
            return;
        }
        // If initBase cannot run yet, hasBase stays false and touches go to ImageView.
        hasBase = false;
        initBase();
        if (drawableListener != null && drawable != null) {
            drawableListener.onImageDrawableSet();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        widgetRect.set(0, 0, w, h);
        overscrollBounds.set(widgetRect);
        hasBase = false;
        initBase();
    }

    private void initBase() {
        Drawable d = getDrawable();
        // Drawables with no intrinsic size (0 or negative) leave hasBase false.
        if (d == null || widgetRect.isEmpty() || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Example: a 500x4500 drawable in a 1080x1920 view is scaled by min(2.16, 0.4267), giving
        // about 213x1920, centred with a left edge near 433.
        baseMatrix.setRectToRect(src, widgetRect, Matrix.ScaleToFit.CENTER);
        baseMatrix.mapRect(baseRect, src);
        centerOffsetX = baseRect.width() / 2;
        centerOffsetY = baseRect.height() / 2;
        scaleCenter.set(baseRect.centerX(), baseRect.centerY());
        rotateCenter.set(scaleCenter);
        hasBase = true;
        // Any new drawable or view size throws away the user's zoom, turn and pan.
        initScale();
    }

    /** Draws with the fitted matrix followed by the user's transform. */
    void applyTransform() {
        drawMatrix.set(baseMatrix);
        // postConcat applies the user transform after the fit, in view coordinates.
        drawMatrix.postConcat(animMatrix);
        setImageMatrix(drawMatrix);
        updateRect();
    }

    void updateRect() {
        animMatrix.mapRect(imgRect, baseRect);
        largeWidth = Math.round(imgRect.width()) > widgetRect.width();
        largeHeight = Math.round(imgRect.height()) > widgetRect.height();
    }

    boolean canScrollX(float distanceX) {
        // Sizes and edges are rounded, so float error cannot make a fitting image scrollable.
        // distanceX < 0 asks about moving the content right, which needs the left edge to be past
        // the view's left edge.
        if (Math.round(imgRect.width()) <= widgetRect.width()) {
            return false;
        }
        if (distanceX < 0) {
            return Math.round(imgRect.left) < widgetRect.left;
        }
        if (distanceX > 0) {
            return Math.round(imgRect.right) > widgetRect.right;
        }
        return true;
    }

    boolean canScrollY(float distanceY) {
        if (Math.round(imgRect.height()) <= widgetRect.height()) {
            return false;
        }
        if (distanceY < 0) {
            return Math.round(imgRect.top) < widgetRect.top;
        }
        if (distanceY > 0) {
            return Math.round(imgRect.bottom) > widgetRect.bottom;
        }
        return true;
    }

    /** A move past the edge shrinks the further the image already is past it. */
    float resistScrollX(float overScroll, float distanceX) {
        return resist(overScroll, distanceX, widgetRect.width());
    }

    float resistScrollY(float overScroll, float distanceY) {
        return resist(overScroll, distanceY, widgetRect.height());
    }

    /**
     * Example: a view 1080 wide gives a limit of 360; an overscroll of 180 halves a 20 px move to
     * 10, and at 360 or beyond the move drops to 0.
     */
    private static float resist(float overScroll, float distance, float size) {
        float limit = size / 3;
        if (limit <= 0) {
            return 0;
        }
        return distance * Math.max(0f, 1f - Math.abs(overScroll) / limit);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // During a multi-finger gesture this always claims to scroll, so a parent that asks before
        // intercepting leaves the gesture to this view.
        if (multiTouch) {
            return true;
        }
        return direction > 0 ? Math.round(imgRect.right) > widgetRect.right : Math.round(imgRect.left) < widgetRect.left;
    }

    /** Zoomed in: back to fitting. Fitted: zoom in. */
    float getDoubleTapScale(MotionEvent event) {
        float fit = fitScale(degrees);
        // Example: with a fit of 1, scale 1 goes to 2.5 and scale 2.5 goes back to 1; the 0.01
        // margin absorbs float error.
        return scale > fit + 0.01f ? fit : Math.max(DOUBLE_TAP_SCALE, fit);
    }

    private float maxScale() {
        float max = MAX_SCALE;
        if (imageWidth > 0 && baseRect.width() > 0) {
            // Example: 4000 image pixels across a fitted width of 1080 gives 3.7, so the limit
            // rises from 3 to 3.7.
            max = Math.max(max, imageWidth / baseRect.width());
        }
        if (imageHeight > 0 && baseRect.height() > 0) {
            max = Math.max(max, imageHeight / baseRect.height());
        }
        return max;
    }

    /** The scale at which the image turned by these degrees just fits the view (1 unturned). */
    private float fitScale(float deg) {
        // Rounding tolerates a slightly off angle, and -90 or 270 still give a non-zero remainder
        // and take the turned branch.
        if (Math.round(deg) % 180 == 0) {
            return 1f;
        }
        // Turned a quarter, the fitted rect swaps width and height.
        float w = baseRect.height();
        float h = baseRect.width();
        return Math.min(1f, Math.min(widgetRect.width() / w, widgetRect.height() / h));
    }

    /** Where baseRect lands, centred where the image now is, at this scale and angle. */
    private void predictRect(float toScale, float toDegrees) {
        // These steps must match Translator.run step for step, so targetRect is where that
        // animation will actually leave the image.
        tmpMatrix.reset();
        tmpMatrix.postTranslate(-baseRect.left, -baseRect.top);
        tmpMatrix.postTranslate(rotateCenter.x, rotateCenter.y);
        tmpMatrix.postTranslate(-centerOffsetX, -centerOffsetY);
        tmpMatrix.postRotate(toDegrees, rotateCenter.x, rotateCenter.y);
        tmpMatrix.postScale(toScale, toScale, scaleCenter.x, scaleCenter.y);
        tmpMatrix.postTranslate(translateX, translateY);
        tmpMatrix.mapRect(targetRect, baseRect);
    }

    /**
     * Restates the current transform as its parts (centre, angle, scale), which the animations
     * change: the image centre becomes the scale and rotation centre, with no extra pan.
     */
    private void reconcile() {
        // Setting the pan to 0 leaves the picture where it is, because the rebuilt matrix centres
        // the image on rotateCenter and turns and scales around that same point.
        updateRect();
        scaleCenter.set(imgRect.centerX(), imgRect.centerY());
        rotateCenter.set(scaleCenter);
        translateX = 0;
        translateY = 0;
    }

    /** Sets up the pan that brings the image's edges back to the view's. */
    void checkTranslate(RectF rect) {
        float dx = 0;
        float dy = 0;
        // Example: an image narrower than the view is centred; a wider image whose left edge sits
        // inside the view is moved left until the edges meet.
        if (Math.round(rect.width()) <= widgetRect.width()) {
            dx = widgetRect.centerX() - rect.centerX();
        } else if (rect.left > widgetRect.left) {
            dx = widgetRect.left - rect.left;
        } else if (rect.right < widgetRect.right) {
            dx = widgetRect.right - rect.right;
        }
        if (Math.round(rect.height()) <= widgetRect.height()) {
            dy = widgetRect.centerY() - rect.centerY();
        } else if (rect.top > widgetRect.top) {
            dy = widgetRect.top - rect.top;
        } else if (rect.bottom < widgetRect.bottom) {
            dy = widgetRect.bottom - rect.bottom;
        }
        // This only queues the pan; the caller still has to start the translator.
        translator.withTranslate(dx, dy);
    }

    /** The fling ends the gesture: its animation starts from the parts of the current transform. */
    void prepareFling(MotionEvent up) {
        reconcile();
        multiTouch = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a base, events get plain ImageView handling.
        if (!hasBase) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            zoomedByFingers = false;
            pendingDegrees = 0;
        } else if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() > 1) {
            multiTouch = true;
        }
        float scaleBefore = scale;
        // Every detector sees every event; the rotation detector runs first, before the scale and
        // gesture detectors.
        rotationDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // A scale change during this event means the fingers zoomed.
        if (scale != scaleBefore) {
            zoomedByFingers = true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            onUp();
        }
        // Once a base exists, every event is consumed.
        return true;
    }

    private void onUp() {
        if (zoomedByFingers && gestureListener != null) {
            gestureListener.onFingerZoom();
        }
        if (canRotate && gestureListener != null) {
            gestureListener.onFingerRotate();
        }
        // If an animation is already running, the settle is skipped and that animation's end state
        // stands.
        if (translator.isRunning) {
            return;
        }
        reconcile();
        int from = (int) degrees;
        int to = Math.round(degrees / 90f) * 90;
        // Example: with a fit of 1 and a limit of 3, a scale of 4.2 settles at 3 and a scale of
        // 0.6 settles at 1.
        float target = Math.max(fitScale(to), Math.min(scale, maxScale()));
        // The pan is worked out for the end scale and angle, not the current ones.
        predictRect(target, to);
        checkTranslate(targetRect);
        if (from != to) {
            translator.withRotate(from, to);
        }
        degrees = to;
        // The scale animation is always queued, even with no change, and degrees already holds the
        // end angle.
        translator.withScale(scale, target);
        translator.start();
    }

    /**
     * Animates scale, angle, pan and fling together, rebuilding animMatrix from the parts on each
     * frame.
     */
    class Translator implements Runnable {

        boolean isRunning;

        /**
         * Each part has its own scroller; run advances all four every frame and keeps posting
         * while any of them is still moving.
         */
        private final OverScroller scaleScroller = new OverScroller(getContext(), new DecelerateInterpolator());
        private final OverScroller rotateScroller = new OverScroller(getContext(), new DecelerateInterpolator());
        private final OverScroller translateScroller = new OverScroller(getContext(), new DecelerateInterpolator());
        private final OverScroller flingScroller = new OverScroller(getContext(), new DecelerateInterpolator());
        private int lastTranslateX;
        private int lastTranslateY;
        private int lastFlingX;
        private int lastFlingY;

        void withScale(float from, float to) {
            // The scale is stored times 10000 in the int scroller, giving four decimal places; for
            // example, 2.5 becomes 25000.
            scaleScroller.startScroll((int) (from * 10000), 0, (int) ((to - from) * 10000), 0, ANIM_DURATION);
        }

        void withRotate(int from, int to) {
            rotateScroller.startScroll(from, 0, to - from, 0, ANIM_DURATION);
        }

        void withTranslate(float dx, float dy) {
            // The scrollers report totals since they started, so run adds only each frame's
            // increment to translateX/translateY, which may already hold another pan.
            lastTranslateX = 0;
            lastTranslateY = 0;
            translateScroller.startScroll(0, 0, Math.round(dx), Math.round(dy), ANIM_DURATION);
        }

        void withFling(float velocityX, float velocityY) {
            lastFlingX = 0;
            lastFlingY = 0;
            // The bounds are how far the image can move before its edges meet the view's. Example:
            // an image spanning -200 to 1500 in a 0-1080 view gives minX -420 and maxX 200.
            int minX = (int) Math.min(0, widgetRect.right - imgRect.right);
            int maxX = (int) Math.max(0, widgetRect.left - imgRect.left);
            int minY = (int) Math.min(0, widgetRect.bottom - imgRect.bottom);
            int maxY = (int) Math.max(0, widgetRect.top - imgRect.top);
            flingScroller.fling(0, 0, (int) velocityX, (int) velocityY, minX, maxX, minY, maxY);
        }

        void start() {
            isRunning = true;
            postOnAnimation(this);
        }

        void stop() {
            removeCallbacks(this);
            scaleScroller.abortAnimation();
            rotateScroller.abortAnimation();
            translateScroller.abortAnimation();
            flingScroller.abortAnimation();
            isRunning = false;
        }

        @Override
        public void run() {
            boolean more = false;
            if (scaleScroller.computeScrollOffset()) {
                // Scale and angle are set absolutely, while pan and fling add increments on top of
                // the existing pan.
                scale = scaleScroller.getCurrX() / 10000f;
                more = true;
            }
            if (rotateScroller.computeScrollOffset()) {
                degrees = rotateScroller.getCurrX();
                more = true;
            }
            if (translateScroller.computeScrollOffset()) {
                translateX += translateScroller.getCurrX() - lastTranslateX;
                translateY += translateScroller.getCurrY() - lastTranslateY;
                lastTranslateX = translateScroller.getCurrX();
                lastTranslateY = translateScroller.getCurrY();
                more = true;
            }
            if (flingScroller.computeScrollOffset()) {
                translateX += flingScroller.getCurrX() - lastFlingX;
                translateY += flingScroller.getCurrY() - lastFlingY;
                lastFlingX = flingScroller.getCurrX();
                lastFlingY = flingScroller.getCurrY();
                more = true;
            }
            // This is the same sequence of steps as in predictRect.
            animMatrix.reset();
            animMatrix.postTranslate(-baseRect.left, -baseRect.top);
            animMatrix.postTranslate(rotateCenter.x, rotateCenter.y);
            animMatrix.postTranslate(-centerOffsetX, -centerOffsetY);
            animMatrix.postRotate(degrees, rotateCenter.x, rotateCenter.y);
            animMatrix.postScale(scale, scale, scaleCenter.x, scaleCenter.y);
            animMatrix.postTranslate(translateX, translateY);
            applyTransform();
            if (more) {
                postOnAnimation(this);
            } else {
                // When every scroller has finished, the animation stops and the finger-rotation
                // flag is cleared.
                isRunning = false;
                canRotate = false;
            }
        }
    }
}
