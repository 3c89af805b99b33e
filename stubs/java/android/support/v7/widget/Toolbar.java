/*
 * Stand-in for appcompat-v7's android.support.v7.widget.Toolbar (not served by any registry here):
 * the framework's android.widget.Toolbar does the work.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Only the two-argument constructor is given here, unlike appcompat's Toolbar, which also has one-
 * and three-argument ones.
 */
public class Toolbar extends android.widget.Toolbar {
    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
