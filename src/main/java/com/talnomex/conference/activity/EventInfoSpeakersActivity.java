/*
 * Lists the speakers that arrive as a serialized List<Person> in the intent's "list" extra, and
 * shows a placeholder when that list is empty. Paging is effectively off: the load-more listener
 * does nothing, and onResume marks the list as fully loaded. The static staticPeople,
 * searchEnabled and tagClick fields let other code reach this screen and queue a tag search, which
 * onResume or searchTag consume. searchPeople filters the local list by full name.
 * WebServiceCallback2 fills the list from a delegates search response and offers a reload dialog
 * when the request fails. Like the place screen, it shows a broadcast-driven banner that hides
 * itself after five seconds.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.adapter.EventInfoPersonWithSectionListAdapter;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.util.LoadMoreListView;
import com.talnomex.webrtc2014.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class EventInfoSpeakersActivity extends SherlockActivity {

	LoadMoreListView list;
	private EventInfoPersonWithSectionListAdapter adapter;
	public boolean firstLoaded = false;
	TabHost mTabHost;
	/**
	 * Assigned in onCreate and never cleared here, so it keeps pointing at the most recently
	 * created instance.
	 */
	public static EventInfoSpeakersActivity staticPeople;
	ImageButton cancel;
	public EditText search;
	RelativeLayout searchLayout;

	private TextView noDataText;

	private View noDataImg;

	private LinearLayout noDataLL;

	private ProgressDialog progressDialog;

	private boolean loading;

	int page = 1;
	private List<Person> speakers;

	/**
	 * Static, so these persist across instances and can be set before this activity resumes. A
	 * non-empty tagClick is consumed exactly once.
	 */
	public static boolean searchEnabled = false;
	public static String tagClick = "";

	LinearLayout tabsLayout;
	boolean isAttendees = true;
	boolean clearSearch = false;
	int type = 0;

	List<Person> attendeesLoaded = new ArrayList<Person>();
	List<Person> attendeesSearched = new ArrayList<Person>();
	/**
	 * Intentionally empty: nothing is fetched when the list asks for more.
	 */
	private LoadMoreListView.OnLoadMoreListener lOnLoadMore = new LoadMoreListView.OnLoadMoreListener() {
		@Override
		public void onLoadMore() {
		}
	};

	private void initNoData() {
		noDataLL = (LinearLayout) findViewById(R.id.no_data_ll);
		noDataImg = findViewById(R.id.no_data_img);
		noDataText = (TextView) findViewById(R.id.no_data_text);
	}

	/**
	 * The image is shown only when showImg is true; the text is always replaced.
	 */
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);

		noDataImg.setVisibility(!showImg ? View.GONE : View.VISIBLE);
		noDataText.setText(text);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		LogUtil.logD("People fragment created " + this);
		setContentView(R.layout.people);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Requiring the signature permission limits senders to holders of that permission.
		registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), com.talnomex.webrtc2014.Manifest.permission.C2D_MESSAGE, null);
		progressDialog = new ProgressDialog(EventInfoSpeakersActivity.this);
		progressDialog.setMessage(getString(R.string.getting_data_));
		staticPeople = this;
		initNoData();
		list = (LoadMoreListView) findViewById(R.id.listview);
		adapter = new EventInfoPersonWithSectionListAdapter(EventInfoSpeakersActivity.this);
		adapter.xlarge = false;
		// Unchecked cast of the extra. The extra must be present, since speakers.size() is read
		// right away.
		speakers = (List<Person>) getIntent().getSerializableExtra("list");
		list.setAdapter(adapter);
		adapter.setItems(speakers, true);

		if (speakers.size() > 0) {
			hideNoData();
		} else {
			showNoData(StringManager.getString(this, "no_speakers") , false);
		}
		
		// The final state after these calls is "not all loaded", but onResume runs afterwards and
		// sets it back to true.
		System.err.println("!allLoaded");
		list.setOnLoadMoreListener(lOnLoadMore);
		list.setAllLoaded(true);
		list.setOnLoadMoreListener(lOnLoadMore);
		list.setAllLoaded(false);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Does the same work as the start of onResume: it clears a pending tag, enables search and
	 * rebuilds the options menu.
	 */
	public void searchTag() {
		if (!tagClick.equalsIgnoreCase("")) {
			tagClick = "";
			searchEnabled = true;
			invalidateOptionsMenu();
		}
	}

	@Override
	public void onResume() {
		if (!tagClick.equalsIgnoreCase("")) {
			tagClick = "";
			searchEnabled = true;
			invalidateOptionsMenu();
		}
		getSupportActionBar().setDisplayShowCustomEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.speakers_name));
		// This screen always shows speakers, so isAttendees is forced to false on every resume.
		isAttendees = false;
		list.setAllLoaded(true);
		super.onResume();
	}

	/**
	 * Replaces only the list that searchPeople filters; the adapter keeps its current items until
	 * the next search.
	 */
	public void setSpeakers(List<Person> speakers) {
		this.speakers = speakers;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			break;
		}
		case com.slidingmenu.lib.R.id.abs__home: {
			finish();
			break;
		}

		}
		return false;
	}
	
	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
	

	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			// type 1: private message, type 3: news
			if (intent.getExtras().getInt("type") == 1) {
				final String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				final String msgBody = intent.getExtras().getString("body");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						if (Util.isIfXlarge()) {
							Intent intent = new Intent(context, MainActivity.class);
							// Forwards this screen's own "pos" extra, or -1 when it was not given.
							intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
							intent.putExtra("id_notification", personId);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
							notificationIntent.putExtra("id", personId);
							notificationIntent.putExtra("name", personName);
							notificationIntent.putExtra("image_timestamp", imageTimestamp);
							notificationBtn.setVisibility(View.GONE);
							startActivity(notificationIntent);
						}
					}
				});

				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			} else if (intent.getExtras().getInt("type") == 3) {
				final String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			}
		}
	};

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Takes the window token from the search field, so search must be assigned before this is
		// called.
		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public class NotificationHandler extends Handler {

		View v;

		public NotificationHandler(View v) {
			this.v = v;
		}

		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing unless searchEnabled is true. The match is a case-insensitive substring test
	 * over "first last", so the query "n s" matches any first name ending in n followed by a last
	 * name starting with s. An empty query matches everyone.
	 */
	private void searchPeople(String search) {
		if (searchEnabled) {
			search = search.toLowerCase();
			List<Person> foundSpeakers = new ArrayList<Person>();
			for (int i = 0; i < speakers.size(); i++) {
				String all = speakers.get(i).getFirstName() + " " + speakers.get(i).getLastName();
				if (all.toLowerCase().contains(search)) {
					foundSpeakers.add(speakers.get(i));
				}
			}
			adapter.setItems(foundSpeakers, true);
			if (foundSpeakers.size() > 0) {
				hideNoData();
			} else {
				showNoData(StringManager.getString(this, "no_speakers"), false);
			}
		}
	}

	/**
	 * Keeps the request URL so that the reload button can repeat the same GET.
	 */
	private class WebServiceCallback2 implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback2(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			if (parser.isValid(response)) {
				// Valid responses replace the contents of attendeesSearched in place, and the
				// adapter is then given that same list object.
				List<Person> resultList = parser.getPeopleSearch(response, false, "/delegates.json");
				attendeesSearched.clear();
				attendeesSearched.addAll(resultList);
				adapter.setItems(attendeesSearched, false);

				if (attendeesSearched.size() > 0) {
					hideNoData();
				} else {
					showNoData(getString(R.string.no_delegates), false);
				}
			} else {
				// Invalid responses show the parser's error message in a toast and leave the list
				// unchanged.
				ConnectionError error = parser.getError(response);
				Toast.makeText(EventInfoSpeakersActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Exception exception) {
			// The instanceof test holds for any non-null exception, so in practice the dialog
			// appears only when the adapter has no items.
			if (exception instanceof Exception && (adapter.getCount() == 0)) {
				final WarningDialog dialog = new WarningDialog(EventInfoSpeakersActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Retries with a fresh callback for the same URL, so a repeated failure
						// can open a new dialog, and then dismisses this one.
						WebServiceClient.doGet(url, new WebServiceCallback2(url));
						dialog.dismiss();
					}
				});
			}

		}
	}
}
