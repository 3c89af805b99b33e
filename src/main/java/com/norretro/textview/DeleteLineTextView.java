/*
 * A TextView that can paint a drawable centred over its text, switched on and off with
 * setDrawDeleteLine. While the flag is set, onMeasure swaps the width spec for one sized from the
 * drawable, and onDraw paints the drawable after the text. The drawable starts as R.drawable.line
 * and can be replaced with setDeleteLine, which itself neither relayouts nor redraws.
 */
package com.norretro.textview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norretro.R;

public class DeleteLineTextView extends TextView {

	boolean drawDeleteLine = false;
	Drawable lineDrawable;

	public DeleteLineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		lineDrawable = context.getResources().getDrawable(
				R.drawable.line);
	}

	public DeleteLineTextView(Context context, AttributeSet attrs, int res) {
		super(context, attrs, res);
		lineDrawable = context.getResources().getDrawable(
				R.drawable.line);
	}

	public void setDeleteLine(int drawableres) {
		lineDrawable = getContext().getResources().getDrawable(drawableres);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With the flag set, the width is the drawable's intrinsic width plus the left and top
		// padding and 10 pixels, keeping the incoming mode; otherwise the spec passes through
		// unchanged.
		int width = drawDeleteLine ? MeasureSpec.makeMeasureSpec(
				lineDrawable.getIntrinsicWidth() + getPaddingLeft()
						+ getPaddingTop() + 10,
				MeasureSpec.getMode(widthMeasureSpec)) : widthMeasureSpec;
		super.onMeasure(width, heightMeasureSpec);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (drawDeleteLine && lineDrawable != null) {
			int left = getWidth() / 2;
			int top = getHeight() / 2;
			int centerx = lineDrawable.getIntrinsicWidth() / 2;
			int centery = lineDrawable.getIntrinsicHeight() / 2;

			lineDrawable.setBounds(left - centerx, top - centery, left
					+ centerx, top + centery);
			// Shifting by the scroll offset keeps the drawable at the view's centre instead of
			// scrolling with the text; the reverse translate restores the canvas.
			canvas.translate(getScrollX(), getScrollY());
			lineDrawable.draw(canvas);
			canvas.translate(-getScrollX(), -getScrollY());

		}
	}

	public void setDrawDeleteLine(boolean draw) {
		// Only a real change relayouts, because the measured width depends on the flag, and
		// redraws.
		if (draw != drawDeleteLine) {
			drawDeleteLine = draw;
			requestLayout();
			invalidate();
		}
	}
}
