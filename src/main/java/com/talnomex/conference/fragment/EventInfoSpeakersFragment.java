/*
 * Lists the event's speakers in a sectioned adapter, using a list that setSpeakers must supply
 * before onCreateView runs, since the view reads its size at once. The fragment is retained across
 * configuration changes, and the newest instance is published in staticPeople. A tag chosen
 * elsewhere is left in the static tagClick; searchTag and onResume move it into searchString,
 * clear it, enable search and refresh the options menu. Paging is turned off by marking the list
 * as all loaded, and an empty list shows a no-data message instead.
 */
package com.talnomex.conference.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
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

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.LogUtil;
import com.jalvito.util.StringManager;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.EventInfoPersonWithSectionListAdapter;
import com.talnomex.conference.model.Person;
import com.talnomex.util.LoadMoreListView;
import com.talnomex.webrtc2014.R;

import java.util.ArrayList;
import java.util.List;

public class EventInfoSpeakersFragment extends SherlockFragment {

	public static EventInfoSpeakersFragment staticPeople;
	public static boolean searchEnabled = false;
	public static String tagClick = "";
	private EventInfoPersonWithSectionListAdapter adapter;
	public EditText search;
	RelativeLayout searchLayout;
	LinearLayout tabsLayout;
	TabHost mTabHost;
	LoadMoreListView list;
	private ProgressDialog progressDialog;
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	public boolean firstLoaded = false;
	ImageButton cancel;

	private void initNoData(View v) {
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}

	/**
	 * Needs initNoData to have run on the inflated view, so it is only usable after onCreateView.
	 */
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.logD("People fragment created " + this);
		// Retaining the instance keeps the speakers and the search state when the activity is
		// re-created for a configuration change.
		setRetainInstance(true);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getSherlockActivity().getString(
				R.string.getting_data_));

		staticPeople = this;

	}

	private List<Person> speakers;

	int page = 1;

	boolean isAttendees = true;

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDetach() {
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
		super.onDetach();
	}

	boolean clearSearch = false;

	@Override
	public void onAttach(Activity activity) {
		clearSearch = true;
		super.onAttach(activity);
	}

	String searchString = "";

	int type = 0;

	/**
	 * An empty tagClick means no pending tag, so nothing changes; otherwise the tag is consumed
	 * exactly once.
	 */
	public void searchTag() {
		if (!tagClick.equalsIgnoreCase("")) {
			searchString = tagClick;
			tagClick = "";
			searchEnabled = true;
			getSherlockActivity().invalidateOptionsMenu();
		}
	}

	@Override
	public void onResume() {
		if (!tagClick.equalsIgnoreCase("")) {
			searchString = tagClick;
			tagClick = "";
			searchEnabled = true;
			getSherlockActivity().invalidateOptionsMenu();
		}
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
		getSherlockActivity().getSupportActionBar()
				.setDisplayShowTitleEnabled(true);
		getSherlockActivity().getSupportActionBar()
				.setDisplayHomeAsUpEnabled(true);
		// Each resume puts the list back into speakers mode, with no further pages to load.
		isAttendees = false;
		list.setAllLoaded(true);
		super.onResume();
	}

	List<Person> attendeesLoaded = new ArrayList<>();
	List<Person> attendeesSearched = new ArrayList<>();

	public void setSpeakers(List<Person> speakers) {
		this.speakers = speakers;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		LogUtil.logD("onCreateView isAttendees" + isAttendees);

		View v = inflater.inflate(R.layout.people, container, false);
		initNoData(v);
		list = (LoadMoreListView) v.findViewById(R.id.listview);
		adapter = new EventInfoPersonWithSectionListAdapter(getActivity());
		MainActivity main = (MainActivity) getActivity();
		// The host must be MainActivity. A non-null contentDetails pane switches the adapter to
		// its xlarge layout.
		if (main.contentDetails != null) {
			adapter.xlarge = true;
		}

		list.setAdapter(adapter);
		// setSpeakers must have been called first, since speakers is read here and in the size
		// check below.
		adapter.setItems(speakers, true);

		if (speakers.size() > 0) {
			hideNoData();
		} else {
			showNoData(StringManager.getString(getSherlockActivity(),
					"no_speakers"), false);
		}

		list.setOnLoadMoreListener(lOnLoadMore);
		list.setAllLoaded(true);
		return v;
	}

	// all speakers are set up front, so there is nothing more to load
	private LoadMoreListView.OnLoadMoreListener lOnLoadMore = new LoadMoreListView.OnLoadMoreListener() {

		@Override
		public void onLoadMore() {
		}
	};

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Uses the search field's window token, so search must be assigned before this is called.
		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
