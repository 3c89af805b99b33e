/*
 * Installs an OvalShadowDrawable as the view's background at construction, colored from resources
 * and the theme. It then forwards oval and shadow height changes to that drawable.
 */
package com.norretro.oval;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.norretro.R;
import com.norretro.theme.ThemeSkinHelper;
import com.qihoo.utils.DrawableUtils;

/**
 * A view whose background is an oval drawn over an elliptical shadow.
 */
public class OvalShadowView extends View {

    public OvalShadowView(Context context) {
        super(context);
        initBackground();
    }

    public OvalShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBackground();
    }

    public OvalShadowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBackground();
    }

    public void setOvalHeight(int ovalHeight) {
        // Casts the current background, so it expects the drawable installed by initBackground to
        // still be in place. A background of another type throws ClassCastException, while a null
        // background is skipped.
        OvalShadowDrawable bgDrawable = (OvalShadowDrawable) getBackground();
        if (bgDrawable != null) {
            bgDrawable.setOvalHeight(ovalHeight);
        }
    }

    public void setShadowHeight(int shadowHeight) {
        OvalShadowDrawable bgDrawable = (OvalShadowDrawable) getBackground();
        if (bgDrawable != null) {
            bgDrawable.setShadowHeight(shadowHeight);
        }
    }

    private void initBackground() {
        int shadowColor = getContext().getResources().getColor(R.color.partial_transparent_black);
        int fillColor = ThemeSkinHelper.getColor(getContext(), R.attr.themeBackgroundColorValue, "#ffffff");
        OvalShadowDrawable bgDrawable = new OvalShadowDrawable();
        bgDrawable.setFillColor(fillColor);
        bgDrawable.setShadowColor(shadowColor);
        // A zero shadow height makes the mask oval coincide with the shadow oval, so only the fill
        // shows until setShadowHeight raises it.
        bgDrawable.setShadowHeight(0);
        DrawableUtils.setBackground(this, bgDrawable);
    }
}
