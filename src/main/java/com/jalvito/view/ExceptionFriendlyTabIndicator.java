/*
 * Builds one TextView per page title into a horizontal LinearLayout inside this scroll view and
 * keeps the marked tab in step with the ViewPager. setViewPager installs this view as the pager's
 * page listener, fills the row and marks the current page; later selections reach selectTab
 * through onPageSelected, and all three page events go on to the listener from
 * setOnPageChangeListener, which may be set before or after the pager.
 */
package com.jalvito.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;

/**
 * A row of tabs, one per page title of a ViewPager. Tapping a tab shows its page, and the tab of
 * the page shown is marked. The indicator takes over the pager's page listener and passes every
 * event on to the listener set here. Setting a pager again, the same one included, rebuilds the
 * tabs from its current adapter; a pager without an adapter gives no tabs.
 */
public class ExceptionFriendlyTabIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

	private LinearLayout tabLayout;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;

	public ExceptionFriendlyTabIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Fill viewport stretches the row to the scroll view's width when its tabs are narrower,
		// and the weight of 1 on each tab spreads that extra width evenly.
		setFillViewport(true);
		tabLayout = new LinearLayout(context);
		addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		pager.setOnPageChangeListener(this);
		tabLayout.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		// 10dp in pixels: at density 2 a tab gets 20px above and below and 40px at each side.
		int padding = (int) (10 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < count; i++) {
			final int index = i;
			TextView tab = new TextView(getContext());
			CharSequence title = adapter.getPageTitle(i);
			tab.setText(title == null ? "" : title);
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(2 * padding, padding, 2 * padding, padding);
			ActionBarUtil.setTitleTheme(tab);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the field at click time, so it uses whichever pager was set last.
					viewPager.setCurrentItem(index);
				}
			});
			tabLayout.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		selectTab(pager.getCurrentItem());
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null)
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		selectTab(position);
		if (listener != null)
			listener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null)
			listener.onPageScrollStateChanged(state);
	}

	/**
	 * Marks the tab at position (bold, full colour; the others are dimmed) and scrolls it into
	 * the middle of the row.
	 */
	private void selectTab(int position) {
		for (int i = 0; i < tabLayout.getChildCount(); i++) {
			TextView tab = (TextView) tabLayout.getChildAt(i);
			tab.setSelected(i == position);
			tab.setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
			// withAlpha replaces the alpha rather than scaling it, so marking tabs again and again
			// does not dim them further.
			tab.setTextColor(tab.getTextColors().withAlpha(i == position ? 255 : 150));
		}
		final View selected = tabLayout.getChildAt(position);
		if (selected != null) {
			// Posted so the tab's position and width are read later, not now, when tabs just added
			// by setViewPager may not be laid out yet.
			post(new Runnable() {
				@Override
				public void run() {
					// Centres the tab: left 600 and width 200 in a 400-wide row give 500, so the
					// tab shows from 100 to 300.
					smoothScrollTo(selected.getLeft() - (getWidth() - selected.getWidth()) / 2, 0);
				}
			});
		}
	}
}
