/*
 * Shows the conference schedule as swipeable pages of sessions, one page per group from
 * SessionFactory.getSortSession, with an action-bar tab pair whose Favorites tab swaps in another
 * screen. On resume the fragment calls loadData before any list has been shown and checkVersion
 * afterwards. Both send a GET to the schedule service with the stored session and people versions,
 * and WebServiceCallback decides whether to rebuild the pages from the response. sessionList,
 * adapter, progressDialog and the loading flag are shared by these paths and the callback. On a
 * failed request readOfflineState rebuilds from the cached session.json, and a retry dialog
 * appears only when that file cannot be opened.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.jalvito.view.ExceptionFriendlyTabIndicator;
import com.slidingmenu.lib.SlidingMenu;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.LegendActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.conference.adapter.ScheduleViewPagerAdapter;
import com.talnomex.conference.model.Err;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScheduleViewPagerFragment extends SherlockFragment {

	/**
	 * No-argument form needed for the framework to recreate the fragment; slidingMenu is only set
	 * through the other constructor.
	 */
	public ScheduleViewPagerFragment() {

	}

	/**
	 * The sliding menu's above-content touch mode is switched on every page change: full-screen on
	 * page 0, margin-only on later pages, so swipes inside the pager reach the pages.
	 */
	public ScheduleViewPagerFragment(SlidingMenu slidingMenu) {
		super();
		this.slidingMenu = slidingMenu;
	}

	ViewPager vp = null;
	ScheduleViewPagerAdapter adapter = null;
	SlidingMenu slidingMenu;
	private ProgressDialog progressDialog;
	/**
	 * Latest list, from App memory, a response or the cache; while it is non-null the callback
	 * checks the version instead of reparsing.
	 */
	List<Session> sessionList = null;
	TabHost mTabHost;
	ExceptionFriendlyTabIndicator mIndicator;

	ArrayList<Bundle> savedPositions = new ArrayList<Bundle>();

	private TextView noDataText;
	private View noDataImg;
	private LinearLayout noDataLL;

	private void initNoData(View v) {
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}

	/**
	 * Reveals the empty-state block; the image shows only when showImg is true, and the label
	 * always comes from R.string.no_scheduled.
	 */
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility((showImg ? View.VISIBLE : View.GONE));
		noDataText.setText(R.string.no_scheduled);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	/**
	 * Set before each request and cleared in onError; the retry button reads it so a second
	 * request is not started while one is pending.
	 */
	private boolean loading = false;
	/**
	 * Set only after a response yields a non-empty list; from then on onResume calls checkVersion
	 * instead of loadData.
	 */
	public boolean isFirstLoaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps sessionList, adapter and isFirstLoaded across configuration
		// changes while the views are still recreated in onCreateView.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.schedule_view_pager, container, false);
		initNoData(v);
		// A retained adapter belongs to the old ViewPager; clearing it makes the next load go
		// through switchToViewPager, which attaches a new adapter to this pager.
		adapter = null;
		vp = (ViewPager) v.findViewById(R.id.viewPager);
		mIndicator = (ExceptionFriendlyTabIndicator) v
				.findViewById(R.id.indicator);
		RelativeLayout mIndicatorLayout = (RelativeLayout) v
				.findViewById(R.id.indicatorLayout);
		ActionBarUtil.initTabIndicator(mIndicator, mIndicatorLayout);
		
		View line = v.findViewById(R.id.legend_divider);
		TextView legend = (TextView)v.findViewById(R.id.legend);
		
		legend.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				getSherlockActivity().startActivity(new Intent(getSherlockActivity(), LegendActivity.class));
			}
		});
		
		// The legend and its divider are shown only when the stored category count is positive.
		if(PreferencesUtil.getInt("COLOR_CAT_COUNT") > 0)
		{
			line.setVisibility(View.VISIBLE);
			legend.setVisibility(View.VISIBLE);
		}
			else
			{
				line.setVisibility(View.GONE);
				legend.setVisibility(View.GONE);
			}
		
		
		
		return v;
	}

	@Override
	public void onStop() {
		// Hides the custom tab view that onResume installs in the action bar.
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(
				false);
		super.onStop();
	}

	@Override
	public void onResume() {
		// The tab pair is inflated anew on every resume; each tab's id is its localized title, and
		// the change listener below compares against that same string.
		LinearLayout tabs = (LinearLayout) getActivity().getLayoutInflater()
				.inflate(R.layout.collapsible_tabs, null);
		getSherlockActivity().getSupportActionBar().setCustomView(tabs);
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(
				true);
		mTabHost = (TabHost) tabs.findViewById(android.R.id.tabhost);
		mTabHost.setup();
		TabSpec tspec1 = mTabHost.newTabSpec(getSherlockActivity().getString(
				R.string.schedule));

		LayoutInflater mInflater = LayoutInflater.from(getActivity());
		View tabView = mInflater.inflate(ActionBarUtil.getTabBg(), null);
		TextView textView = (TextView) tabView.findViewById(R.id.title);
		textView.setText(R.string.schedule);
		tspec1.setIndicator(tabView);
		tspec1.setContent(android.R.id.tabcontent);
		mTabHost.addTab(tspec1);

		TabSpec tspec2 = mTabHost.newTabSpec(getSherlockActivity().getString(
				R.string.favorites));
		View tabView2 = mInflater.inflate(ActionBarUtil.getTabBg(), null);
		TextView textView2 = (TextView) tabView2.findViewById(R.id.title);
		textView2.setText(R.string.favorites);
		tspec2.setIndicator(tabView2);
		tspec2.setContent(android.R.id.tabcontent);
		mTabHost.addTab(tspec2);

		ActionBarUtil.setTabTheme(mTabHost);
		mTabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Selecting Favorites replaces this whole fragment through
				// MainActivity.switchContent, handing over the App session list when one is held;
				// selecting Schedule does nothing, as that is this screen.
				if (tabId.equalsIgnoreCase(getSherlockActivity().getString(
						R.string.favorites))) {
					
					Fragment f = null;
					if (App.getSessionList() != null) {
						f = new ScheduleFragment(App.getSessionList());
					} else
						f = new ScheduleFragment();
					
					
					
					((MainActivity) getSherlockActivity()).switchContent(f);
					
					
				}

			}
		});
		super.onResume();

		// Redraws pages kept across a pause, since data such as favourites may have changed while
		// away.
		if (adapter != null)
			adapter.notifyDataSetChanged();
		if (!isFirstLoaded)
			loadData();
		else
			checkVersion();
	}

	/**
	 * A stored version of -1 is sent as 0. Example: SESSION_VERSION -1 and PEOPLE_VERSION 4 give
	 * "?list_version_session=0&list_version_people=4". The check flag is isFirstLoaded, which is
	 * true whenever onResume reaches this method.
	 */
	public void checkVersion() {

		int sessionVer = PreferencesUtil.getInt("SESSION_VERSION");
		if (sessionVer == -1)
			sessionVer = 0;
		else
			sessionVer = PreferencesUtil.getInt("SESSION_VERSION");
		int peopleVer = PreferencesUtil.getInt("PEOPLE_VERSION");
		if (peopleVer == -1)
			peopleVer = 0;
		else
			peopleVer = PreferencesUtil.getInt("PEOPLE_VERSION");

		String url = NetworkUtils.SCHEDULE_SERVICE + "?list_version_session="
				+ sessionVer + "&list_version_people=" + peopleVer;

		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url, isFirstLoaded));
	}

	private void loadData() {

		int sessionVer = PreferencesUtil.getInt("SESSION_VERSION");
		if (sessionVer == -1)
			sessionVer = 0;
		else
			sessionVer = PreferencesUtil.getInt("SESSION_VERSION");
		int peopleVer = PreferencesUtil.getInt("PEOPLE_VERSION");
		if (peopleVer == -1)
			peopleVer = 0;
		else
			peopleVer = PreferencesUtil.getInt("PEOPLE_VERSION");

		// A missing or empty cache file resets its version to 0, so the request asks from the
		// start instead of relying on a version whose data is gone.
		String sessionFilename = SDCardUtil
				.getContentDir(App.getContext())
				+ "/session.json";
		File sessionFile = new File(sessionFilename);
		if (!sessionFile.exists() || sessionFile.length() <= 0) {
			System.err.println("pusty plik");
			sessionVer = 0;
			PreferencesUtil.putInt("SESSION_VERSION", sessionVer);
		}

		String speakersFilename = SDCardUtil.getContentDir(App.getContext())
				+ "/speakers.json";
		File speakersFile = new File(speakersFilename);
		if (!speakersFile.exists() || speakersFile.length() <= 0) {
			peopleVer = 0;
			PreferencesUtil.putInt("PEOPLE_VERSION", peopleVer);
		}

		List<Session> sessionsStoredInMemory = App.getSessionList();
		if (App.getSessionList() != null && !App.getSessionList().isEmpty()) {
			sessionsStoredInMemory = App.getSessionList();
		}

		// An empty but non-null App list also takes this branch; switchToViewPager then gets no
		// groups and shows the empty state.
		if (sessionsStoredInMemory != null) {
			this.sessionList = sessionsStoredInMemory;
			LogUtil.logD("data loaded from memory. Size " + sessionList.size());
			hideNoData();
			// Passes each session's own favourite flag to SessionFactory.setSessionFavourite
			// before the list is sorted into pages.
			for (Session s : sessionList) {
				if(s.isFavourite())
					SessionFactory.setSessionFavourite(s, true);
				else
					SessionFactory.setSessionFavourite(s, false);
				
				
			}

			if (adapter != null) {
				adapter.setData(SessionFactory.getSortSession(sessionList));
				adapter.notifyDataSetChanged();
			} else
				switchToViewPager(SessionFactory.getSortSession(sessionList));
			if (progressDialog != null)
				progressDialog.dismiss();
		} else {
			// Without a list in memory nothing can be shown yet, so a progress dialog stays up
			// until the callback or onError dismisses it.
			progressDialog = new ProgressDialog(getActivity());

			progressDialog.show();
			progressDialog.setMessage(getString(R.string.getting_data_));

		}
		// The request goes out in both branches: memory data appears at once and is replaced only
		// if the response is not reported as current.
		String url = NetworkUtils.SCHEDULE_SERVICE + "?list_version_session="
				+ sessionVer + "&list_version_people=" + peopleVer;
		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}

	/**
	 * Handles the schedule response for loadData, checkVersion and the retry button, updating the
	 * fragment's shared fields and views.
	 */
	private class WebServiceCallback implements IWebserviceCallback {

		String url;
		ByteArrayInputStream stream = null;
		/**
		 * Defaults to true; only the two-argument constructor can turn the version check off.
		 */
		boolean check = true;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		public WebServiceCallback(String url, boolean check) {
			this.url = url;
			this.check = check;
		}

		@Override
		public void onResponseReceived(byte[] response) {

			boolean isActualVersion = false;
			JSonParser parser = new JSonParser();
			if(parser.isError(response) != null)
			{
				Err e = parser.isError(response);
				// Error code 3: clear stored user data and return to the start screen
				if(e.getCode() == 3)
				{
					PreferencesUtil.putInt("USER_ID", -1);
					PreferencesUtil.putString("USER_TOKEN", "");
					PreferencesUtil.putInt("FEEDBACK_VERSION", 1);
					PreferencesUtil.putInt("EVENT_INFO_VERSION", -1);
					PreferencesUtil.putInt("NEWS_EXCLAMATION", 0);
					PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
					PreferencesUtil.putInt("PEOPLE_VERSION", -1);
					PreferencesUtil.clearPreferences();
					startActivity(new Intent(getSherlockActivity(), StartActivity.class));
					getSherlockActivity().finish();
				}
			}
			
			// With no list held (a cold start), a current version is parsed as a new list, which the
			// parser then reads from the cached session.json.
			if (check && sessionList != null)
				isActualVersion = parser.isActualScheduleVersion(response);

			// When the version is not current, or no check ran, sessionList is replaced by the
			// parse result even when that is null, which makes the next response parse again
			// instead of checking.
			if (!isActualVersion) {
				sessionList = parser.getSessionList(response);

				LogUtil.logD("data loaded from response. Size " + (sessionList != null ? sessionList.size() : 0));
				if (sessionList != null && sessionList.size() > 0) {
					hideNoData();
					for (Session s : sessionList) {
						if(s.isFavourite())
							SessionFactory.setSessionFavourite(s, true);
						else
							SessionFactory.setSessionFavourite(s, false);
					}

					// An existing adapter gets the new groups in place; otherwise a new adapter
					// and its listeners are built.
					if (adapter != null) {
						adapter.setData(SessionFactory.getSortSession(sessionList));
						adapter.notifyDataSetChanged();
					}

					else
						switchToViewPager(SessionFactory.getSortSession(sessionList));
					if (progressDialog != null)
						progressDialog.dismiss();
					isFirstLoaded = true;
				} else {
					// isFirstLoaded is left unchanged here, so the next resume still runs
					// loadData.
					showNoData("No Scheduled", false);
				}

			} else {
				// Current version: the pages are kept, or rebuilt from the held list when the
				// views were recreated and the adapter cleared.
				if (sessionList != null) {
					if (adapter != null)
						adapter.notifyDataSetChanged();
					else
						switchToViewPager(SessionFactory.getSortSession(sessionList));
				}

			}
			// Repeated here so the dialog closes on every branch, including the error and empty
			// cases.
			if (progressDialog != null)
				progressDialog.dismiss();
		}

		@Override
		public void onError(Exception exception) {
			// Cleared first so the retry button can start a new request.
			loading = false;
			if (progressDialog != null)
				progressDialog.dismiss();
			showNoData("No Scheduled", false);

			// The cache is tried before any dialog; the retry dialog appears only when
			// readOfflineState returns false.
			if (!readOfflineState() && exception instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(getActivity(),
						"Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));

				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Taps while a retry is in flight are ignored; the retry reuses this url
						// with a callback that keeps the version check on.
						if (!loading) {
							loading = true;
							if (progressDialog == null)
								progressDialog = new ProgressDialog(
										getActivity());

							progressDialog.show();
							WebServiceClient.doGet(url,
									new WebServiceCallback(url));
							dialog.dismiss();

						}
					}
				});
			}

		}

	}

	/**
	 * Reads session.json fully into memory in 1024-byte chunks and parses it with the same parser
	 * as responses. Returns true whenever the file exists and opens, even if reading stops early
	 * on an IOException or the parse yields no sessions; bytes read before such an error are still
	 * parsed.
	 */
	private boolean readOfflineState() {
		boolean loaded = false;
		String filename = SDCardUtil
				.getContentDir(App.getContext())
				+ "/session.json";
		if (progressDialog != null)
			progressDialog.dismiss();

		File file = new File(filename);
		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				try {
					for (int readNum; (readNum = fis.read(buf)) != -1;) {

						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {
				}
				byte[] bytes = bos.toByteArray();
				JSonParser parser = new JSonParser();
				sessionList = parser.getSessionList(bytes);

				// Pages are built only for a non-empty list; otherwise the empty state set by
				// onError stays visible.
				if (sessionList != null && sessionList.size() > 0) {
					hideNoData();

					switchToViewPager(SessionFactory.getSortSession(sessionList));
				}

				
				loaded = true;
			} catch (FileNotFoundException e) {

				e.printStackTrace();
			}
		}

		return loaded;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.schedule_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		System.err.println("onoptionsitemselected");
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			result = super.onOptionsItemSelected(item);
			break;

		case com.slidingmenu.lib.R.id.abs__home:
			result = super.onOptionsItemSelected(item);
			break;
		// The schedule_now menu item scrolls to the current element through setActualElement.
		case R.id.schedule_now:
			setActualElement();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * Jumps to the element the adapter reports as current. It only acts once the pager has an
	 * adapter and child pages.
	 */
	public void setActualElement() {
		if (adapter == null)
			return;
		int act = adapter.getActualElement();
		// With no child pages laid out yet, the jump is skipped and the adapter is not told of a
		// selection.
		if (vp.getChildCount() > 0)
		{
			vp.setCurrentItem(act, true);
			adapter.setActualListElement(act);
		}
	}

	/**
	 * Reuses the adapter or creates one without data, and attaches listeners that only forward the
	 * page to the indicator and set the menu's touch mode.
	 */
	public void switchToViewPager() {
		vp.setId("VP".hashCode());
		if (adapter == null)
			adapter = new ScheduleViewPagerAdapter(getActivity());

		vp.setAdapter(adapter);

		vp.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				mIndicator.onPageSelected(position);
				switch (position) {
				case 0:
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
					break;

				default:
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
					break;
				}
			}
		});

		vp.setCurrentItem(0);
		mIndicator.setViewPager(vp);
		mIndicator.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				switch (position) {
				case 0:
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
					break;

				default:
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		mIndicator.setViewPager(vp);

	}

	/**
	 * Always creates a new adapter for the given groups. For the details pane a page uses the
	 * adapter's selected session id, or else the first non-category session on that page; for a
	 * page of category, session 12, session 15 with no selection, that is 12.
	 */
	public void switchToViewPager(List<List<Session>> sessionList) {
		LogUtil.logD("Switched to ViewPager");
		vp.setId("VP".hashCode());

		adapter = new ScheduleViewPagerAdapter(getActivity(), sessionList);
		vp.setAdapter(adapter);

		vp.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				mIndicator.onPageSelected(position);
				int sessionId =  ((ScheduleViewPagerAdapter)vp.getAdapter())
						.getSelectedOnList(vp.getCurrentItem());
				if (sessionId == -1) {
					for (Session s : sessionList.get(position))
						if (!s.isCategory()) {
							sessionId = s.getId();
							break;
						}
				}

				// The details pane is replaced only when MainActivity has one (contentDetails
				// non-null) and a session id was found.
				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					if (main.contentDetails != null && sessionId >= 0) {
						SessionFragment fragment = new SessionFragment(
								sessionId);
						main.getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.content_main_details, fragment)
								.commit();
					}
				}
				switch (position) {
				case 0:
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
					break;

				default:
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
					break;
				}
			}
		});

		vp.setCurrentItem(0);

		int sessionId = -1;
		// With no groups the empty state shows and sessionId stays -1, so the details pane is left
		// as it is.
		if (sessionList.size() == 0) {
			showNoData("No Scheduled", false);
		}
		if (sessionList.size() > 0) {
			for (Session s : sessionList.get(0))
				if (!s.isCategory()) {
					sessionId = s.getId();
					break;
				}

		}

		// Fills the details pane with the first session of page 0 when the pager is first built.
		if (getActivity() instanceof MainActivity) {
			MainActivity main = (MainActivity) getActivity();
			if (main.contentDetails != null && sessionId >= 0) {
				SessionFragment fragment = new SessionFragment(sessionId);
				main.getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.content_main_details, fragment).commit();
			}
		}
		mIndicator.setViewPager(vp);
		// Mirrors the ViewPager listener above for changes made through the indicator, without
		// calling the indicator's own onPageSelected.
		mIndicator.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				int sessionId = ((ScheduleViewPagerAdapter)vp.getAdapter())
						.getSelectedOnList(vp.getCurrentItem());
				if (sessionId == -1) {
					for (Session s : sessionList.get(position))
						if (!s.isCategory()) {
							sessionId = s.getId();
							break;
						}
				}

				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					if (main.contentDetails != null && sessionId >= 0) {
						SessionFragment fragment = new SessionFragment(
								sessionId);
						main.getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.content_main_details, fragment)
								.commit();
					}
				}
				switch (position) {
				case 0:
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
					break;

				default:
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		mIndicator.setViewPager(vp);

	}

	/**
	 * Asks the adapter to refresh favourite marks on the visible page; it needs an adapter already
	 * attached to the pager.
	 */
	public void refreshFavs(){
		
		((ScheduleViewPagerAdapter)vp.getAdapter()).refreshFav(vp.getCurrentItem());
	}
}
