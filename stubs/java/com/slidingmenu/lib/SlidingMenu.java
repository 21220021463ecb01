package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library's SlidingMenu: a small working menu behind the content. The
 * menu ("behind") fills the width less the behind offset and is hidden while closed; when it is open
 * the content ("above") is moved right so that only the offset of it stays in sight, with the shadow
 * at its left edge. A horizontal swipe opens the menu (from anywhere in TOUCHMODE_FULLSCREEN, from the
 * left margin in TOUCHMODE_MARGIN) and closes it; a tap on the content in sight closes it too.
 */
public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;
	/**
	 * There is no TOUCHMODE_NONE here, unlike the library, whose third mode stops swipes from
	 * opening the menu.
	 */
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private static final int MARGIN_DP = 48;

	private final FrameLayout behind;
	private final FrameLayout above;
	private final int touchSlop;
	private boolean behindShowing;
	private int behindOffset;
	private int touchMode = TOUCHMODE_MARGIN;
	private Drawable shadow;
	private int shadowWidth;
	private float downX;
	private float downY;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		behind.setVisibility(View.GONE);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Puts the content view in place of the one before. */
	public void setContent(View view) {
		above.removeAllViews();
		above.addView(view, frameParams(view));
	}

	/** Puts the menu view in place of the one before. */
	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view, frameParams(view));
	}

	public boolean isBehindShowing() {
		return behindShowing;
	}

	/**
	 * The animate flag is ignored and the content jumps into place, where the library's
	 * SlidingMenu slides it.
	 */
	public void showBehind(boolean animate) {
		behindShowing = true;
		behind.setVisibility(View.VISIBLE);
		placeAbove();
	}

	public void showAbove() {
		behindShowing = false;
		behind.setVisibility(View.GONE);
		placeAbove();
	}

	public void setBehindOffset(int offset) {
		behindOffset = offset;
		((LayoutParams) behind.getLayoutParams()).rightMargin = offset;
		behind.requestLayout();
		placeAbove();
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset(getResources().getDimensionPixelSize(resId));
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		shadow = getResources().getDrawable(resId);
		invalidate();
	}

	public void setTouchModeAbove(int mode) {
		touchMode = mode;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		placeAbove();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (behindShowing && shadow != null && shadowWidth > 0) {
			int edge = (int) above.getTranslationX();
			shadow.setBounds(edge - shadowWidth, 0, edge, getHeight());
			shadow.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			// While the menu is open, the content in sight takes no touches of its own.
			return behindShowing && downX >= above.getTranslationX();
		case MotionEvent.ACTION_MOVE:
			return swiped(ev);
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			swiped(ev);
			break;
		case MotionEvent.ACTION_UP:
			if (behindShowing && downX >= above.getTranslationX() && Math.abs(ev.getX() - downX) <= touchSlop)
				showAbove();
			break;
		default:
			break;
		}
		return true;
	}

	/** Opens or closes the menu when the touch has moved far enough sideways; says whether it did. */
	private boolean swiped(MotionEvent ev) {
		// Past the slop, the menu opens or closes at once instead of following the finger as it
		// does in the library.
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy))
			return false;
		if (!behindShowing && dx > 0 && (touchMode == TOUCHMODE_FULLSCREEN
				|| downX <= MARGIN_DP * getResources().getDisplayMetrics().density)) {
			showBehind(true);
			return true;
		}
		if (behindShowing && dx < 0) {
			showAbove();
			return true;
		}
		return false;
	}

	private void placeAbove() {
		above.setTranslationX(behindShowing ? Math.max(0, getWidth() - behindOffset) : 0);
		invalidate();
	}

	private LayoutParams frameParams(View view) {
		if (view.getLayoutParams() instanceof LayoutParams)
			return (LayoutParams) view.getLayoutParams();
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
}
