/*
 * Stand-in for support-v4's android.support.v4.widget.DrawerLayout, which the served support-v4 r7 jar
 * lacks. Children with a left/right (start/end) layout_gravity are drawers: they lie off screen until
 * opened, then slide over the content, which is dimmed; a tap on the content closes them. Only the
 * members the program calls are provided.
 */
package android.support.v4.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawers here move only through the open and close calls and a tap on the dimmed content. The
 * support library's DrawerLayout also lets the user drag a drawer in from its screen edge or back
 * out, and closes an open drawer on the back key.
 */
public class DrawerLayout extends ViewGroup {
    public static final int STATE_IDLE = 0;
    private static final int MIN_DRAWER_MARGIN_DP = 64;
    private static final int SCRIM_COLOR = 0x99000000;

    private final List<DrawerListener> mListeners = new ArrayList<DrawerListener>();
    private DrawerListener mLegacyListener;
    private boolean mClosingOnTouch;

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public void addDrawerListener(DrawerListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /** Replaces the listener set by the previous call; listeners added by addDrawerListener stay. */
    public void setDrawerListener(DrawerListener listener) {
        if (mLegacyListener != null) {
            mListeners.remove(mLegacyListener);
        }
        mLegacyListener = listener;
        addDrawerListener(listener);
    }

    public void openDrawer(int gravity) {
        View drawer = findDrawerWithGravity(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity " + gravity);
        }
        setDrawerOpen(drawer, true);
    }

    public void closeDrawer(int gravity) {
        View drawer = findDrawerWithGravity(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity " + gravity);
        }
        setDrawerOpen(drawer, false);
    }

    public void closeDrawers() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawerView(child)) {
                setDrawerOpen(child, false);
            }
        }
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawerWithGravity(gravity);
        return drawer != null && ((LayoutParams) drawer.getLayoutParams()).open;
    }

    private void setDrawerOpen(View drawer, boolean open) {
        if (!isDrawerView(drawer)) {
            throw new IllegalArgumentException("View " + drawer + " is not a sliding drawer");
        }
        LayoutParams lp = (LayoutParams) drawer.getLayoutParams();
        if (lp.open == open) {
            return;
        }
        // The drawer jumps straight to its open or closed place. Listeners hear one onDrawerSlide
        // with 1 or 0, then opened or closed, then STATE_IDLE. The support library slides the
        // drawer over an animation, reports the offsets along the way and passes through its
        // settling state first.
        lp.open = open;
        drawer.setVisibility(open ? VISIBLE : INVISIBLE);
        requestLayout();
        invalidate();
        for (DrawerListener listener : new ArrayList<DrawerListener>(mListeners)) {
            listener.onDrawerSlide(drawer, open ? 1f : 0f);
            if (open) {
                listener.onDrawerOpened(drawer);
            } else {
                listener.onDrawerClosed(drawer);
            }
            listener.onDrawerStateChanged(STATE_IDLE);
        }
    }

    private int absoluteGravity(View child) {
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    boolean isDrawerView(View child) {
        int g = absoluteGravity(child);
        return g == Gravity.LEFT || g == Gravity.RIGHT;
    }

    private View findDrawerWithGravity(int gravity) {
        int wanted = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (absoluteGravity(child) == wanted && isDrawerView(child)) {
                return child;
            }
        }
        return null;
    }

    private View openDrawerView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawerView(child) && ((LayoutParams) child.getLayoutParams()).open) {
                return child;
            }
        }
        return null;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawerView(child) && !((LayoutParams) child.getLayoutParams()).open) {
            child.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int minMargin = (int) (MIN_DRAWER_MARGIN_DP * getResources().getDisplayMetrics().density + 0.5f);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int hSpec = MeasureSpec.makeMeasureSpec(Math.max(0, height - lp.topMargin - lp.bottomMargin), MeasureSpec.EXACTLY);
            if (isDrawerView(child)) {
                int maxWidth = Math.max(0, width - minMargin - lp.leftMargin - lp.rightMargin);
                int wSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(Math.min(lp.width, maxWidth), MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(maxWidth,
                        lp.width == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
                child.measure(wSpec, hSpec);
            } else {
                child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - lp.leftMargin - lp.rightMargin),
                        MeasureSpec.EXACTLY), hSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int left;
            if (!isDrawerView(child)) {
                left = lp.leftMargin;
            } else if (absoluteGravity(child) == Gravity.LEFT) {
                left = lp.open ? lp.leftMargin : -w;
            } else {
                left = lp.open ? width - w - lp.rightMargin : width;
            }
            child.layout(left, lp.topMargin, left + w, lp.topMargin + h);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (!isDrawerView(child) && openDrawerView() != null) {
            canvas.save();
            canvas.clipRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            // The dimming stays at this one color while any drawer is open, whereas the support
            // library scales the scrim's alpha with how far the drawer has slid.
            canvas.drawColor(SCRIM_COLOR);
            canvas.restore();
        }
        return result;
    }

    private boolean isOutsideOpenDrawer(MotionEvent ev) {
        View drawer = openDrawerView();
        if (drawer == null) {
            return false;
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        return x < drawer.getLeft() || x >= drawer.getRight() || y < drawer.getTop() || y >= drawer.getBottom();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mClosingOnTouch = isOutsideOpenDrawer(ev);
        }
        return mClosingOnTouch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mClosingOnTouch = isOutsideOpenDrawer(ev);
                return mClosingOnTouch;
            case MotionEvent.ACTION_UP:
                if (mClosingOnTouch && isOutsideOpenDrawer(ev)) {
                    closeDrawers();
                }
                mClosingOnTouch = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mClosingOnTouch = false;
                return true;
            default:
                return mClosingOnTouch;
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof LayoutParams) {
            return new LayoutParams((LayoutParams) p);
        }
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    public static class LayoutParams extends MarginLayoutParams {
        private static final int[] ATTRS = {android.R.attr.layout_gravity};
        public int gravity = Gravity.NO_GRAVITY;
        boolean open;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs, ATTRS);
            gravity = a.getInt(0, Gravity.NO_GRAVITY);
            a.recycle();
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(LayoutParams source) {
            super(source);
            gravity = source.gravity;
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
