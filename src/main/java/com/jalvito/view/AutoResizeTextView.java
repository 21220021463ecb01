/*
 * Measures the current text with a copy of the view's paint, starting at the construction-time
 * size and stepping down one pixel at a time until it fits the width inside the compound padding.
 */
package com.jalvito.view;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the size it was given down to MIN_TEXT_SIZE_SP, until
 * the text fits its width on one line.
 */
public class AutoResizeTextView extends TextView {

	public static final float MIN_TEXT_SIZE_SP = 8;

	private float maxTextSize;
	private float minTextSize;

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Read after super so the XML text size is applied; it is in pixels, like every size used
		// below.
		maxTextSize = getTextSize();
		minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
				getResources().getDisplayMetrics());
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		resizeText(getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw)
			resizeText(w);
	}

	private void resizeText(int width) {
		int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
		// Also covers calls before layout, such as from the TextView constructor, where the width
		// is 0.
		if (available <= 0)
			return;
		String text = getText().toString();
		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		paint.setTextSize(size);
		while (size > minTextSize && paint.measureText(text) > available) {
			size -= 1;
			paint.setTextSize(size);
		}
		// The pixel unit is needed because size is in pixels; the plain setTextSize would read it
		// as sp.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
