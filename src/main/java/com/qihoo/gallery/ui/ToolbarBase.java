/*
 * Base LinearLayout for toolbars with left and right buttons and an optional home button. Both
 * constructors call init, which first has the subclass inflate its layout, then finds the buttons
 * by id and attaches one shared click listener. Each click calls onViewReady and then the
 * registered OnToolbarClickListener with the clicked view's id. Subclass layouts must contain the
 * left and right button ids, while the home button may be absent.
 */
package com.qihoo.gallery.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qihoo.gallery.R;

public abstract class ToolbarBase extends LinearLayout {

    public static interface OnToolbarClickListener {
        void onToolbarClick(int id);
    }

    Context context;
    View leftView;
    View rightView;
    View homeView;
    /**
     * Initialized before the constructor body runs, so init can attach it to the buttons.
     */
    View.OnClickListener clickListener = new ToolbarClickListener(this);
    OnToolbarClickListener listener;

    public ToolbarBase(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ToolbarBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    /**
     * These casts expect the button views in the inflated layout to be ImageViews; any other type
     * throws ClassCastException.
     */
    public ImageView getLeftView() {
        return (ImageView) leftView;
    }

    public ImageView getmRightView() {
        return (ImageView) rightView;
    }

    public void setListener(OnToolbarClickListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the button's image content rather than the view background.
     */
    public void setLeftViewBackground(int resId) {
        ((ImageView) leftView).setImageResource(resId);
    }

    public void setRightViewBackground(int resId) {
        ((ImageView) rightView).setImageResource(resId);
    }

    public void setMoreViewBackgroud(int resId) {
        ((ImageView) homeView).setImageResource(resId);
    }

    public void setLeftViewBackground(final Drawable drawable) {
        ((ImageView) leftView).setImageDrawable(drawable);
    }

    public void setRightViewBackground(final Drawable drawable) {
        ((ImageView) rightView).setImageDrawable(drawable);
    }

    public void setHomeViewBackground(final Drawable drawable) {
        ((ImageView) homeView).setImageDrawable(drawable);
    }

    public void setLeftViewVisibility(int visibility) {
        leftView.setVisibility(visibility);
    }

    public void setRightViewVisibility(int visibility) {
        rightView.setVisibility(visibility);
    }

    /**
     * The home setters need a layout that contains the home button, since homeView is not checked
     * for null here.
     */
    public void setHomeViewVisibility(int visibility) {
        homeView.setVisibility(visibility);
    }

    protected abstract void inflateLayout();

    protected abstract void onViewReady(View v);

    /**
     * Runs during the superclass constructor, so subclass overrides of inflateLayout run before
     * the subclass's own field initializers and must not rely on them.
     */
    void init() {
        inflateLayout();
        leftView = findViewById(R.id.btn_left);
        leftView.setOnClickListener(clickListener);
        rightView = findViewById(R.id.btn_right);
        rightView.setOnClickListener(clickListener);
        homeView = findViewById(R.id.btn_home);
        if (homeView != null)
            homeView.setOnClickListener(clickListener);
    }

}
