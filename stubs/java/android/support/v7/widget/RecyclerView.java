/*
 * Stand-in for recyclerview-v7's android.support.v7.widget.RecyclerView (not served by any registry here).
 * A plain working version: it creates and binds a view holder for every item of its adapter, lets its
 * layout manager place them (item decoration offsets included) and scrolls them vertically; change
 * notifications re-bind the holders. Only the members the program calls are provided.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class RecyclerView extends ViewGroup {
    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;

    private Adapter mAdapter;
    private LayoutManager mLayout;
    private final ArrayList<ItemDecoration> mItemDecorations = new ArrayList<ItemDecoration>();
    private final Recycler mRecycler = new Recycler();
    private final State mState = new State();
    private final AdapterDataObserver mObserver = new RecyclerViewDataObserver();
    /** Holders of the adapter's items, by position. */
    private final ArrayList<ViewHolder> mHolders = new ArrayList<ViewHolder>();
    private boolean mDataChanged;
    private final TreeSet<Integer> mChangedPositions = new TreeSet<Integer>();
    private int mPendingScrollPosition = NO_POSITION;
    private int mContentHeight;

    private final OverScroller mScroller;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private float mDownY;
    private float mLastY;
    private boolean mDragging;

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new OverScroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        setWillNotDraw(false);
        setVerticalScrollBarEnabled(true);
    }

    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = mAdapter;
        if (mAdapter != null) {
            mAdapter.unregisterAdapterDataObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
        }
        // A new adapter's holders replace all of the old one's.
        for (ViewHolder holder : mHolders) {
            removeViewInLayout(holder.itemView);
            if (oldAdapter != null) {
                oldAdapter.onViewDetachedFromWindow(holder);
            }
        }
        mHolders.clear();
        mRecycler.mScrap.clear();
        markDataChanged();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        if (mLayout != null) {
            mLayout.mRecyclerView = null;
        }
        mLayout = layout;
        if (layout != null) {
            // There is no check here that the manager is already attached to another list, whereas
            // the library's RecyclerView throws IllegalArgumentException for a LayoutManager
            // already used by another RecyclerView.
            layout.mRecyclerView = this;
        }
        markDataChanged();
    }

    public LayoutManager getLayoutManager() {
        return mLayout;
    }

    public void addItemDecoration(ItemDecoration decor) {
        if (decor != null) {
            mItemDecorations.add(decor);
        }
        requestLayout();
    }

    /** A size hint; this list lays its items out in full on each layout, so it needs none. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /** This list plays no item animations (see ItemAnimator), so there is nothing to set. */
    public void setItemAnimator(ItemAnimator animator) {
    }

    /** Scrolls so that the item at this position is at the top, as far as the content allows. */
    public void scrollToPosition(int position) {
        mPendingScrollPosition = position;
        if (!mDataChanged && mChangedPositions.isEmpty() && !isLayoutRequested()) {
            applyPendingScroll();
        } else {
            requestLayout();
        }
    }

    public ViewHolder getChildViewHolder(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (child.getParent() == this && lp instanceof LayoutParams) {
            return ((LayoutParams) lp).mViewHolder;
        }
        // A view that belongs to another parent gives null here, whereas the library's
        // RecyclerView throws IllegalArgumentException for it.
        return null;
    }

    public int getChildAdapterPosition(View child) {
        ViewHolder holder = getChildViewHolder(child);
        return holder != null ? holder.getAdapterPosition() : NO_POSITION;
    }

    private void markDataChanged() {
        mDataChanged = true;
        requestLayout();
        invalidate();
    }

    // ---- measuring and laying out ----

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (mLayout == null) {
            defaultOnMeasure(widthSpec, heightSpec);
        } else {
            mLayout.onMeasure(mRecycler, mState, widthSpec, heightSpec);
        }
    }

    void defaultOnMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(chooseSize(widthSpec, getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth()),
                chooseSize(heightSpec, getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight()));
    }

    private static int chooseSize(int spec, int desired, int min) {
        int mode = MeasureSpec.getMode(spec);
        int size = MeasureSpec.getSize(spec);
        if (mode == MeasureSpec.UNSPECIFIED) {
            return Math.max(desired, min);
        }
        // Under AT_MOST this takes the whole offered size, so a wrap_content list fills the room
        // it is given. The library's chooseSize takes the smaller of that size and the padding or
        // minimum, and its own layout managers size a wrap_content list to its items.
        return size;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mAdapter == null || mLayout == null) {
            return;
        }
        processAdapterUpdates();
        mState.mItemCount = mAdapter.getItemCount();
        mLayout.onLayoutChildren(mRecycler, mState);
        int bottom = 0;
        for (ViewHolder holder : mHolders) {
            View v = holder.itemView;
            LayoutParams lp = (LayoutParams) v.getLayoutParams();
            bottom = Math.max(bottom, v.getBottom() + lp.mDecorInsets.bottom + lp.bottomMargin);
        }
        mContentHeight = bottom + getPaddingBottom();
        applyPendingScroll();
        scrollTo(0, getScrollY());
    }

    /** Creates, re-uses and binds the holders so that there is one, bound, for each item. */
    private void processAdapterUpdates() {
        int count = mAdapter.getItemCount();
        if (mDataChanged) {
            mDataChanged = false;
            mChangedPositions.clear();
            boolean[] reused = new boolean[count];
            ArrayList<ViewHolder> old = new ArrayList<ViewHolder>(mHolders);
            mHolders.clear();
            for (int pos = 0; pos < count; pos++) {
                int type = mAdapter.getItemViewType(pos);
                ViewHolder holder = pos < old.size() ? old.get(pos) : null;
                if (holder != null && holder.mItemViewType == type) {
                    reused[pos] = true;
                    old.set(pos, null);
                } else {
                    holder = null;
                }
                mHolders.add(holder);
            }
            for (ViewHolder holder : old) {
                if (holder != null) {
                    mRecycler.recycle(holder);
                }
            }
            // A full change binds every item at once, not only those in view as the library does,
            // so onBindViewHolder runs once per item on each notifyDataSetChanged.
            for (int pos = 0; pos < count; pos++) {
                if (!reused[pos]) {
                    mHolders.set(pos, mRecycler.obtain(mAdapter.getItemViewType(pos)));
                }
                bind(mHolders.get(pos), pos, !reused[pos]);
            }
        } else {
            for (Integer pos : mChangedPositions) {
                if (pos < 0 || pos >= count || pos >= mHolders.size()) {
                    continue;
                }
                ViewHolder holder = mHolders.get(pos);
                int type = mAdapter.getItemViewType(pos);
                boolean attach = false;
                if (holder.mItemViewType != type) {
                    mRecycler.recycle(holder);
                    holder = mRecycler.obtain(type);
                    mHolders.set(pos, holder);
                    attach = true;
                }
                bind(holder, pos, attach);
            }
            mChangedPositions.clear();
        }
        mRecycler.clearScrap();
    }

    @SuppressWarnings("unchecked")
    private void bind(ViewHolder holder, int position, boolean attach) {
        holder.mPosition = position;
        mAdapter.onBindViewHolder(holder, position);
        View view = holder.itemView;
        ViewGroup.LayoutParams vlp = view.getLayoutParams();
        LayoutParams lp;
        if (vlp == null) {
            lp = mLayout.generateDefaultLayoutParams();
        } else if (!mLayout.checkLayoutParams(vlp)) {
            lp = mLayout.generateLayoutParams(vlp);
        } else {
            lp = (LayoutParams) vlp;
        }
        lp.mViewHolder = holder;
        if (attach) {
            addViewInLayout(view, -1, lp, true);
            mAdapter.onViewAttachedToWindow(holder);
        } else if (lp != vlp) {
            view.setLayoutParams(lp);
        }
    }

    private void applyPendingScroll() {
        int position = mPendingScrollPosition;
        if (position == NO_POSITION) {
            return;
        }
        mPendingScrollPosition = NO_POSITION;
        if (position >= 0 && position < mHolders.size()) {
            View v = mHolders.get(position).itemView;
            LayoutParams lp = (LayoutParams) v.getLayoutParams();
            scrollTo(0, v.getTop() - lp.mDecorInsets.top - lp.topMargin - getPaddingTop());
        }
    }

    Rect getItemDecorInsetsForChild(View child) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        Rect insets = lp.mDecorInsets;
        insets.set(0, 0, 0, 0);
        Rect tmp = new Rect();
        for (ItemDecoration decor : mItemDecorations) {
            tmp.set(0, 0, 0, 0);
            decor.getItemOffsets(tmp, child, this, mState);
            insets.left += tmp.left;
            insets.top += tmp.top;
            insets.right += tmp.right;
            insets.bottom += tmp.bottom;
        }
        return insets;
    }

    // ---- scrolling ----

    private int maxScrollY() {
        return Math.max(0, mContentHeight - getHeight());
    }

    /**
     * Scrolling here moves this view's own scroll position, clamped to 0..maxScrollY with no
     * overscroll glow. The library's RecyclerView ignores scrollTo with a logged warning, keeps
     * getScrollY at 0 and has its layout manager move the children instead.
     */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(0, Math.max(0, Math.min(y, maxScrollY())));
    }

    @Override
    protected int computeVerticalScrollRange() {
        return Math.max(mContentHeight, getHeight());
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return getScrollY();
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return getHeight();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(0, mScroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = mLastY = ev.getY();
                mDragging = !mScroller.isFinished();
                mScroller.abortAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getY() - mDownY) > mTouchSlop && maxScrollY() > 0) {
                    startDrag(ev.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    private void startDrag(float y) {
        mDragging = true;
        mLastY = y;
        // This only stops the parent from intercepting. The library's RecyclerView also takes part
        // in nested scrolling, which this stub does not, so a scrolling parent such as a
        // CoordinatorLayout hears nothing of these drags.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.abortAnimation();
                mDownY = mLastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getY() - mDownY) > mTouchSlop && maxScrollY() > 0) {
                    startDrag(ev.getY());
                }
                if (mDragging) {
                    scrollTo(0, getScrollY() + (int) (mLastY - ev.getY()));
                    mLastY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    int velocity = (int) -mVelocityTracker.getYVelocity();
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        mScroller.fling(0, getScrollY(), 0, velocity, 0, 0, 0, maxScrollY());
                        postInvalidateOnAnimation();
                    }
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
        }
        return true;
    }

    // ---- layout params of the children ----

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams && (mLayout == null || mLayout.checkLayoutParams(p));
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return mLayout != null ? mLayout.generateDefaultLayoutParams()
                : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return mLayout != null ? mLayout.generateLayoutParams(getContext(), attrs)
                : new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return mLayout != null ? mLayout.generateLayoutParams(p) : new LayoutParams(p);
    }

    private class RecyclerViewDataObserver extends AdapterDataObserver {
        @Override
        public void onChanged() {
            markDataChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            for (int i = 0; i < itemCount; i++) {
                mChangedPositions.add(positionStart + i);
            }
            requestLayout();
            invalidate();
        }
    }

    // ---- nested types ----

    public static class LayoutParams extends MarginLayoutParams {
        ViewHolder mViewHolder;
        final Rect mDecorInsets = new Rect();

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(LayoutParams source) {
            super((MarginLayoutParams) source);
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int mPosition = NO_POSITION;
        int mItemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return mPosition;
        }
    }

    public abstract static class AdapterDataObserver {
        public void onChanged() {
        }

        public void onItemRangeChanged(int positionStart, int itemCount) {
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<AdapterDataObserver> mObservers = new ArrayList<AdapterDataObserver>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        public void onViewAttachedToWindow(VH holder) {
        }

        public void onViewDetachedFromWindow(VH holder) {
        }

        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            if (mObservers.contains(observer)) {
                throw new IllegalStateException("Observer " + observer + " is already registered.");
            }
            mObservers.add(observer);
        }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            mObservers.remove(observer);
        }

        public final void notifyDataSetChanged() {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onChanged();
            }
        }

        public final void notifyItemChanged(int position) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onItemRangeChanged(position, 1);
            }
        }
    }

    /** Item animations are not played by this stand-in; the type is kept for setItemAnimator. */
    public abstract static class ItemAnimator {
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    public static class State {
        int mItemCount;

        public int getItemCount() {
            return mItemCount;
        }
    }

    /** Hands the layout manager the bound view of each position; keeps unused holders for re-use by view type. */
    public final class Recycler {
        final SparseArray<ArrayDeque<ViewHolder>> mScrap = new SparseArray<ArrayDeque<ViewHolder>>();

        /**
         * Hands back the view bound for that position in the last layout pass, whereas the
         * library's Recycler may create or bind one on demand.
         */
        public View getViewForPosition(int position) {
            if (position < 0 || position >= mHolders.size()) {
                throw new IndexOutOfBoundsException("Invalid item position " + position + ", item count " + mHolders.size());
            }
            return mHolders.get(position).itemView;
        }

        @SuppressWarnings("unchecked")
        void recycle(ViewHolder holder) {
            removeViewInLayout(holder.itemView);
            mAdapter.onViewDetachedFromWindow(holder);
            holder.mPosition = NO_POSITION;
            ArrayDeque<ViewHolder> list = mScrap.get(holder.mItemViewType);
            if (list == null) {
                list = new ArrayDeque<ViewHolder>();
                mScrap.put(holder.mItemViewType, list);
            }
            list.add(holder);
        }

        @SuppressWarnings("unchecked")
        ViewHolder obtain(int viewType) {
            ArrayDeque<ViewHolder> list = mScrap.get(viewType);
            ViewHolder holder = list != null ? list.poll() : null;
            if (holder == null) {
                holder = mAdapter.onCreateViewHolder(RecyclerView.this, viewType);
                holder.mItemViewType = viewType;
            }
            return holder;
        }

        void clearScrap() {
            mScrap.clear();
        }
    }

    /** Places the bound item views; subclasses lay them out in onLayoutChildren. */
    public abstract static class LayoutManager {
        RecyclerView mRecyclerView;

        public abstract LayoutParams generateDefaultLayoutParams();

        public boolean checkLayoutParams(ViewGroup.LayoutParams lp) {
            return lp instanceof LayoutParams;
        }

        public LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
            if (lp instanceof LayoutParams) {
                return new LayoutParams((LayoutParams) lp);
            } else if (lp instanceof MarginLayoutParams) {
                return new LayoutParams((MarginLayoutParams) lp);
            }
            return new LayoutParams(lp);
        }

        public LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
            return new LayoutParams(c, attrs);
        }

        public void onLayoutChildren(Recycler recycler, State state) {
        }

        public void onMeasure(Recycler recycler, State state, int widthSpec, int heightSpec) {
            mRecyclerView.defaultOnMeasure(widthSpec, heightSpec);
        }

        public int getWidth() {
            return mRecyclerView != null ? mRecyclerView.getWidth() : 0;
        }

        public int getHeight() {
            return mRecyclerView != null ? mRecyclerView.getHeight() : 0;
        }

        public int getPaddingLeft() {
            return mRecyclerView != null ? mRecyclerView.getPaddingLeft() : 0;
        }

        public int getPaddingTop() {
            return mRecyclerView != null ? mRecyclerView.getPaddingTop() : 0;
        }

        public int getPaddingRight() {
            return mRecyclerView != null ? mRecyclerView.getPaddingRight() : 0;
        }

        /** Fills outRect with the offsets that the item decorations ask for around this child. */
        public void calculateItemDecorationsForChild(View child, Rect outRect) {
            outRect.set(mRecyclerView.getItemDecorInsetsForChild(child));
        }

        /** Measures a child inside the list width (its height is free unless fixed), decorations and margins included. */
        public void measureChildWithMargins(View child, int widthUsed, int heightUsed) {
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            Rect insets = mRecyclerView.getItemDecorInsetsForChild(child);
            int horizontal = getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin
                    + insets.left + insets.right + widthUsed;
            int vertical = lp.topMargin + lp.bottomMargin + insets.top + insets.bottom + heightUsed;
            int available = Math.max(0, getWidth() - horizontal);
            int wSpec;
            if (lp.width >= 0) {
                wSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
            } else if (lp.width == LayoutParams.MATCH_PARENT) {
                wSpec = MeasureSpec.makeMeasureSpec(available, MeasureSpec.EXACTLY);
            } else {
                wSpec = MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST);
            }
            int hSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(Math.max(0, getHeight() - vertical), MeasureSpec.UNSPECIFIED);
            child.measure(wSpec, hSpec);
        }

        public int getDecoratedMeasuredWidth(View child) {
            Rect insets = ((LayoutParams) child.getLayoutParams()).mDecorInsets;
            return child.getMeasuredWidth() + insets.left + insets.right;
        }

        public int getDecoratedMeasuredHeight(View child) {
            Rect insets = ((LayoutParams) child.getLayoutParams()).mDecorInsets;
            return child.getMeasuredHeight() + insets.top + insets.bottom;
        }

        /** Lays out a child in the given box, which includes its decoration insets (set by the last measure). */
        public void layoutDecorated(View child, int left, int top, int right, int bottom) {
            Rect insets = ((LayoutParams) child.getLayoutParams()).mDecorInsets;
            child.layout(left + insets.left, top + insets.top, right - insets.right, bottom - insets.bottom);
        }

        /** The visible part of the list, in the coordinates the children are laid out in. */
        int visibleTop() {
            // This is the list's own scroll offset, which the library's RecyclerView always keeps
            // at zero.
            return mRecyclerView.getScrollY();
        }
    }
}
