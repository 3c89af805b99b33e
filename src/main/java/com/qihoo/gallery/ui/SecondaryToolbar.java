/*
 * Toolbar with a title and a right-hand text link, built on ToolbarBase. The base constructor
 * calls inflateLayout, which inflates the category toolbar layout into this view and looks up the
 * title, link and container views. Clicks on the link go through the shared click listener, so
 * they reach the OnToolbarClickListener with the link's id. onViewReady does nothing here.
 */
package com.qihoo.gallery.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.gallery.R;

public class SecondaryToolbar extends ToolbarBase {
    /**
     * These fields have no initializers on purpose: they are assigned during the superclass
     * constructor, and an initializer would overwrite them after it returns.
     */
    private TextView titleText;
    private TextView rightTextLink;
    private RelativeLayout rightContainer;
    private View mainHeaderDivider;

    public SecondaryToolbar(Context context) {
        this(context, null);
    }

    public SecondaryToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * titleText is assigned during inflation, so these accessors work once construction has
     * finished.
     */
    public void setTitleViewText(String text) {
        titleText.setText(text);
    }

    public void setTitleViewVisibility(int visibility) {
        titleText.setVisibility(visibility);
    }

    public TextView getTitleView() {
        return titleText;
    }

    public void setRightTextLinkVisibility(int visibility) {
        rightTextLink.setVisibility(visibility);
    }

    public void setRightTextLinkText(final String text) {
        rightTextLink.setText(text);
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.title_text);
        rightTextLink = (TextView) findViewById(R.id.text_link);
        // clickListener is already set because ToolbarBase's field initializers run before its
        // constructor body calls init.
        rightTextLink.setOnClickListener(clickListener);
        rightContainer = (RelativeLayout) findViewById(R.id.right_container);
    }

    @Override
    protected void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.common_toolbar_category_layout, this);
        initViews();
        mainHeaderDivider = findViewById(R.id.main_toolbar_header_divider);
    }

    @Override
    protected void onViewReady(View v) {
    }
}
