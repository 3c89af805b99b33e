/*
 * Stand-in for the design library's android.support.design.widget.TabLayout (not served by any registry here).
 * A row of equal-width tabs, one per page of a support-v4 ViewPager, titled from the adapter's page
 * titles or showing a custom view; a click selects the page, a page change selects the tab (the
 * selected tab view is setSelected and underlined). Only the members the program calls are provided.
 */
package android.support.design.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the design library's TabLayout, this stub reads none of its layout attributes, such as
 * tabMode or tabIndicatorColor. Its tabs are always equal-width, and the underline colour comes
 * only from the theme's colorAccent. It also offers no tab-selection listeners.
 */
public class TabLayout extends HorizontalScrollView {
    private final LinearLayout mStrip;
    private final List<Tab> mTabs = new ArrayList<Tab>();
    private final Paint mIndicatorPaint = new Paint();
    private final int mIndicatorHeight;
    private ViewPager mViewPager;
    private int mSelected = -1;

    public TabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        setWillNotDraw(false);
        mStrip = new LinearLayout(context);
        mStrip.setOrientation(LinearLayout.HORIZONTAL);
        addView(mStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        mIndicatorPaint.setColor(a.getColor(0, 0xFFFF4081));
        a.recycle();
        mIndicatorHeight = (int) (2 * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Makes one tab per page of the pager's adapter and keeps the selected tab and page in step. */
    public void setupWithViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        mTabs.clear();
        mStrip.removeAllViews();
        mSelected = -1;
        if (viewPager == null) {
            return;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            throw new IllegalArgumentException("ViewPager does not have a PagerAdapter set");
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            Tab tab = new Tab(i);
            tab.setText(adapter.getPageTitle(i));
            mTabs.add(tab);
            mStrip.addView(tab.mView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        selectTab(viewPager.getCurrentItem());
    }

    public int getTabCount() {
        return mTabs.size();
    }

    public Tab getTabAt(int index) {
        return index >= 0 && index < mTabs.size() ? mTabs.get(index) : null;
    }

    void selectTab(int position) {
        if (position < 0 || position >= mTabs.size()) {
            return;
        }
        mSelected = position;
        for (int i = 0; i < mTabs.size(); i++) {
            mTabs.get(i).mView.setSelected(i == position);
        }
        if (mViewPager != null && mViewPager.getCurrentItem() != position) {
            mViewPager.setCurrentItem(position);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSelected >= 0 && mSelected < mTabs.size()) {
            View v = mTabs.get(mSelected).mView;
            canvas.drawRect(v.getLeft(), getHeight() - mIndicatorHeight, v.getRight(), getHeight(), mIndicatorPaint);
        }
    }

    public final class Tab {
        private final int mPosition;
        final FrameLayout mView;
        private final TextView mTextView;
        private View mCustomView;

        Tab(int position) {
            mPosition = position;
            mView = new FrameLayout(getContext());
            mView.setClickable(true);
            mView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(mPosition);
                }
            });
            mTextView = new TextView(getContext());
            mTextView.setGravity(Gravity.CENTER);
            mView.addView(mTextView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        public Tab setText(CharSequence text) {
            mTextView.setText(text);
            return this;
        }

        /** Shows this view in place of the tab's title. */
        public Tab setCustomView(View view) {
            if (mCustomView != null) {
                mView.removeView(mCustomView);
            }
            mCustomView = view;
            mTextView.setVisibility(view != null ? GONE : VISIBLE);
            if (view != null) {
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                mView.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                        Gravity.CENTER));
                view.setSelected(mView.isSelected());
            }
            return this;
        }
    }
}
