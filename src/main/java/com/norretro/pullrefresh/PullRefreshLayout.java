package com.norretro.pullrefresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norretro.R;

/**
 * Holds one scrolling child. Pulling the child down past the final offset while it is scrolled to
 * its top starts a refresh; the refresh drawable is shown in the space above the child.
 */
public class PullRefreshLayout extends ViewGroup {

    public static final int STYLE_RING = 0;
    public static final int STYLE_MONITOR = 1;

    private static final float DRAG_RATE = 0.5f;

    private final ImageView refreshView;
    private BaseRefreshDrawable refreshDrawable;
    private View target;
    private final int finalOffset;
    private final int finalDragOffset;
    private int topMargin;
    private int currentOffset;
    private boolean refreshing;
    private boolean dragging;
    private float initialY;
    private final int touchSlop;
    private int refreshColor;
    private OnRefreshListener listener;

    public interface OnRefreshListener {
        void onRefresh();
    }

    public PullRefreshLayout(Context context) {
        this(context, null);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        finalOffset = (int) (64 * density);
        finalDragOffset = (int) (96 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshColor = 0xff3b8de0;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.refresh_PullRefreshLayout);
            refreshColor = a.getColor(R.styleable.refresh_PullRefreshLayout_refreshColor, refreshColor);
            a.recycle();
        }
        refreshView = new ImageView(context);
        refreshView.setScaleType(ImageView.ScaleType.FIT_XY);
        refreshView.setVisibility(INVISIBLE);
        addView(refreshView);
        setRefreshStyle(STYLE_RING);
    }

    public void setRefreshStyle(int style) {
        if (refreshDrawable != null) {
            refreshDrawable.stop();
        }
        refreshDrawable = style == STYLE_MONITOR ? new MonitorDrawable(getContext(), this) : new RingDrawable(getContext(), this);
        refreshDrawable.mColor = refreshColor;
        refreshView.setImageDrawable(refreshDrawable);
    }

    public BaseRefreshDrawable getRefreshDrawable() {
        return refreshDrawable;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public int getFinalOffset() {
        return finalOffset;
    }

    public int getFinalDragOffset() {
        return finalDragOffset;
    }

    public int getTopMargin() {
        return topMargin;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        setRefreshing(refreshing, false);
    }

    private void setRefreshing(boolean refreshing, boolean notify) {
        if (this.refreshing == refreshing) {
            return;
        }
        this.refreshing = refreshing;
        if (refreshing) {
            setOffset(finalOffset);
            refreshDrawable.start();
            if (notify && listener != null) {
                listener.onRefresh();
            }
        } else {
            refreshDrawable.stop();
            setOffset(0);
        }
    }

    private void setOffset(int offset) {
        currentOffset = offset;
        refreshView.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        requestLayout();
        invalidate();
    }

    private View getTarget() {
        if (target == null) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) != refreshView) {
                    target = getChildAt(i);
                    break;
                }
            }
        }
        return target;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        View child = getTarget();
        if (child != null) {
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        refreshView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(finalDragOffset, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        refreshView.layout(left, top, left + refreshView.getMeasuredWidth(), top + refreshView.getMeasuredHeight());
        View child = getTarget();
        if (child != null) {
            child.layout(left, top + currentOffset, left + child.getMeasuredWidth(),
                    top + currentOffset + child.getMeasuredHeight());
        }
    }

    private boolean canChildScrollUp() {
        View child = getTarget();
        return child != null && child.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || canChildScrollUp()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getY() - initialY > touchSlop) {
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE: {
                int offset = (int) Math.max(0, Math.min((ev.getY() - initialY) * DRAG_RATE, finalDragOffset));
                setOffset(offset);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (currentOffset >= finalOffset) {
                    setRefreshing(true, true);
                } else {
                    setOffset(0);
                }
                return true;
        }
        return false;
    }
}
