/*
 * Keeps one Matrix that maps the drawable into the view. onRefresh sets it to the fitted scale
 * with zoom 1, pinches scale it about the gesture's focus and one-finger moves translate it; after
 * every change fixTranslation shifts it back within bounds and applies it. zoom is relative to the
 * fitted scale.
 */
package com.jalvito.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose image fits the view and can be zoomed with two fingers, from the fitted
 * size up to maxZoom times that, and moved with one. The image never leaves a gap at an edge it
 * overlaps, and stays centred along a side it does not fill.
 */
public class TouchImageView extends ImageView {

	private Matrix matrix;
	private float zoom = 1;
	private float maxZoom = 3;
	private ScaleGestureDetector scaleDetector;
	private PointF last = new PointF();

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		matrix = new Matrix();
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the running zoom, then scales only by the ratio allowed: at zoom 2.5 a
				// factor of 1.5 would give 3.75, is held at 3, and the matrix is scaled by 1.2.
				float newZoom = Math.max(1, Math.min(maxZoom, zoom * detector.getScaleFactor()));
				float factor = newZoom / zoom;
				zoom = newZoom;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				fixTranslation();
				return true;
			}
		});
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	/**
	 * Fits the whole image into the view, centred, and resets the zoom. It is also run when the
	 * image or the size changes (the matrix is still null while ImageView's constructor sets an
	 * image).
	 */
	public void onRefresh() {
		Drawable d = getDrawable();
		if (matrix == null || d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0
				|| getWidth() == 0 || getHeight() == 0)
			return;
		// The smaller ratio fits both sides: a 2000x2000 image in a 1000x500 view gets 0.25, is
		// 500 wide, and fixTranslation centres it 250 pixels in.
		float scale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
		zoom = 1;
		matrix.setScale(scale, scale);
		fixTranslation();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		onRefresh();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		onRefresh();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			// No drag while pinching; last is still updated so the next drag starts from the
			// current point instead of jumping.
			if (!scaleDetector.isInProgress()) {
				matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				fixTranslation();
			}
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The drag goes on with a finger that stays down.
			int stay = event.getActionIndex() == 0 ? 1 : 0;
			last.set(event.getX(stay), event.getY(stay));
			break;
		}
		// Always consumes the event, so this view keeps receiving the gesture's later events.
		return true;
	}

	private void fixTranslation() {
		Drawable d = getDrawable();
		if (d != null) {
			RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			matrix.mapRect(r);
			matrix.postTranslate(fix(r.left, r.right, getWidth()), fix(r.top, r.bottom, getHeight()));
		}
		setImageMatrix(matrix);
	}

	/**
	 * Returns the shift for one axis. A side no larger than the view is centred: 300 wide from 40
	 * in 500 shifts by 60. A larger side is pulled to close a gap: from -150 to 450 in 500 shifts
	 * by 50.
	 */
	private static float fix(float start, float end, float size) {
		if (end - start <= size)
			return (size - (end - start)) / 2 - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}
}
