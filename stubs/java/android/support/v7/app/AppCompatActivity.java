/*
 * Stand-in for appcompat-v7's android.support.v7.app.AppCompatActivity (not served by any registry here):
 * a support-v4 FragmentActivity whose support action bar is the framework's one, set from a Toolbar
 * through Activity.setActionBar. As with the real one, the theme must not give the window its own
 * action bar when a Toolbar is set.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {
    private ActionBar mSupportActionBar;

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
        mSupportActionBar = null;
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        if (bar == null) {
            return null;
        }
        if (mSupportActionBar == null || mSupportActionBar.mBar != bar) {
            mSupportActionBar = new ActionBar(bar);
        }
        return mSupportActionBar;
    }
}
