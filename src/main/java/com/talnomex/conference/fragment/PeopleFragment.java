/*
 * Shows conference people in a paging list with section headers, as either attendees fetched page
 * by page from a web service or speakers taken from PersonFactory when the view is built. The
 * action bar holds two tabs or a single title, chosen by the SEPARATE_PEOPLE preference, and the
 * options menu swaps in a search field whenever searchEnabled is set. Attendee pages go from
 * loadPeople to WebServiceCallback, which fills attendeesLoaded, advances page and sets
 * firstLoaded, while the loading flag keeps one page request in flight. Attendee searches go to a
 * separate service and fill attendeesSearched through WebServiceCallback2, while speaker searches
 * filter the local list. On layouts with a details pane, switching lists opens the first person's
 * profile there.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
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
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.PersonWithSectionListAdapter;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.PersonFactory;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.util.LoadMoreListView;
import com.talnomex.util.LoadMoreListView.OnLoadMoreListener;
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

/**
 * Kept across activity recreation by setRetainInstance, so loaded attendees, page and firstLoaded
 * survive a rotation, and the last created instance is published through staticPeople.
 */
public class PeopleFragment extends SherlockFragment {
	/**
	 * Page size sent with every attendee request; a reply shorter than this ends paging, e.g.
	 * asking for 10 and getting 7 calls list.allLoaded().
	 */
	final int limit = 10; 
	/**
	 * Set once the first attendee page is accepted; until then loadPeople shows the progress
	 * dialog, and onCreateView, onResume and the tab switch start a load.
	 */
	public boolean firstLoaded = false;
	static public PeopleFragment staticPeople ;
	/**
	 * One-based number of the next attendee page to request; page 1 replaces attendeesLoaded while
	 * later pages append, it rises after each accepted page and loadPeople(true) resets it.
	 */
	int page = 1;
	/**
	 * Which list is showing; loadPeople and onLoadMore do nothing while it is false, and
	 * WebServiceCallback drops replies that arrive then.
	 */
	boolean isAttendees = true;
	public static final int ATTENDEES = 1;
	public static final int SPEAKERS = 2;
	/**
	 * Static, so it is shared by every instance; while true the menu shows the search field
	 * instead of the tabs and searchPeople reacts to typing.
	 */
	public static boolean searchEnabled = false;
	/**
	 * Set on attach so the first menu build after attaching empties the search field instead of
	 * restoring searchString, then cleared by that build.
	 */
	boolean clearSearch = false;
	/**
	 * Static; a non-empty value starts a search for it at the next onResume or searchTag call, and
	 * is emptied once used.
	 */
	public static String tagClick = "";
	
	public EditText search;

	/**
	 * Text saved in onPause and written back into the rebuilt search field by onCreateOptionsMenu.
	 */
	String searchString = "";
	
	private List<Person> speakers;
	/**
	 * True while an attendee page request is in flight; cleared by either callback outcome or by
	 * loadPeople(true).
	 */
	private boolean loading;
	
	private ProgressDialog progressDialog;
	
	private View noDataImg;
	private TextView noDataText;
	private LinearLayout noDataLL;
	
	private PersonWithSectionListAdapter adapter;
	LoadMoreListView list;
	
	RelativeLayout searchLayout;
	LinearLayout tabsLayout;
	TabHost mTabHost;
	ImageButton cancel;
	
	int type = 0;
	/**
	 * ATTENDEES or SPEAKERS; read by onResume to pick the mode when SEPARATE_PEOPLE is on and by
	 * onCreateView to decide whether to show speakers first.
	 */
	public int peopleType = 0;
	
	/**
	 * Any value other than ATTENDEES counts as speakers, since isAttendees is derived from a
	 * single equality test.
	 */
	public void setPeopleType(int type) {
		LogUtil.logD("Setting people type " + type);
		peopleType = type;
		isAttendees = (peopleType == ATTENDEES);
		if (isAttendees)
			mStrategy = new AttendeesStrategy();
		else 
			mStrategy = new SpeakersStrategy();
		LogUtil.logD("Setting people isAttendees= " + isAttendees);
	}

	public int getPeopleType() {
		return peopleType;
	}

    /**
     * We load here all attendees
     */
	List<Person> attendeesLoaded = new ArrayList<Person>();
	/**
	 * Here we load searched attendees every time
	 */
	List<Person> attendeesSearched = new ArrayList<Person>();
	
	/**
	 * Must run before showNoData or hideNoData, which use these views without a null check.
	 */
	private void initNoData(View v){
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}
	
	/**
	 * With showImg false the image is set GONE, so it takes no space rather than leaving a blank
	 * area.
	 */
	public void showNoData(String text, boolean showImg){
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}
	
	public void hideNoData(){
		noDataLL.setVisibility(View.GONE);
	}
	
    /**
     * setHasOptionsMenu is what makes onCreateOptionsMenu run, and every invalidateOptionsMenu
     * call in this class depends on it.
     */
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	LogUtil.logD("People fragment created " + this);
		setRetainInstance(true);
		
		setHasOptionsMenu(true);
		staticPeople = this;
    }

    @Override
    public void onPause(){
    	// Saved here so that a menu rebuild after resuming can restore what the user had typed.
    	if (search != null)
    		searchString = search.getText().toString();
    	super.onPause();
    }
    
    @Override
    public void onDetach() {
    	// Hides the tabs or search field that this fragment put into the activity's shared action
    	// bar.
    	getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
    	super.onDetach();
    }
    
    @Override
    public void onAttach(Activity activity) {
    	clearSearch = true;
    	super.onAttach(activity);
    }
    
    /**
     * Invalidating the menu makes onCreateOptionsMenu show the search field and write searchString
     * into it after the text watcher is attached, which fires searchPeople, unless clearSearch is
     * still set.
     */
    public void searchTag(){
    	if(!tagClick.equalsIgnoreCase("")){
			searchString = tagClick;
			tagClick = "";
			searchEnabled = true;
			getSherlockActivity().invalidateOptionsMenu();
		}
    }
    
	@Override
	public void onResume(){
		// Same tag handling as searchTag, done before the action bar is rebuilt below.
		if(!tagClick.equalsIgnoreCase("")){
			searchString = tagClick;
			tagClick = "";
			searchEnabled = true;
			getSherlockActivity().invalidateOptionsMenu();
		}
		// Tabs mode: the tab bar is inflated again on every resume and set as the action bar's
		// custom view.
		if( !PreferencesUtil.getBoolean("SEPARATE_PEOPLE") ){
			this.tabsLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.collapsible_tabs, null );
			getSherlockActivity().getSupportActionBar().setCustomView(tabsLayout);
			getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
			
		    this.mTabHost = (TabHost) tabsLayout.findViewById(android.R.id.tabhost);
		    
	        mTabHost.setup();

			String tab1 = StringManager.getString(getSherlockActivity(), "speakers");
			TabSpec tspec1 = mTabHost.newTabSpec(tab1);
			LayoutInflater mInflater = LayoutInflater.from(getActivity());	
			View tabView = mInflater.inflate(ActionBarUtil.getTabBg(), null);
			TextView textView = (TextView) tabView.findViewById(R.id.title);
			textView.setText(tab1);
			tspec1.setIndicator(tabView);
			tspec1.setContent(android.R.id.tabcontent);

			// The attendees tab's id is the localized attendees string, which is what onTabChanged
			// compares against.
			TabSpec tspec2 = mTabHost.newTabSpec(getSherlockActivity().getString(R.string.attendees));
			View tabView2 = mInflater.inflate(ActionBarUtil.getTabBg(), null);
			TextView textView2 = (TextView) tabView2.findViewById(R.id.title);
			textView2.setText(R.string.attendees);
			tspec2.setIndicator(tabView2);
			tspec2.setContent(android.R.id.tabcontent);
			
			// Attendees is added first, so index 0 is attendees and index 1 is speakers, matching
			// setCurrentTab below.
			mTabHost.addTab(tspec2);
			mTabHost.addTab(tspec1);
	
			ActionBarUtil.setTabTheme(mTabHost);
			
			if( isAttendees )
				mTabHost.setCurrentTab(0);
			else
				mTabHost.setCurrentTab(1);
			
			// The listener is attached after setCurrentTab, so the initial selection does not run
			// it.
			mTabHost.setOnTabChangedListener( new OnTabChangeListener() {

				@Override
				public void onTabChanged(String tabId) {
					if( tabId.equalsIgnoreCase(getSherlockActivity ().getString(R.string.attendees) ) )
					{
						switchPeople(false);
						isAttendees = true;
						// Switching to attendees turns load-more back on; the speakers branch sets
						// allLoaded true because speakers are all in memory.
						list.setAllLoaded(false);
						list.setOnLoadMoreListener(lOnLoadMore);
						if(!firstLoaded )
							loadPeople();
						list.setAllLoaded(false);
					}
					else
					{
						switchPeople(true);
						isAttendees = false;
						list.setAllLoaded(true);
					}

					// Rebuilding the menu swaps the refresh icon and the placeholder icon to match
					// the list now showing.
					getSherlockActivity().invalidateOptionsMenu();

				}
			});
			getSherlockActivity().invalidateOptionsMenu();
		}else{
			// Separate mode: a plain title replaces the custom view, and peopleType alone decides
			// the list.
			if (peopleType == ATTENDEES) {
				getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
				getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
				getSherlockActivity().getSupportActionBar().setTitle(StringManager.getString(getSherlockActivity(), "attendees"));
				switchPeople(false);
				isAttendees = true;
				list.setAllLoaded(false);
				list.setOnLoadMoreListener(lOnLoadMore);
				if(!firstLoaded )
					loadPeople();
				list.setAllLoaded(false);
			} else if (peopleType == SPEAKERS) {
				getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
				getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
				getSherlockActivity().getSupportActionBar().setTitle(StringManager.getString(getSherlockActivity(), "speakers"));
				switchPeople(true);
				isAttendees = false;
				list.setAllLoaded(true);
			}
		}

		super.onResume();
	}
    
	// Interfata plus clase care definesc tipurile de persoane care se pot incarca: attendees, speakers
	private interface PeopleTypeStrategy {
		void requestPeople(int start, int hint);
		void onRequestedPeopleLoaded(List<Person> people);
	}
	
	private class AttendeesStrategy implements PeopleTypeStrategy {
		@Override
		public void requestPeople(int offset, int page) {
			
		}
		
		@Override
		public void onRequestedPeopleLoaded(List<Person> loaded) {
			
		}
	}
	
	private class SpeakersStrategy implements PeopleTypeStrategy {

		@Override
		public void requestPeople(int i, int hint) {
			
		}

		@Override
		public void onRequestedPeopleLoaded(List<Person> loaded) {
			
		}
		
	}
	private PeopleTypeStrategy mStrategy;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		LogUtil.logD("onCreateView isAttendees" + isAttendees);
		// Each call inflates a new view, so every view field below is rebound to the current
		// activity.
		View v = inflater.inflate(R.layout.people, container, false);
		// The retained instance outlives its activity, so the dialog is built for the current one.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getSherlockActivity().getString(R.string.getting_data_));

		//set people
		speakers =  PersonFactory.getSpeakers();

		initNoData(v);

		list = (LoadMoreListView)v.findViewById(R.id.listview);
		adapter = new PersonWithSectionListAdapter(getActivity());
		// A non-null details pane marks a large layout, which the adapter is told through xlarge.
		MainActivity main = (MainActivity) getActivity();
		if(main.contentDetails!=null){
			adapter.xlarge = true;
		}
		
		
		list.setAdapter(adapter);
		
		//initially showing speakers
		if(getPeopleType() == SPEAKERS)
			adapter.setItems(speakers, true);
		if(speakers.size() > 0)
			hideNoData();
		else
			showNoData(StringManager.getString(getSherlockActivity(),"no_speakers"), false);
				

		System.err.println("!allLoaded");
		list.setOnLoadMoreListener(lOnLoadMore);
		// The attendee list is put in place here regardless of type; onResume or the menu build
		// then picks the list that ends up showing.
		switchPeople(false);
		list.setAllLoaded(false);
		list.setOnLoadMoreListener(lOnLoadMore);
		// A retained instance that already has a page skips the request, keeping attendeesLoaded
		// and page as they were.
		if( !firstLoaded )
			loadPeople();
		list.setAllLoaded(false);
		
    	return v;
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);
			
		// A new search layout is inflated on every menu build, so the EditText, cancel button and
		// listeners below are new each time.
		this.searchLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.collapsible_edittext, null);
	        	
    	inflater.inflate(R.menu.people_menu, menu);
    
    	menu.findItem(R.id.people_search).setIcon(ActionBarUtil.getSearchIcon());  
    	
    	MenuItem refresh = menu.findItem(R.id.people_refresh).setIcon(ActionBarUtil.getRefreshIcon());
    	MenuItem empty = menu.findItem(R.id.people_empty).setIcon(R.drawable.icon_empty);
    	// Refresh applies only to attendees; speakers get a disabled icon in the same spot.
    	if(isAttendees){
    		refresh.setVisible(true);
    		empty.setVisible(false);
    	}else{
    		refresh.setVisible(false);
    		empty.setVisible(true);
    	}
    	empty.setEnabled(false);
    	
		this.search = (EditText) searchLayout.findViewById(R.id.search_edit_text);
    	// Search mode: the field replaces the tabs, and attendeesSearched is cleared so the list
    	// stays empty until the first search reply or speaker filter.
    	if(searchEnabled){
    		refresh.setVisible(false);
    		empty.setVisible(false);
    		
    		getSherlockActivity().getSupportActionBar().setCustomView(searchLayout);
			getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    		menu.findItem(R.id.people_search).setVisible(false);
    		attendeesSearched.clear();
        	if (adapter != null)
        		adapter.setItems(attendeesSearched, false);
        	if(attendeesSearched.size() > 0)        		
        		hideNoData();
        	else
        		showNoData(getSherlockActivity().getString(R.string.no_attendees), false);

        	
    		search.requestFocus();
    			
        	InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(search, InputMethodManager.SHOW_FORCED);
            
		}else {
			// Leaving search puts the tabs back and restores the full list for the current mode.
			getSherlockActivity().getSupportActionBar().setCustomView(tabsLayout);
			getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			
			menu.findItem(R.id.people_search).setVisible(true);
			
        	if (adapter != null){
        		if(isAttendees){
        			adapter.setItems(attendeesLoaded, false);
        			if(attendeesLoaded.size() > 0)        		
        				hideNoData();
        			else
        				showNoData(getSherlockActivity().getString(R.string.no_attendees), false);
        		}else{
        			adapter.setItems(speakers, true);
        			if(speakers.size() > 0)        		
        				hideNoData();
        			else
        				showNoData(StringManager.getString(getActivity(),"no_speakers"), false);
        		}
        	}
        	// The keyboard is closed using the window token of the freshly inflated search field.
        	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(search.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		this.cancel = (ImageButton) searchLayout.findViewById(R.id.search_clear_button);
		
		ActionBarUtil.setEditTextTheme(this.search,1);
		
		cancel.setImageResource(ActionBarUtil.getXIcon());	        		
		cancel.setVisibility(View.GONE);		
		// Emptying the field fires the text watcher with empty text, so speakers show again in
		// full and attendees send a search with empty text.
		cancel.setOnClickListener( new OnClickListener()
		{
			
			@Override
			public void onClick(View v) {
				search.setText( "" );
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
			}
		} );
		
		// Emptied before the watcher is attached, so this clearing sends no search.
		if( this.clearSearch )
			this.search.setText("");
		// Every edit calls searchPeople; for attendees that means one web request per keystroke.
		this.search.addTextChangedListener( new TextWatcher()
		{
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			
			@Override
			public void afterTextChanged(Editable text) {
				PeopleFragment.this.searchPeople(text.toString() );
			}
		} );
		
		// Restored after the watcher is attached, so writing searchString back runs the search
		// again; the cursor is then put at the end of the text.
		if( clearSearch )
			clearSearch = false;
		else
		{
			this.search.setText( searchString );
			Editable etext = this.search.getText();
			Selection.setSelection(etext, etext.length());
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			result = super.onOptionsItemSelected(item);
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			result = super.onOptionsItemSelected(item);
			break;
		case R.id.people_refresh:
			// Refresh restarts attendees from page 1, so the reply replaces the list and the
			// progress dialog shows again.
			this.loadPeople(true);
			break;
		case R.id.people_search:
			searchEnabled = true;
			getSherlockActivity().invalidateOptionsMenu();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	/**
	 * Needs the menu to have been built, since search is only assigned in onCreateOptionsMenu.
	 */
	public void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
	}
	
	/**
	 * Does nothing until the adapter and speakers exist; isSpeakers is also passed to the adapter
	 * along with the items.
	 */
	public void switchPeople(boolean isSpeakers) {
		if(adapter != null){
		    if(speakers != null){

			if (isSpeakers) {
				
					adapter.setItems(speakers, isSpeakers);	
					if(speakers.size() > 0){
						hideNoData();
						// On tablets, also show the first speaker in details.
						if(getActivity() instanceof MainActivity){
							MainActivity main = (MainActivity) getActivity();
							if(main.contentDetails!=null){
								// Takes the first entry whose isCategory() is false; -1 remains
								// when no entry qualifies, and then no profile is opened.
								int speakerId=-1;
								for (Person person : speakers) {
									if(!person.isCategory()){
										speakerId = person.getId();
										break;
									}
								}
								if(speakerId>=0){
									ProfileFragment fragment = new ProfileFragment(speakerId);
									fragment.peopleFragment = this;
									main.getSupportFragmentManager().beginTransaction()
										.replace(R.id.content_main_details, fragment)
										.commit();
				
								}
							}
						}
					}else
						showNoData(StringManager.getString(getSherlockActivity(), "no_speakers"), false);
				
			} else {
				adapter.setItems(this.attendeesLoaded, isSpeakers);
				if(attendeesLoaded.size() > 0){
					hideNoData();
					// On tablets, also show the first attendee in details.
					if(getActivity() instanceof MainActivity){
						MainActivity main = (MainActivity) getActivity();
						if(main.contentDetails!=null){
							boolean make = false;
							for (Person person : attendeesLoaded) {
								if(!person.isCategory()){
									// The attendee reaches ProfileFragment through its static
									// attendee field, and the fragment is built with -5 instead of
									// a speaker id.
									ProfileFragment.attendee = person;
									make = true;
									break;
								}
							}
							if(make){
								ProfileFragment fragment = new ProfileFragment(-5);
								fragment.peopleFragment = this;
								main.getSupportFragmentManager().beginTransaction()
									.replace(R.id.content_main_details, fragment)
									.commit();
				
							}
						}
					}
				}else
					showNoData(getSherlockActivity().getString(R.string.no_attendees), false);
			}
			
		 }
		}
	}

	/**
	 * Online, it shows online info and asks for the next attendee page if none is in flight;
	 * offline, it shows offline info for attendees only, so speakers never page.
	 */
	private OnLoadMoreListener lOnLoadMore = new OnLoadMoreListener() {
		
		@Override
		public void onLoadMore() {
			System.err.println("onLoadMore");
			if( isOnline() )
			{
				list.displayOnlineInfo();
				if (!loading && isAttendees) {
					loadPeople();
				}
			}
			else
				if( isAttendees )
					list.DisplayOfflineInfo();
		}
	};
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * With refreshAll, the counters are reset so the next reply is treated as page 1 and replaces
	 * the list; loading is cleared even if a request is still in flight, so a second one can go
	 * out.
	 */
	public void loadPeople(boolean refreshAll){
		System.err.println("dsad refresh loadpeople" );
		if (refreshAll){
			loading = false;
			firstLoaded = false;
			page = 1;
		
			list.setAllLoaded(false);
		}
		
		loadPeople();
	}

	
	/**
	 * Only attendees load, and only while no page is in flight; the dialog appears only before the
	 * first page is accepted.
	 */
	public void loadPeople() {
		LogUtil.logD("isAttendees "+ isAttendees);
			if(isAttendees)
			if(!loading){
			loading = true;
			if(!firstLoaded){
				if(!progressDialog.isShowing()){
					progressDialog.show();
					System.err.println("progress show");
				}
				
				progressDialog.setMessage(getSherlockActivity().getString(R.string.getting_data_));
			}
			// For example, page 3 gives "?page=3&limit=10&person_type=attendee" after the service
			// address.
			String url = NetworkUtils.PEOPLE_SERVICE + "?page=" + page + "&limit=" + limit + "&person_type=attendee";
			WebServiceClient.doGet(url, new WebServiceCallback(url));
			
		}
		
	}
	
	/**
	 * Ignored unless search mode is on; speakers are filtered locally, attendees are searched on
	 * the server.
	 */
	private void searchPeople(String search) {
		if (!searchEnabled) {
			return;
		} else if (!isAttendees) {
			// Case-insensitive substring match on "first last", so "smi" matches Anna Smith and an
			// empty string matches every speaker.
			String s = search.toLowerCase();
			List<Person> foundSpeakers = new ArrayList<Person>();
			for (Person speaker : speakers) {
				String all = speaker.getFirstName() + " " + speaker.getLastName();
				if (all.toLowerCase().contains(s)) {
					foundSpeakers.add(speaker);
				}
			}
			adapter.setItems(foundSpeakers, true);
			if(foundSpeakers.size() > 0)
	    		hideNoData();
			else
				showNoData(StringManager.getString(getSherlockActivity(), "no_speakers"), false);
		} else {
			String searchText = search;
			try {
				// Form encoding, e.g. "Ann Smith" becomes "Ann+Smith"; if the charset is rejected
				// the raw text is sent.
				searchText = URLEncoder.encode(search, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String url = NetworkUtils.PEOPLE_SEARCH_SERVICE + "?text=" + searchText + "&limit=" + limit;
    		// No page number and no loading flag here: each keystroke sends its own request, and
    		// whichever reply arrives last fills the list.
    		WebServiceClient.doGet(url, new WebServiceCallback2(url));
		}
	}
	
	/**
	 * Handles paged attendee replies, clearing loading after each reply and advancing page after
	 * each accepted page.
	 */
	private class WebServiceCallback implements IWebserviceCallback {
		ByteArrayInputStream stream = null;
		
		/**
		 * Kept so the reload button can send the very same request again.
		 */
		String url;
		public WebServiceCallback(String url) {
			this.url = url;
		};
		
		@Override
		public void onResponseReceived(byte[] response) {
			// Dismissed on every reply, valid or not, before parsing; the load ends on every reply too.
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
				System.err.println("progress dismiss");
			}
			loading = false;
			list.onLoadMoreComplete();
			JSonParser parser = new JSonParser();
			if (parser.isValid(response)) {
				List<Person> resultList = parser.getPeopleSearch(response, (page == 1), "/attendees.json");
				// If the speakers view is showing when this reply arrives, the rows are dropped
				// and page does not change.
				if (isAttendees) {
					if(page == 1){
						// Page 1 makes the parsed list itself the attendee list; later pages are
						// appended to it.
						attendeesLoaded = resultList;
						
					}else
						attendeesLoaded.addAll(resultList);
					adapter.setItems(attendeesLoaded, false);		
					if(attendeesLoaded.size() > 0)
						hideNoData();
					else
						showNoData(getSherlockActivity().getString(R.string.no_attendees), false);
	        		list.onLoadMoreComplete();
	        		if (resultList.size() < limit){
	        			list.allLoaded();
	        		}
					page ++;
					loading = false;
					if (!firstLoaded ) {
						firstLoaded = true;
					}
				}
			} else {
				// An invalid reply shows the parser's error in a toast and leaves page unchanged,
				// so the same page is asked for next time.
				ConnectionError error = parser.getError(response);
				Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Exception exception) {
			LogUtil.logD("WebServiceCallback on error");
			if (exception instanceof Exception) {
				// Errors are only reported while the list is empty. Once rows are showing, a
				// failed page leaves them as they are, and the next scroll asks for it again.
				if (adapter.getCount() == 0){
					loading = false;
					if(progressDialog.isShowing()){
						progressDialog.dismiss();
						System.err.println("progress dismiss");
					}
					// A screen left meanwhile shows nothing; coming back loads again.
					if (!isAdded())
						return;
					// A readable cache fills the list and advances page as a network page would,
					// so no error dialog is shown.
					if(!readOfflineState()){
						
					WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.cancel));
					dialog.setOkButtonOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The guard stops a tap from starting a second request when a load is
							// already running; the retry uses a fresh callback for the same URL.
							if (!loading) {
								loading = true;
								progressDialog.show();
								WebServiceClient.doGet(url, new WebServiceCallback(url));
								dialog.dismiss();
							}
						}
					});
				
				}} else {
					// Clearing loading and ending the footer is what lets the next scroll request
					// the failed page again.
					loading = false;
					list.onLoadMoreComplete();
				}
			}
		}
	};
	
	/**
	 * Handles attendee search replies; the shared list is refilled in place, so the adapter keeps
	 * the same list object between searches.
	 */
	private class WebServiceCallback2 implements IWebserviceCallback {
		ByteArrayInputStream stream = null;
	
		String url;
		public WebServiceCallback2(String url) {
			this.url = url;
		};
		
		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			if (parser.isValid(response)) {
				List<Person> resultList = parser.getPeopleSearch(response, false, "/attendees.json");
					attendeesSearched.clear();
					attendeesSearched.addAll(resultList);
					adapter.setItems(attendeesSearched, false);
					if(attendeesSearched.size() > 0)        		
						hideNoData();
					else
						showNoData(getSherlockActivity().getString(R.string.no_attendees), false);
			} else {
				ConnectionError error = parser.getError(response);
				Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Exception exception) {
			if (exception instanceof Exception) {
				// Errors are shown only while the list is empty and the fragment is attached;
				// reload repeats the same search URL.
				if (adapter.getCount() == 0 && isAdded()){
					WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.cancel));
					dialog.setOkButtonOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							WebServiceClient.doGet(url, new WebServiceCallback2(url));
							dialog.dismiss();
						}
					});
				}
			}
		}
	};
	
	// Loads the cached attendees list from local storage
	private boolean readOfflineState() {
	
		// Concatenating an empty string turns the returned directory into text; a missing file
		// gives false.
		String path = SDCardUtil.getContentDir(App.getContext()) + "";
		String filename = path + "/attendees.json";
		FileInputStream fis;
		File file = new File(filename);
		if(file.exists()){
		 	
			try {
				
				fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                try {
                    // The file is read in 1024-byte chunks; an IOException midway keeps the bytes
                    // already read, and those are parsed.
                    for (int readNum; (readNum = fis.read(buf)) != -1;) {
                        bos.write(buf, 0, readNum);
                        System.out.println("read " + readNum + " bytes,");
                    }
                } catch (IOException ex) {
                }
                byte[] response = bos.toByteArray();

				JSonParser parser = new JSonParser();
				List<Person> resultList = parser.getPeopleSearch(response, false, "/attendees.json");
				// An unreadable cache counts as none.
				if (resultList == null)
					return false;
				// Same bookkeeping as an accepted network page, e.g. a cached page 1 of 10 people
				// sets page to 2, so the next online scroll asks for page 2.
				if(page == 1){
					attendeesLoaded = resultList;	
					
				}else
					attendeesLoaded.addAll(resultList);
				adapter.setItems(attendeesLoaded, false);		
				if(attendeesLoaded.size() > 0)
					hideNoData();
				else
					showNoData(getSherlockActivity().getString(R.string.no_attendees), false);
        		list.onLoadMoreComplete();
        		if (resultList.size() < limit){
        			list.allLoaded();
        		}
				page ++;
				loading = false;
				if (!firstLoaded ) {
					firstLoaded = true;
				}
			
			// True only when the file was parsed into a list; a missing file or
			// FileNotFoundException ends in false.
			return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public boolean isOnline() {
		// A connecting network counts as online; with no active network at all the result is
		// false.
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
}
