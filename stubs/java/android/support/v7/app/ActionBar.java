/*
 * Stand-in for appcompat-v7's android.support.v7.app.ActionBar (not served by any registry here):
 * hands each call on to the framework's android.app.ActionBar of the activity.
 */
package android.support.v7.app;

import android.graphics.drawable.Drawable;

public class ActionBar {
    final android.app.ActionBar mBar;

    /**
     * Wraps the framework bar and hands each call on to it, whereas the appcompat ActionBar is an
     * abstract class that the library implements itself.
     */
    ActionBar(android.app.ActionBar bar) {
        mBar = bar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        mBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setDisplayShowCustomEnabled(boolean showCustom) {
        mBar.setDisplayShowCustomEnabled(showCustom);
    }

    public void setCustomView(int resId) {
        mBar.setCustomView(resId);
    }

    public void setTitle(CharSequence title) {
        mBar.setTitle(title);
    }

    public void setTitle(int resId) {
        mBar.setTitle(resId);
    }

    public void setHomeAsUpIndicator(Drawable indicator) {
        mBar.setHomeAsUpIndicator(indicator);
    }

    public void setHomeAsUpIndicator(int resId) {
        mBar.setHomeAsUpIndicator(resId);
    }

    public boolean isShowing() {
        return mBar.isShowing();
    }

    public void show() {
        mBar.show();
    }

    public void hide() {
        mBar.hide();
    }
}
