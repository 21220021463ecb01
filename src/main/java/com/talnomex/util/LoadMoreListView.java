/*
 * Extends ListView so that reaching the end calls one listener method, and shows the state of that
 * request in a footer the view builds itself. The loading and allLoaded flags gate the requests:
 * onScroll sets loading before calling the listener, the owner calls onLoadMoreComplete once its
 * rows are in, and allLoaded or setAllLoaded(true) stops requests until setAllLoaded(false).
 * displayOnlineInfo and DisplayOfflineInfo show the footer, and completion or the all-loaded calls
 * hide it.
 */
package com.talnomex.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnomex.webrtc2014.R;

/**
 * A ListView that asks its listener for more rows when its last row is scrolled into view; a list
 * that fits on the screen, such as a short search result, asks for none. It asks once per load: onLoadMoreComplete allows the next request, and nothing is asked once all is loaded.
 * A footer shows the loading or offline state.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private OnLoadMoreListener onLoadMoreListener;
	private boolean loading = false;
	private boolean allLoaded = false;

	private LinearLayout footerContent;
	private ProgressBar footerProgress;
	private TextView footerText;

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 10 dp in pixels: at density 2.0 the padding is 20 px.
		int padding = (int) (10 * getResources().getDisplayMetrics().density);
		footerContent = new LinearLayout(context);
		footerContent.setGravity(Gravity.CENTER);
		footerContent.setPadding(padding, padding, padding, padding);
		footerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		footerContent.addView(footerProgress);
		footerText = new TextView(context);
		footerText.setPadding(padding, 0, 0, 0);
		footerContent.addView(footerText);
		// The content sits in a frame, so that hiding it leaves a footer of no height.
		FrameLayout footer = new FrameLayout(context);
		footer.addView(footerContent);
		// Added here, before any adapter can be set, with no data and not selectable; the frame
		// stays in the list and only its content is hidden and shown.
		addFooterView(footer, null, false);
		hideFooter();
		// The view listens to its own scrolling; another setOnScrollListener call would replace
		// this listener and stop the load requests.
		setOnScrollListener(this);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		onLoadMoreListener = listener;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Data rows only, with header and footer rows taken off the total, so an empty adapter,
		// where only the footer counts, asks for nothing.
		int rows = totalItemCount - getHeaderViewsCount() - getFooterViewsCount();
		// Example with no headers and this one footer: 20 rows give a total of 21; with first 12
		// and 9 visible, 21 >= 20 and a load starts, while with first 10 and 9 visible, 19 < 20
		// and none does. visibleItemCount < totalItemCount keeps a list that fits on screen from
		// asking.
		if (onLoadMoreListener != null && !loading && !allLoaded && rows > 0 && visibleItemCount < totalItemCount
				&& firstVisibleItem + visibleItemCount >= totalItemCount - getFooterViewsCount()) {
			// Set before the listener runs, so the scroll callbacks that keep arriving while rows
			// load don't ask again, and a listener that finishes at once can clear it.
			loading = true;
			displayOnlineInfo();
			onLoadMoreListener.onLoadMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Ends the running load: the footer hides and the next load may start.
	 */
	public void onLoadMoreComplete() {
		loading = false;
		hideFooter();
	}

	/**
	 * There is nothing more to load: no further requests, no footer.
	 */
	public void allLoaded() {
		setAllLoaded(true);
	}

	/**
	 * false lets requests start again but shows no footer, and loading keeps whatever value it
	 * has.
	 */
	public void setAllLoaded(boolean allLoaded) {
		this.allLoaded = allLoaded;
		if (allLoaded)
			hideFooter();
	}

	/**
	 * Footer shows that more rows are loading.
	 */
	public void displayOnlineInfo() {
		showFooter(true, R.string.loading_);
	}

	/**
	 * Footer shows that there is no connection. The load still counts as running until
	 * onLoadMoreComplete.
	 */
	public void DisplayOfflineInfo() {
		showFooter(false, R.string.internet_connection_error);
	}

	private void showFooter(boolean progress, int textId) {
		// GONE rather than INVISIBLE, so the offline text does not sit beside an empty spinner
		// slot.
		footerProgress.setVisibility(progress ? View.VISIBLE : View.GONE);
		footerText.setText(textId);
		footerContent.setVisibility(View.VISIBLE);
	}

	private void hideFooter() {
		footerContent.setVisibility(View.GONE);
	}
}
