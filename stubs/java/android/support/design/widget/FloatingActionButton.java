/*
 * Stand-in for the design library's android.support.design.widget.FloatingActionButton (not served by any
 * registry here): a clickable ImageView on a round background in the theme's accent colour, unless
 * the layout gives it a background of its own.
 */
package android.support.design.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FloatingActionButton extends ImageView {
    public FloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        setFocusable(true);
        if (getBackground() == null) {
            TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
            // Only a flat circle; the design library's button also draws a shadow.
            ShapeDrawable circle = new ShapeDrawable(new OvalShape());
            circle.getPaint().setColor(a.getColor(0, 0xFFFF4081));
            a.recycle();
            setBackground(circle);
        }
    }
}
