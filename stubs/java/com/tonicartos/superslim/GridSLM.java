/*
 * Stand-in for SuperSLiM's com.tonicartos.superslim.GridSLM (not served by any registry here): the id of the
 * grid section layout, in which LayoutManager puts the section's items in numColumns equal columns,
 * and the layout parameters that carry the column count.
 */
package com.tonicartos.superslim;

import android.view.ViewGroup;

public class GridSLM {
    public static final int ID = 2;

    public static class LayoutParams extends LayoutManager.LayoutParams {
        int mNumColumns = -1;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams other) {
            super(other);
            if (other instanceof LayoutParams) {
                mNumColumns = ((LayoutParams) other).mNumColumns;
            }
        }

        public LayoutParams(ViewGroup.LayoutParams other) {
            super(other);
        }

        /** A copy of the given parameters (fresh ones when null) as section parameters. */
        public static LayoutParams from(ViewGroup.LayoutParams other) {
            if (other == null) {
                return new LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            } else if (other instanceof ViewGroup.MarginLayoutParams) {
                return new LayoutParams((ViewGroup.MarginLayoutParams) other);
            }
            return new LayoutParams(other);
        }

        public void setNumColumns(int numColumns) {
            mNumColumns = numColumns;
        }
    }
}
