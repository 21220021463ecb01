/*
 * Lists news items as inflated rows and lets the user filter them from a search field in the
 * action bar. onCreateView shows a progress dialog and calls loadData, whose GET reply goes to
 * WebServiceCallback. A non-empty parsed list replaces the news field, is stored through
 * App.setNews, and initSessionGui rebuilds every row. If the request fails, readOfflineState tries
 * the cached news.json, and when that is absent the no-data panel and a retry dialog appear. Each
 * edit of the search text runs filterNews, and the loading flag keeps the retry button from
 * sending a second request while one is pending.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.News;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NewsFragment extends SherlockFragment {

	private View mView;

	private ProgressDialog progressDialog;

	/**
	 * Current list shown and filtered; it starts empty and is replaced as a whole, never edited in
	 * place, by a response or by the offline cache.
	 */
	List<News> news = new ArrayList<News>();

	private LinearLayout noDataLL;

	private View noDataImg;

	private TextView noDataText;

	/**
	 * Container that filterNews and initSessionGui clear and then fill with one row per shown
	 * item.
	 */
	ViewGroup newsViews;

	/**
	 * Kept for building rows; set in initGui.
	 */
	LayoutInflater inflater;

	EditText search;

	ImageButton cancel;
	
	/**
	 * True while a request is out; set in loadData and by the retry button, cleared in onError,
	 * and checked only by the retry button.
	 */
	boolean loading = false;

	private void initNoData() {
		noDataLL = (LinearLayout) mView.findViewById(R.id.no_data_ll);
		noDataImg = mView.findViewById(R.id.no_data_img);
		noDataText = (TextView) mView.findViewById(R.id.no_data_text);
	}

	/**
	 * Makes the panel visible with the image optional; the message is set to the no_news string
	 * only while the fragment is attached to an activity.
	 */
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		if (getSherlockActivity() != null) {
			noDataText.setText(getSherlockActivity().getString(R.string.no_news));
		}
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Resets the stored NEWS_EXCLAMATION value to 0 each time this screen resumes.
		PreferencesUtil.putInt("NEWS_EXCLAMATION", 0);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.news_menu, menu);
		
		// The search item's action view holds the edit field and the clear button; both are kept
		// in fields because filterNews toggles the button.
		menu.findItem(R.id.news_search).setIcon(ActionBarUtil.getSearchIcon());
		RelativeLayout searchLayout = (RelativeLayout) menu.findItem(R.id.news_search).getActionView();
		search = (EditText) searchLayout.findViewById(R.id.search_edit_text);
		cancel = (ImageButton) searchLayout.findViewById(R.id.search_clear_button);
		ActionBarUtil.setEditTextTheme(search, 1);
		cancel.setImageResource(ActionBarUtil.getXIcon());
		// Hidden until filterNews sees non-empty text.
		cancel.setVisibility(View.GONE);
		
		search.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Runs after every edit, so typing, deleting and the clear button all rebuild the
				// list.
				filterNews(editable.toString());
			}
			
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires the watcher with an empty string, which restores the
				// full list and hides this button again.
				search.setText("");
				InputMethodManager imm = (InputMethodManager) NewsFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(),InputMethodManager.RESULT_UNCHANGED_SHOWN);
			}
		});
		
		MenuItem menuItem = menu.findItem(R.id.news_search);
		
		menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				InputMethodManager imm = (InputMethodManager) NewsFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(),InputMethodManager.RESULT_UNCHANGED_SHOWN);
				// Returning true lets the collapse go ahead; expanding likewise returns true after
				// focusing the field and forcing the keyboard open.
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				search.requestFocus();
				
				InputMethodManager mgr = (InputMethodManager) NewsFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(search, InputMethodManager.SHOW_FORCED);
				
				return true;
			}
			
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.news, null);

		// Shown before the request starts; WebServiceCallback closes it on both reply and failure.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.getting_data));

		// The callback builds rows through initSessionGui, which uses newsViews and inflater set
		// in initGui.
		loadData();

		// Must precede initGui: with news still empty, initGui's first rebuild calls showNoData,
		// which needs the panel views found here.
		initNoData();

		initGui();
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("News view");

		// Without this onCreateOptionsMenu is not called, and the search field and clear button
		// that filterNews uses are never created.
		setHasOptionsMenu(true);
		
		return mView;
	}

	private void initGui() {

		newsViews = (ViewGroup) mView.findViewById(R.id.news_list);

		inflater = LayoutInflater.from(getActivity());
		
		initSessionGui();
		
	}
	
	private void filterNews(String text) {
		// Non-empty text filters; empty text shows everything again through initSessionGui.
		if (text.length() > 0 && !text.equals("")) {
			
			cancel.setVisibility(View.VISIBLE);
			
			// Unlike initSessionGui, this branch leaves the no-data panel as it is, even when
			// nothing matches.
			newsViews.removeAllViews();
			
			for (final News n : news) {
				// Case-insensitive substring match on the content only, e.g. "rtc" matches "WebRTC
				// keynote"; the date is never searched.
				if (n.getContent().toLowerCase().contains(text.toLowerCase())) {
					final View view = inflater.inflate(R.layout.news_row, null);

					TextView content = (TextView) view.findViewById(R.id.news_row_text);
					TextView time = (TextView) view.findViewById(R.id.news_row_time);
					final ImageView imgView = (ImageView) view.findViewById(R.id.photo_container);

					// A positive timestamp marks a row with a photo; rows without one hide the
					// image view.
					if (n.getTimestamp() > 0) {
						
						// the image URL needs the view width, so wait for the first layout
						ViewTreeObserver observer = imgView.getViewTreeObserver();
						observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

							@Override
							public void onGlobalLayout() {
								// The width is part of the path, e.g. id 12 and width 480 give
								// STATIC_NEWS + "12/480.jpg".
								String url = Customization.STATIC_NEWS + n.getId() + "/" + imgView.getWidth() + ".jpg";
								LogUtil.logD("URL " + url);
								ImageManager.getInstance().getImage(imgView, url, n.getTimestamp(), null);
								ViewTreeObserver obs = imgView.getViewTreeObserver();
								// Removing the listener makes the fetch happen once per row rather
								// than on every later layout pass.
								obs.removeGlobalOnLayoutListener(this);								
							}

						});

					} else {
						imgView.setVisibility(View.GONE);
					}

					content.setText(n.getContent());
					time.setText(n.getDate());

					newsViews.addView(view);
				}
			}
		} else {
			cancel.setVisibility(View.GONE);
			initSessionGui();
		}
	}
	
	private void initSessionGui() {
		// Rebuilds every row from news; called at start with an empty list, after a reply or cache
		// read, and when the filter is cleared.
		newsViews.removeAllViews();
		
		for (final News n : news) {
			final View view = inflater.inflate(R.layout.news_row, null);

			TextView content = (TextView) view.findViewById(R.id.news_row_text);
			TextView time = (TextView) view.findViewById(R.id.news_row_time);
			final ImageView imgView = (ImageView) view.findViewById(R.id.photo_container);

			if (n.getTimestamp() > 0) {
				
				// The image URL embeds the view width, known only after the first layout, so the
				// fetch waits for it and then the listener removes itself.
				ViewTreeObserver observer = imgView.getViewTreeObserver();
				observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						String url = Customization.STATIC_NEWS + n.getId() + "/" + imgView.getWidth() + ".jpg";
						LogUtil.logD("URL " + url);
						ImageManager.getInstance().getImage(imgView, url, n.getTimestamp(), null);
						ViewTreeObserver obs = imgView.getViewTreeObserver();
						obs.removeGlobalOnLayoutListener(this);								
					}

				});

			} else {
				imgView.setVisibility(View.GONE);
			}

			content.setText(n.getContent());
			time.setText(n.getDate());

			newsViews.addView(view);
		}
		
		// Only this full-list rebuild updates the no-data panel.
		if (news.size() > 0) {
			hideNoData();
		} else {
			showNoData(getString(R.string.no_news), false);
		}
	}

	private void runHomeOrFinish() {
	}

	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;

		/**
		 * Kept so the retry button can resend the same request with a fresh callback.
		 */
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {

			JSonParser parser = new JSonParser();
			List<News> newsList = parser.getNews(response);
			// A null or empty result leaves the current list and rows as they are.
			if (newsList != null && newsList.size() > 0) {
				App.setNews(newsList);
				news = newsList;
				initSessionGui();
			}
			
			// Dismissed on every reply, whether or not the list changed.
			progressDialog.dismiss();
		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			// A cache file that exists and opens counts as success, so no retry dialog appears
			// even if it held no items.
			boolean readOffline = readOfflineState();
			if (!readOffline) {
				showNoData("No News", false);
				if (exception instanceof Exception) {
					progressDialog.dismiss();
					// A screen left meanwhile shows no error; coming back loads again.
					if (!isAdded()) {
						return;
					}
					final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.cancel));
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Ignores taps while a request is pending; the flag is cleared again
							// only in onError.
							if (!loading) {
								loading = true;
								progressDialog.show();
								WebServiceClient.doGet(url, new WebServiceCallback(url));
								dialog.dismiss();
							}
						}
					});
				}
			} else {
				// The cache was read, so only the progress dialog needs closing.
				progressDialog.dismiss();
			}
		}
	}

	private void loadData() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = dateFormat.format(Calendar.getInstance().getTime());
		date = "2012-10-10%2004:56:16";
		// The request carries a date query parameter; spaces are encoded as %20 before sending.
		String url = NetworkUtils.NEWS_SERVICE + "?date=" + date;
		url = url.replace(" ", "%20");
		// Set before the request so a retry cannot overlap it.
		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}
	
	private boolean readOfflineState() {
		boolean ok = false;

		// The cache lives in the app content directory as news.json.
		String filename = SDCardUtil.getContentDir(App.getContext()) + "/news.json";
		File file = new File(filename);

		if (file.exists()) {

			FileInputStream fis;
			try {
				fis = new FileInputStream(file);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				byte[] buf = new byte[1024];
				try {
					// Reads the file in 1 KB chunks; an IOException stops reading but keeps the
					// bytes read so far.
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {
				}

				byte[] bytes = bos.toByteArray();

				JSonParser parser = new JSonParser();
				List<News> newsList = parser.getNews(bytes);
				
				// Only a non-empty parse replaces the list, yet ok becomes true either way once
				// the file opened.
				if (newsList != null && newsList.size() > 0) {
					App.setNews(newsList);
					news = newsList;
					initSessionGui();
				}
				
				ok = true;

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

		}

		// False only when the file is missing or cannot be opened.
		return ok;
	}

}
