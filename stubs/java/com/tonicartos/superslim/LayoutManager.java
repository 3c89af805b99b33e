/*
 * Stand-in for SuperSLiM's com.tonicartos.superslim.LayoutManager (not served by any registry here): a
 * RecyclerView layout manager for sections. A header item (isHeader) starts a section and takes its own
 * full row; the items that name the section's first position follow it, in numColumns columns when the
 * section's layout is GridSLM, one per row when it is LinearSLM. Headers are laid out inline (they do
 * not stick to the top). Only the members the program calls are provided.
 */
package com.tonicartos.superslim;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class LayoutManager extends RecyclerView.LayoutManager {

    public LayoutManager(Context context) {
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean checkLayoutParams(ViewGroup.LayoutParams lp) {
        return lp instanceof LayoutParams;
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return GridSLM.LayoutParams.from(lp);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return new LayoutParams(c, attrs);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int count = state.getItemCount();
        int left = getPaddingLeft();
        int width = Math.max(0, getWidth() - left - getPaddingRight());
        Rect insets = new Rect();
        int y = getPaddingTop();
        int rowHeight = 0;
        int column = 0;
        int columns = 1;
        int sectionFirst = RecyclerView.NO_POSITION;
        for (int pos = 0; pos < count; pos++) {
            View child = recycler.getViewForPosition(pos);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.isHeader || lp.mFirstPosition != sectionFirst) {
                // A new section: close the open row and take the section's layout from its header.
                y += rowHeight;
                rowHeight = 0;
                column = 0;
                sectionFirst = lp.isHeader ? pos : lp.mFirstPosition;
                LayoutParams sectionLp = lp;
                if (!lp.isHeader && sectionFirst >= 0 && sectionFirst < count) {
                    LayoutParams first = (LayoutParams) recycler.getViewForPosition(sectionFirst).getLayoutParams();
                    if (first.isHeader) {
                        sectionLp = first;
                    }
                }
                columns = 1;
                if (sectionLp.mSlm == GridSLM.ID && sectionLp instanceof GridSLM.LayoutParams) {
                    columns = Math.max(1, ((GridSLM.LayoutParams) sectionLp).mNumColumns);
                }
            }
            if (lp.isHeader) {
                measureChildWithMargins(child, 0, 0);
                int top = y + lp.topMargin;
                int headerLeft = left + lp.leftMargin;
                layoutDecorated(child, headerLeft, top, headerLeft + getDecoratedMeasuredWidth(child),
                        top + getDecoratedMeasuredHeight(child));
                y = top + getDecoratedMeasuredHeight(child) + lp.bottomMargin;
                continue;
            }
            calculateItemDecorationsForChild(child, insets);
            int cellLeft = left + column * width / columns;
            int cellWidth = left + (column + 1) * width / columns - cellLeft;
            int childWidth = Math.max(0, cellWidth - insets.left - insets.right - lp.leftMargin - lp.rightMargin);
            int hSpec = lp.height >= 0 ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            child.measure(View.MeasureSpec.makeMeasureSpec(childWidth, View.MeasureSpec.EXACTLY), hSpec);
            int childLeft = cellLeft + lp.leftMargin;
            int top = y + lp.topMargin;
            layoutDecorated(child, childLeft, top, childLeft + getDecoratedMeasuredWidth(child),
                    top + getDecoratedMeasuredHeight(child));
            rowHeight = Math.max(rowHeight, getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin);
            if (++column == columns) {
                y += rowHeight;
                rowHeight = 0;
                column = 0;
            }
        }
    }

    public static class LayoutParams extends RecyclerView.LayoutParams {
        public boolean isHeader;
        public int headerDisplay;
        public boolean headerStartMarginIsAuto;
        public boolean headerEndMarginIsAuto;
        int mSlm = LinearSLM.ID;
        int mFirstPosition = RecyclerView.NO_POSITION;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams other) {
            super(other);
            if (other instanceof LayoutParams) {
                LayoutParams lp = (LayoutParams) other;
                isHeader = lp.isHeader;
                headerDisplay = lp.headerDisplay;
                headerStartMarginIsAuto = lp.headerStartMarginIsAuto;
                headerEndMarginIsAuto = lp.headerEndMarginIsAuto;
                mSlm = lp.mSlm;
                mFirstPosition = lp.mFirstPosition;
            }
        }

        public LayoutParams(ViewGroup.LayoutParams other) {
            super(other);
        }

        /** The section layout (LinearSLM.ID or GridSLM.ID) of the section that this item heads. */
        public void setSlm(int id) {
            mSlm = id;
        }

        /** The position of the first item (the header) of the section this item belongs to. */
        public void setFirstPosition(int firstPosition) {
            mFirstPosition = firstPosition;
        }
    }
}
