/*
 * Builds the button's background entirely in code. refresh creates a StateListDrawable with two
 * states, each built by layer(): a face in the shadow colour for the pressed state, and a face in
 * the button colour for the default state. When the shadow is on, layer stacks the face over a
 * same-shaped rectangle in the shadow colour and insets the face from the bottom by shadowHeight,
 * so a strip of shadow shows below it. Each setter stores its value and calls refresh, which
 * replaces the whole background.
 */
package com.norretro.button;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.norretro.R;

/**
 * A flat button: a rounded rectangle in the button colour over a strip of shadow colour, drawn in
 * the shadow colour while pressed.
 */
public class FButton extends Button {

    private boolean shadowEnabled = true;
    private int buttonColor;
    private int shadowColor;
    /**
     * This flag tells an explicit shadow colour apart from the 0 default, since 0 (transparent) is
     * itself a valid colour.
     */
    private boolean shadowColorSet;
    private int shadowHeight;
    private int cornerRadius;

    public FButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public FButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        buttonColor = 0xff3b8de0;
        // The 4dp defaults are converted to whole pixels by truncation; for example, 8 px at
        // density 2.0.
        shadowHeight = (int) (4 * density);
        cornerRadius = (int) (4 * density);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FButton);
            shadowEnabled = a.getBoolean(R.styleable.FButton_shadowEnabled, shadowEnabled);
            buttonColor = a.getColor(R.styleable.FButton_buttonColor, buttonColor);
            // hasValue is read separately so that a shadowColor attribute set to transparent still
            // counts as set.
            shadowColorSet = a.hasValue(R.styleable.FButton_shadowColor);
            shadowColor = a.getColor(R.styleable.FButton_shadowColor, 0);
            shadowHeight = a.getDimensionPixelSize(R.styleable.FButton_shadowHeight, shadowHeight);
            cornerRadius = a.getDimensionPixelSize(R.styleable.FButton_cornerRadius, cornerRadius);
            a.recycle();
        }
        refresh();
    }

    public void setButtonColor(int color) {
        buttonColor = color;
        refresh();
    }

    public void setShadowEnabled(boolean enabled) {
        shadowEnabled = enabled;
        refresh();
    }

    private int shadowColorOrDarker() {
        if (shadowColorSet) {
            return shadowColor;
        }
        // With no shadow colour set, one is derived by scaling the button colour's HSV value to
        // 80% and keeping its hue, saturation and alpha. For the default 0xff3b8de0, the brightest
        // channel is 224; 224 × 0.8 ≈ 179, which gives a darker blue.
        float[] hsv = new float[3];
        Color.colorToHSV(buttonColor, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(buttonColor), hsv);
    }

    private void refresh() {
        int shadow = shadowColorOrDarker();
        StateListDrawable states = new StateListDrawable();
        // The pressed state is added first because StateListDrawable picks the first entry that
        // matches, and the empty state set added next matches every state.
        states.addState(new int[]{android.R.attr.state_pressed}, layer(shadow, shadow));
        states.addState(new int[0], layer(buttonColor, shadow));
        setBackground(states);
    }

    private Drawable layer(int top, int shadow) {
        GradientDrawable face = rounded(top);
        if (!shadowEnabled) {
            // With the shadow off, the plain face fills the whole bounds and both states differ
            // only in colour.
            return face;
        }
        LayerDrawable layers = new LayerDrawable(new Drawable[]{rounded(shadow), face});
        // Only layer 1, the face, is inset, and only at the bottom (left, top, right, bottom),
        // which leaves shadowHeight pixels of the shadow layer showing.
        layers.setLayerInset(1, 0, 0, 0, shadowHeight);
        return layers;
    }

    private GradientDrawable rounded(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        // The same pixel radius is used on the shadow and face layers, so their rounded corners
        // line up.
        d.setCornerRadius(cornerRadius);
        return d;
    }
}
