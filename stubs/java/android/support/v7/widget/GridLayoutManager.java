/*
 * Stand-in for recyclerview-v7's android.support.v7.widget.GridLayoutManager (not served by any registry here).
 * Lays the items out top to bottom in rows of spanCount equal columns; each item takes the spans its
 * SpanSizeLookup gives and starts a new row when the row has no room left. Only the members the
 * program calls are provided.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int mSpanCount;
    private SpanSizeLookup mSpanSizeLookup = new DefaultSpanSizeLookup();

    public GridLayoutManager(Context context, int spanCount) {
        // A span count below 1 becomes 1 here, whereas the library's GridLayoutManager throws
        // IllegalArgumentException for it.
        mSpanCount = Math.max(1, spanCount);
    }

    public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
        mSpanSizeLookup = spanSizeLookup != null ? spanSizeLookup : new DefaultSpanSizeLookup();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int count = state.getItemCount();
        int left = getPaddingLeft();
        int width = Math.max(0, getWidth() - left - getPaddingRight());
        int[] borders = new int[mSpanCount + 1];
        for (int i = 0; i <= mSpanCount; i++) {
            borders[i] = i * width / mSpanCount;
        }
        Rect insets = new Rect();
        int rowTop = getPaddingTop();
        int rowHeight = 0;
        int span = 0;
        // Every item is measured and placed on each layout, whether on screen or not, whereas the
        // library fills only the visible area and recycles the rest.
        for (int pos = 0; pos < count; pos++) {
            // A span size outside 1..spanCount is clamped here, whereas the library throws
            // IllegalArgumentException for an item that needs more spans than the grid has.
            int spanSize = Math.max(1, Math.min(mSpanCount, mSpanSizeLookup.getSpanSize(pos)));
            if (span + spanSize > mSpanCount) {
                rowTop += rowHeight;
                rowHeight = 0;
                span = 0;
            }
            View child = recycler.getViewForPosition(pos);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            calculateItemDecorationsForChild(child, insets);
            int cellWidth = borders[span + spanSize] - borders[span];
            int childWidth = Math.max(0, cellWidth - insets.left - insets.right - lp.leftMargin - lp.rightMargin);
            int hSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), hSpec);
            int cellLeft = left + borders[span] + lp.leftMargin;
            int cellTop = rowTop + lp.topMargin;
            layoutDecorated(child, cellLeft, cellTop, cellLeft + getDecoratedMeasuredWidth(child),
                    cellTop + getDecoratedMeasuredHeight(child));
            rowHeight = Math.max(rowHeight, getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin);
            span += spanSize;
        }
    }

    /** The last position whose view shows in the list's visible area, or NO_POSITION. */
    public int findLastVisibleItemPosition() {
        if (mRecyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        int top = visibleTop();
        int bottom = top + getHeight();
        int last = RecyclerView.NO_POSITION;
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            View child = mRecyclerView.getChildAt(i);
            int pos = mRecyclerView.getChildAdapterPosition(child);
            if (child.getBottom() > top && child.getTop() < bottom && pos > last) {
                last = pos;
            }
        }
        return last;
    }

    public abstract static class SpanSizeLookup {
        public abstract int getSpanSize(int position);
    }

    static final class DefaultSpanSizeLookup extends SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            return 1;
        }
    }
}
