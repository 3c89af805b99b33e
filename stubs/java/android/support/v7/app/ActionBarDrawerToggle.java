/*
 * Stand-in for appcompat-v7's android.support.v7.app.ActionBarDrawerToggle (not served by any registry here).
 * It puts a three-bar navigation icon on the toolbar; a click on it opens the start drawer of the
 * DrawerLayout, or closes it when open. Only the members the program calls are provided.
 */
package android.support.v7.app;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final Activity mActivity;
    private final DrawerLayout mDrawerLayout;
    private final Toolbar mToolbar;
    private final int mOpenDescription;
    private final int mCloseDescription;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
            int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        mActivity = activity;
        mDrawerLayout = drawerLayout;
        mToolbar = toolbar;
        mOpenDescription = openDrawerContentDescRes;
        mCloseDescription = closeDrawerContentDescRes;
        // With a null toolbar nothing is set up here, whereas the appcompat toggle then works
        // through the activity's own action bar home button.
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                        mDrawerLayout.closeDrawer(Gravity.START);
                    } else {
                        mDrawerLayout.openDrawer(Gravity.START);
                    }
                }
            });
        }
    }

    /** Shows the navigation icon and its description for the drawer's current state. */
    public void syncState() {
        if (mToolbar == null) {
            return;
        }
        TypedArray a = mToolbar.getContext().obtainStyledAttributes(new int[]{android.R.attr.colorControlNormal});
        int color = a.getColor(0, 0xFFFFFFFF);
        a.recycle();
        mToolbar.setNavigationIcon(new BarsDrawable(color, mActivity.getResources().getDisplayMetrics().density));
        updateDescription();
    }

    private void updateDescription() {
        if (mToolbar != null) {
            boolean open = mDrawerLayout.isDrawerOpen(Gravity.START);
            mToolbar.setNavigationContentDescription(open ? mCloseDescription : mOpenDescription);
        }
    }

    /**
     * The three bars never change here, whereas the appcompat toggle's icon turns toward a back
     * arrow as the drawer slides open.
     */
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        updateDescription();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        updateDescription();
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /** Three horizontal bars, 24dp square. */
    static final class BarsDrawable extends Drawable {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int mSize;

        BarsDrawable(int color, float density) {
            mPaint.setColor(color);
            mSize = (int) (24 * density + 0.5f);
        }

        @Override
        public void draw(Canvas canvas) {
            float unit = getBounds().height() / 24f;
            float left = getBounds().left + 3 * unit;
            float right = getBounds().right - 3 * unit;
            for (int i = 0; i < 3; i++) {
                float top = getBounds().top + (6 + 5 * i) * unit;
                canvas.drawRect(left, top, right, top + 2 * unit, mPaint);
            }
        }

        @Override
        public int getIntrinsicWidth() {
            return mSize;
        }

        @Override
        public int getIntrinsicHeight() {
            return mSize;
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
