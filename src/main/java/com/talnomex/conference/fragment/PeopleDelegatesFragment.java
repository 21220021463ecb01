/*
 * Lists conference people in two modes: speakers, taken locally from PersonFactory.getSpeakers,
 * and delegates, fetched page by page from the people web service as the list scrolls. The mode
 * comes from setPeopleType when the SEPARATE_PEOPLE preference is set; otherwise action bar tabs
 * switch between both modes inside one instance. Delegate pages go through loadPeople,
 * WebServiceClient.doGet and WebServiceCallback, which share page, loading and firstLoaded to
 * advance paging and keep one paged request in flight. Search filters speakers locally and queries
 * the search service for delegates via WebServiceCallback2. A failed delegate load with an empty
 * list falls back to the cached delegates.json file.
 */
package com.talnomex.conference.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.PersonDelegateWithSectionListAdapter;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.PersonFactory;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.util.LoadMoreListView;
import com.talnomex.webrtc2014.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PeopleDelegatesFragment extends PeopleFragment{

	/**
	 * Values accepted by setPeopleType; in that method any value other than ATTENDEES, including
	 * the default 0, turns isAttendees off.
	 */
	public static final int ATTENDEES = 1;
	public static final int SPEAKERS = 2;

	/**
	 * Points at the most recently created instance, set in onCreate.
	 */
	public static PeopleDelegatesFragment staticPeople;
	LoadMoreListView list;
	private PersonDelegateWithSectionListAdapter adapter;
	private ProgressDialog progressDialog;

	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;

	/**
	 * setPeopleType picks one of the two implementations according to the requested type.
	 */
	private interface PeopleTypeStrategy {
		void onRequestedPeopleLoaded(List<Person> loadedPeople);
		void requestPeople(int page, int limit);
	}

	private class SpeakersStrategy implements PeopleTypeStrategy{
		@Override
		public void requestPeople(int page, int limit) {

		}

		@Override
		public void onRequestedPeopleLoaded(List<Person> loadedPeople) {

		}
	}

	private class AttendeesStrategy implements PeopleTypeStrategy {
		@Override
		public void requestPeople(int page, int limit) {

		}

		@Override
		public void onRequestedPeopleLoaded(List<Person> loadedPeople) {

		}
	}

	int peopleType = 0;
	int type = 0;
	private PeopleTypeStrategy mStrategy;

	/**
	 * Besides storing the type, this sets isAttendees, which loadPeople and the load-more listener
	 * check before fetching anything.
	 */
	@Override
	public void setPeopleType(int type) {
		LogUtil.logD("Setting people type " + type);
		peopleType = type;
		isAttendees = peopleType == ATTENDEES;
		if (isAttendees) {
			mStrategy = new AttendeesStrategy();
		} else {
			mStrategy = new SpeakersStrategy();
		}
		LogUtil.logD("Setting people isAttendees= " + isAttendees);
	}

	@Override
	public int getPeopleType() {
		return peopleType;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.logD("People fragment created " + this);

		// Retained across configuration changes, so page, the loaded lists and the flags survive
		// while views are rebuilt in onCreateView.
		setRetainInstance(true);

		setHasOptionsMenu(true);
		staticPeople = this;
	}

	@Override
	public void onPause() {
		// Kept so that onCreateOptionsMenu can put the same text back when clearSearch is false.
		searchString = search.getText().toString();
		super.onPause();
	}

	@Override
	public void onDetach() {
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
		super.onDetach();
	}

	@Override
	public void onAttach(Activity activity) {
		// Makes the next options menu build empty the search box instead of restoring
		// searchString.
		clearSearch = true;
		super.onAttach(activity);
	}

	@Override
	public void searchTag(){
		// A non-empty tagClick becomes the search text once and is then reset to ""; invalidating
		// the menu rebuilds it in search mode, where the restored text triggers searchPeople.
		if(!tagClick.equalsIgnoreCase("")){
			searchString = tagClick;
			tagClick = "";
			searchEnabled = true;
			getSherlockActivity().invalidateOptionsMenu();
		}
	}

	@Override
	public void onResume() {
		if(!tagClick.equalsIgnoreCase("")){
			searchString = tagClick;
			tagClick = "";
			searchEnabled = true;
			getSherlockActivity().invalidateOptionsMenu();
		}

		// When set, each instance shows a single type under a plain title; otherwise a tab bar is
		// inflated into the action bar on every resume.
		if(PreferencesUtil.getBoolean("SEPARATE_PEOPLE")){
			if(peopleType == ATTENDEES){
				getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
				getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
				getSherlockActivity().getSupportActionBar().setTitle(getString(R.string.delegates));

				switchPeople(false);
				isAttendees = true;
				// Delegates page from the server, so load-more is re-armed; speakers are all
				// local, so the speakers branch marks the list as fully loaded.
				list.setAllLoaded(false);
				list.setOnLoadMoreListener(lOnLoadMore);

				// Only the first page is requested here; further pages come from lOnLoadMore.
				if(!firstLoaded){
					loadPeople();
				}

				list.setAllLoaded(false);
			} else if(peopleType == SPEAKERS){
				getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
				getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
				getSherlockActivity().getSupportActionBar().setTitle(StringManager.getString(getSherlockActivity(), "speakers"));
				
				switchPeople(true);
				isAttendees = false;
				list.setAllLoaded(true);
			}
		} else {
			tabsLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.collapsible_tabs, null);
				
			getSherlockActivity().getSupportActionBar().setCustomView(tabsLayout);
			getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
	
			mTabHost = (TabHost) tabsLayout.findViewById(android.R.id.tabhost);
			mTabHost.setup();
	
			String speakers = StringManager.getString(getSherlockActivity(), "speakers");
			TabHost.TabSpec tspec1 = mTabHost.newTabSpec(speakers);
			LayoutInflater mInflater = LayoutInflater.from(getActivity());
			View tabView = mInflater.inflate(ActionBarUtil.getTabBg(), null);
			TextView textView = (TextView)tabView.findViewById(R.id.title);
			textView.setText(speakers);
			tspec1.setIndicator(tabView);
			tspec1.setContent(android.R.id.tabcontent);
	
			TabHost.TabSpec tspec2 = mTabHost.newTabSpec(getSherlockActivity().getString(R.string.delegates));
			View tabView2 = mInflater.inflate(ActionBarUtil.getTabBg(), null);
			TextView textView2 = (TextView)tabView2.findViewById(R.id.title);
			textView2.setText(R.string.delegates);
			tspec2.setIndicator(tabView2);
	
			tspec2.setContent(android.R.id.tabcontent);
			// The delegates tab is added first, so index 0 is delegates and index 1 is speakers,
			// matching the setCurrentTab calls below.
			mTabHost.addTab(tspec2);
			mTabHost.addTab(tspec1);
			
			ActionBarUtil.setTabTheme(mTabHost);
			
			if(isAttendees){
				mTabHost.setCurrentTab(0);
			} else {
				mTabHost.setCurrentTab(1);
			}
	
			mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
	
				@Override
				public void onTabChanged(String tabId) {
					// Tabs are identified by the tag given in newTabSpec; tspec2 uses the
					// delegates string, so any other tag means the speakers tab.
					if(tabId.equalsIgnoreCase(getSherlockActivity().getString(R.string.delegates))){
						switchPeople(false);
						isAttendees = true;
						list.setAllLoaded(false);
						list.setOnLoadMoreListener(lOnLoadMore);
	
						if(!firstLoaded){
							loadPeople();
						}
						list.setAllLoaded(false);	
					}else {
						switchPeople(true);
						isAttendees = false;
						list.setAllLoaded(true);
					}
	
					// The menu depends on isAttendees: refresh is shown for delegates and the
					// disabled empty item for speakers.
					getSherlockActivity().invalidateOptionsMenu();
				}
			});
			
			getSherlockActivity().invalidateOptionsMenu();
		}
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtil.logD("onCreateView isAttendees" + isAttendees);
		View v = inflater.inflate(R.layout.people, container, false);
		// The retained instance outlives its activity, so the dialog is built for the current one.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getSherlockActivity().getString(R.string.getting_data_));
		// Read again on every view creation, while attendeesLoaded is kept from earlier loads of
		// the retained instance.
		speakers = PersonFactory.getSpeakers();
		initNoData(v);
		list = (LoadMoreListView) v.findViewById(R.id.listview);
		
		adapter = new PersonDelegateWithSectionListAdapter(getActivity());
		MainActivity main = (MainActivity)getActivity();
		// A non-null contentDetails is taken as a layout with a details pane, which switchPeople
		// also fills with the first profile.
		if(main.contentDetails != null){
			adapter.xlarge = true;
		}
		list.setAdapter(adapter);
		
		if(getPeopleType() == SPEAKERS){
			adapter.setItems(speakers, true);
		}

		// This no-data state reflects speakers only; switchPeople(false) below replaces the items
		// and the state with the delegates list.
		if (speakers.size() > 0) {
			hideNoData();
		} else {
			showNoData(StringManager.getString(getSherlockActivity(), "no_speakers"), false);
		}

		System.err.println("!allLoaded");

		list.setOnLoadMoreListener(lOnLoadMore);
		// Shows whatever delegates are already loaded; onResume runs afterwards and switches to
		// the correct type.
		switchPeople(false);
		list.setAllLoaded(false);
		list.setOnLoadMoreListener(lOnLoadMore);

		// loadPeople itself returns at once when not in delegates mode or while a request is
		// pending.
		if(!firstLoaded){
			loadPeople();
		}
		list.setAllLoaded(false);
		return v;
	}

	private void initNoData(View v) {
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}

	@Override
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}

	@Override
	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	/**
	 * Runs again on every invalidateOptionsMenu, inflating a new search field and clear button
	 * each time, so their listeners are bound to the fresh views.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		searchLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.collapsible_edittext, null);

		menu.findItem(R.id.people_search).setIcon(ActionBarUtil.getSearchIcon());
		MenuItem refresh = menu.findItem(R.id.people_refresh).setIcon(ActionBarUtil.getRefreshIcon());
		MenuItem empty = menu.findItem(R.id.people_empty).setIcon(R.drawable.icon_empty);
		
		if (isAttendees) {
			refresh.setVisible(true);
			empty.setVisible(false);
		} else {
			refresh.setVisible(false);
			empty.setVisible(true);
		}
		// The empty item only fills the refresh slot for speakers and is never clickable.
		empty.setEnabled(false);

		search = (EditText) searchLayout.findViewById(R.id.search_edit_text);

		if(searchEnabled){
			refresh.setVisible(false);
			empty.setVisible(false);
			getSherlockActivity().getSupportActionBar().setCustomView(searchLayout);
			getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			menu.findItem(R.id.people_search).setVisible(false);
			// Search starts with an empty list until the first typed text returns results.
			attendeesSearched.clear();
			if(adapter != null)
			adapter.setItems(attendeesSearched,false);
			if(attendeesSearched.size() > 0){
				hideNoData();
			} else {
				showNoData(getSherlockActivity().getString(R.string.no_delegates), false);
			}
			search.requestFocus();
			final InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(search, InputMethodManager.SHOW_FORCED);
		} else {
			// Leaving search mode restores the tab bar and the full list of the current type.
			getSherlockActivity().getSupportActionBar().setCustomView(tabsLayout);
			getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);

			menu.findItem(R.id.people_search).setVisible(true);
			if(adapter != null){
				if(isAttendees){
					adapter.setItems(attendeesLoaded, false);
					if(attendeesLoaded.size() > 0){
						hideNoData();
					} else {
						showNoData(getSherlockActivity().getString(R.string.no_delegates), false);
					}
				} else {
					adapter.setItems(speakers, true);
					if(speakers.size() > 0){
						hideNoData();
					} else {
						showNoData(StringManager.getString(getActivity(), "no_speakers"), false);
					}
				}
			}

			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(search.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		cancel = (ImageButton) searchLayout.findViewById(R.id.search_clear_button);
		
		ActionBarUtil.setEditTextTheme(search, 1);
		cancel.setImageResource(ActionBarUtil.getXIcon());

		cancel.setVisibility(View.GONE);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search.setText("");
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);	
			}
		});

		// Emptied before the watcher is added, so this does not start a search.
		if(clearSearch)
			search.setText("");
		search.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				searchPeople(arg0.toString());
			}});

		// Restoring searchString after the watcher is attached fires afterTextChanged, so the
		// earlier query runs again; the cursor is then moved to the end of the text.
		if(clearSearch){
			clearSearch = false;
		} else {
			search.setText(searchString);
			Editable etext = search.getText();
			Selection.setSelection(etext, etext.length());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.people_refresh:			
			loadPeople(true);
			break;

		case R.id.people_search:
			searchEnabled = true;
			getSherlockActivity().invalidateOptionsMenu();
			break;
			
		case android.R.id.home:
			return super.onOptionsItemSelected(item);
			
		case com.slidingmenu.lib.R.id.abs__home:
			return super.onOptionsItemSelected(item);
			
		default:
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}

	@Override
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);	

	}

	/**
	 * Does nothing before onCreateView has created the adapter and read the speakers. In a
	 * two-pane layout it also opens the first entry whose isCategory is false in the details pane.
	 */
	@Override
	public void switchPeople(boolean isSpeakers){
		if (adapter == null || speakers == null) {
			return;
		}

		if(isSpeakers){
			adapter.setItems(speakers, isSpeakers);
			if(speakers.size() > 0){
				hideNoData();
				if(getActivity() instanceof MainActivity){
					MainActivity main = (MainActivity)getActivity();
					if(main.contentDetails != null){
						// Stays -1 when the list holds only category entries, so no profile is
						// opened; for a list of a category followed by a speaker with id 12, the
						// id is 12.
						int speakerId = -1;
						for(Person p: speakers){
							if(!p.isCategory()){
								speakerId = p.getId();
								break;
							}
						}
						if(speakerId >= 0){
							ProfileFragment fragment = new ProfileFragment(speakerId);
							fragment.peopleFragment = this;
							main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details,fragment).commit();
						}
					}
				}
			} else {
				showNoData(StringManager.getString(getSherlockActivity(), "no_speakers"), false);
			}
		} else {
			adapter.setItems(attendeesLoaded, isSpeakers);
			if(attendeesLoaded.size() > 0){
				hideNoData();
				if(getActivity() instanceof MainActivity){
					MainActivity main = (MainActivity)getActivity();
					if(main.contentDetails != null){
						boolean found = false;
						// Delegates are handed over through the static ProfileFragment.attendee
						// rather than by id.
						for(Person p : attendeesLoaded){
							if(!p.isCategory()){
								ProfileFragment.attendee = p;
								found = true;
								break;
							}
						}
						if(found){
							// -5 opens the profile of ProfileFragment.attendee
							ProfileFragment fragment = new ProfileFragment(-5);
							fragment.peopleFragment = this;
							main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details,fragment).commit();
						}
					}
				}
			} else {
				showNoData(getSherlockActivity().getString(R.string.no_delegates), false);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private List<Person> speakers;
	public EditText search;
	ImageButton cancel;
	public static boolean searchEnabled = false;

	@Override
	public void loadPeople(boolean refreshAll) {
		System.err.println("dsad refresh loadpeople");
		
		if (refreshAll) {
			loading = false;
			firstLoaded = false;
			page = 1;
			list.setAllLoaded(false);
		}
		loadPeople();
	}

	@Override
	public void loadPeople() {
		LogUtil.logD("isAttendees " + isAttendees);
		if(!isAttendees || loading){
			return;
		}
		loading = true;
		if(!firstLoaded){
			if(progressDialog.isShowing() == false){
				progressDialog.show();
				System.err.println("progress show");
			}
			progressDialog.setMessage(getSherlockActivity().getString(R.string.getting_data_));
		}
		
		String url = NetworkUtils.PEOPLE_SERVICE + "?page=" + page + "&limit=" + limit + "&person_type=delegate";
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}

	/**
	 * Called by the text watcher on every change and ignored outside search mode. Speakers match
	 * when "first last" contains the text case-insensitively, so "ann sm" finds "Anna Smith".
	 */
	private void searchPeople(String search) {
		if(!searchEnabled){
			return;
		}
		if(!isAttendees){
			// speakers are filtered locally by full name
			String s = search.toLowerCase();
			List<Person> foundSpeakers = new ArrayList<Person>();
			for(Person speaker : speakers){
				String all = speaker.getFirstName() + " " + speaker.getLastName();
				if(all.toLowerCase().contains(s)){
					foundSpeakers.add(speaker);
				}
			}
			adapter.setItems(foundSpeakers, true);
			if(foundSpeakers.size() > 0){
				hideNoData();
			} else {
				showNoData(StringManager.getString(getSherlockActivity(), "no_speakers"), false);
			}
			return;
		}
		String searchText = search;
		try {
			// Encodes the text for the query string, so "ann smith" is sent as "ann+smith"; if the
			// encoding fails the raw text is used.
			searchText = URLEncoder.encode(search, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String url = NetworkUtils.PEOPLE_SEARCH_SERVICE + "?text=" + searchText + "&limit=" + limit;
		// Each change of the text sends its own request, and each reply replaces
		// attendeesSearched.
		WebServiceClient.doGet(url, new WebServiceCallback2(url));
	}

	
	/**
	 * Handles replies to the paged delegate requests; the URL is kept so the retry dialog can
	 * repeat the same page.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url) {
			this.url= url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
				System.err.println("progress dismiss");
			}
			// The load ends on every reply, also on an error or on the speakers tab.
			loading = false;
			list.onLoadMoreComplete();

			JSonParser parser = new JSonParser();

			if(parser.isValid(response)){
				// only the first page is cached for offline use
				boolean shouldSaveResult = (page == 1);
				
				// The cache flag and file name are passed together, so only page 1 is written to
				// delegates.json.
				List<Person> resultList = parser.getPeopleSearch(response, shouldSaveResult, "/delegates.json");
				// A reply that arrives after a switch to speakers is dropped without advancing
				// page, so the same page is asked again later.
				if(isAttendees){
					// Page 1 replaces the list and later pages append; two full pages of 10 give
					// 20 entries.
					if(page == 1){
						attendeesLoaded = resultList;
					} else {
						attendeesLoaded.addAll(resultList);
					}

					adapter.setItems(attendeesLoaded,false);
					if(attendeesLoaded.size() > 0){
						hideNoData();
					} else {
						showNoData(getSherlockActivity().getString(R.string.no_delegates), false);
					}
					list.onLoadMoreComplete();
					// A short page means the server has no more: 7 results with a limit of 10 stop
					// load-more for good.
					if(resultList.size()<limit){
						list.allLoaded();
					}
					// page only advances after a delegates reply was shown, so it always names the
					// next page to fetch.
					page++;
					loading = false;
					if(!firstLoaded){
						firstLoaded = true;
					}

				}
			} else {
				// The page is not advanced, so the next load repeats it; loading was already
				// cleared above.
				ConnectionError error = parser.getError(response);
				Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();

			}						
		}

		@Override
		public void onError(Exception exception) {
			LogUtil.logD("WebServiceCallback on error");
			// Errors are handled only while the list is empty; when entries are already shown, the
			// load just ends, and the next scroll asks again.
			if (exception instanceof Exception && adapter.getCount() == 0) {
				loading = false;
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
					System.err.println("progress dismiss");
				}
				// A screen left meanwhile shows nothing; coming back loads again.
				if (!isAdded()) {
					return;
				}
				// A readable cache fills the list without any dialog; otherwise the user is
				// offered a reload of the same URL.
				if(!readOfflineState()){
					final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.cancel));
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {
	
						@Override
						public void onClick(View v) {
							// Repeated taps while a retry is pending are ignored, and the dialog
							// stays open until one gets through.
							if(!loading){
								loading = true;
								progressDialog.show();
								WebServiceClient.doGet(url, new WebServiceCallback(url));
								dialog.dismiss();
							}
						}
					});
				}
			} else {
				loading = false;
				list.onLoadMoreComplete();
			}
		}
	}

	/**
	 * Handles delegate search replies; unlike the paged callback it leaves page, loading and the
	 * progress dialog alone.
	 */
	private class WebServiceCallback2 implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback2(String url) {
			this.url= url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();

			if(parser.isValid(response)){
				// Search results are never written to the cache, so the offline file keeps the
				// first paged list.
				List<Person> resultList = parser.getPeopleSearch(response, false, "/delegates.json");

				attendeesSearched.clear();
				attendeesSearched.addAll(resultList);
				
				adapter.setItems(attendeesSearched, false);
				if(attendeesSearched.size() > 0){
					hideNoData();
				} else {
					showNoData(getSherlockActivity().getString(R.string.no_delegates), false);
				}
			} else {
				ConnectionError error = parser.getError(response);
				Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();

			}						
		}

		@Override
		public void onError(Exception exception) {
			// The retry dialog appears only while the list is empty and the fragment is still
			// attached.
			if (exception instanceof Exception && adapter.getCount() == 0 && isAdded()) {
				final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						WebServiceClient.doGet(url, new WebServiceCallback2(url));
						dialog.dismiss();
					}
				});
			}
		}
	}

	/**
	 * Delegates mode is the default until setPeopleType or a tab change says otherwise.
	 */
	boolean isAttendees = true;

	/**
	 * Page size, used in both request URLs and in the short-page test that ends paging.
	 */
	final int limit = 10;
	/**
	 * One-based number of the next delegate page to request.
	 */
	int page =1;
	boolean clearSearch =false;
	/**
	 * Becomes true once the first delegate page is shown; it gates the progress dialog and the
	 * initial load in onCreateView and onResume.
	 */
	public boolean firstLoaded = false;
	/**
	 * Keeps at most one paged request in flight; set in loadPeople and cleared by both callback
	 * outcomes.
	 */
	private boolean loading = false;
	String searchString = "";
	
	LinearLayout tabsLayout;
	TabHost mTabHost;
	RelativeLayout searchLayout;
	
	/**
	 * attendeesLoaded accumulates the paged delegates, while attendeesSearched holds only the
	 * latest search result.
	 */
	List<Person> attendeesLoaded = new ArrayList<Person>();
	List<Person> attendeesSearched = new ArrayList<Person>();
	
	/**
	 * Static, so a tag chosen elsewhere reaches whichever instance runs searchTag or onResume
	 * next.
	 */
	public static String tagClick = "";

	/**
	 * Fired when the list reaches its end: online and in delegates mode it fetches the next page,
	 * offline it only shows the offline notice; speakers never load more.
	 */
	private LoadMoreListView.OnLoadMoreListener lOnLoadMore = new LoadMoreListView.OnLoadMoreListener() {

		@Override
		public void onLoadMore() {
			System.err.println("onLoadMore");

			if(isOnline()){
				list.displayOnlineInfo();
				if(!loading && isAttendees){
					loadPeople();
				}
			}else {
				if(isAttendees){
					list.DisplayOfflineInfo();
				}
			}
		}
	};
	
	@Override
	public boolean isOnline() {
		// A network that is still connecting also counts as online.
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Falls back to the cached first page when the request fails. The file is treated as if it
	 * were the next page, and paging advances the same way as after a successful response. It
	 * returns false only when the file does not exist or can't be parsed.
	 */
	private boolean readOfflineState() {

		String filename = SDCardUtil.getContentDir(App.getContext()) + "/delegates.json";
		File file = new File(filename);
		if(file.exists()){
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				try {
					// Copies the file in 1024-byte chunks, so a 2500-byte file is read as 1024,
					// 1024 and 452 bytes.
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {
				}
				byte[] bytes = bos.toByteArray();
				List<Person> attendees = new JSonParser().getPeopleSearch(bytes, false, "/delegates.json");
				// An unreadable cache counts as none.
				if (attendees == null) {
					return false;
				}
				// Reading the cache on a later page appends it, just as a served page would be.
				if(page == 1){
					attendeesLoaded = attendees;
				}else{
					attendeesLoaded.addAll(attendees);
				}
				adapter.setItems(attendeesLoaded, false);
				if(attendeesLoaded.size() > 0){
					hideNoData();
				} else {
					showNoData(getSherlockActivity().getString(R.string.no_delegates), false);
				}
				list.onLoadMoreComplete();
				if(attendees.size()<limit){
					list.allLoaded();
				}
				page++;
				loading = false;
				if(!firstLoaded){
					firstLoaded = true;
				}

				return true;

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
