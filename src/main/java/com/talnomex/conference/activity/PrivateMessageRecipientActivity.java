/*
 * Shows a paged list of attendees fetched from a people service and, while the action-bar search
 * is open, a list of people matching the typed text instead. Attendee pages are requested by
 * loadPeople, appended to the shared attendees list by WebServiceCallback2, and guarded by the
 * loading, page and allLoaded fields. Each search request is tagged by searchUrl, so
 * WebServiceCallback can drop replies to older queries. Collapsing the search or clearing its text
 * puts the cached attendees back without fetching them again. A broadcast receiver registered in
 * onCreate and removed in onDestroy shows a short-lived banner for incoming private messages or
 * news.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.adapter.PersonSearchListAdapter;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.util.LoadMoreListView;
import com.talnomex.webrtc2014.R;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PrivateMessageRecipientActivity extends SherlockActivity {
	
	/**
	 * Page size, sent as the limit parameter of both attendee and search requests; an attendee
	 * page shorter than this marks the end of the list.
	 */
	int limit = 10;
	/**
	 * One-based number of the next attendee page to request; it advances only after a valid
	 * response.
	 */
	int page = 1;
	/**
	 * True while an attendee page request is in flight, so the load-more listener does not issue a
	 * second request for the same page.
	 */
	boolean loading = false;
	/**
	 * Set once a page comes back shorter than limit; it is reapplied to the list whenever the
	 * search view is left.
	 */
	boolean allLoaded = false;
	/**
	 * Lets initGui skip the first page request once a page has loaded.
	 */
	boolean firstLoaded = false;
	/**
	 * Holds every attendee page loaded so far, in request order; the adapter shows this list
	 * whenever no search is active.
	 */
	List<Person> attendees = new ArrayList<Person>();
	
	LoadMoreListView list;
	PersonSearchListAdapter adapter;
	
	EditText search;
	ImageButton cancel;
	/** The request of the search on screen; null while the attendee list shows. */
	String searchUrl;
	
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	private ProgressDialog progressDialog;
	
	
	private void initNoData() {
		noDataLL = (LinearLayout) findViewById(R.id.no_data_ll);
		noDataImg = findViewById(R.id.no_data_img);
		noDataText = (TextView) findViewById(R.id.no_data_text);
	}

	/**
	 * The no-data panel overlays the list; callers pass the message and whether the image part
	 * shows too.
	 */
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}
	
	/**
	 * Builds the search field inside the action-bar item; search and cancel are assigned only
	 * here, so searchPeople cannot run before the menu exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getSupportMenuInflater().inflate(R.menu.news_menu, menu);
	    menu.findItem(R.id.news_search).setIcon(ActionBarUtil.getSearchIcon());
	    RelativeLayout searchLayout = (RelativeLayout) menu.findItem(R.id.news_search).getActionView();
	    
	    search = (EditText) searchLayout.findViewById(R.id.search_edit_text);
	    cancel = (ImageButton) searchLayout.findViewById(R.id.search_clear_button);
		ActionBarUtil.setEditTextTheme(search, ActionBarUtil.TYPE_SEARCH);
	    cancel.setImageResource(ActionBarUtil.getXIcon());
		search.setHint(R.string.send_to_hint);
		
		cancel.setVisibility(View.GONE);
	    
	    search.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			// Every edit fires a request with no delay; searchUrl makes sure only the reply to the
			// latest text is shown.
			public void afterTextChanged(Editable text) {
				searchPeople(text.toString());
			}
		});
	    
	    cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text triggers afterTextChanged with an empty string, which
				// restores the attendee list through searchPeople.
				search.setText("");
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
			}
	    });
	    
	    MenuItem menuItem = menu.findItem(R.id.news_search);
	    menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
				// Clearing searchUrl makes any search reply still in flight fail its url check and
				// be ignored.
				searchUrl = null;
				// Restores the load-more state of the attendee list, which was forced to
				// all-loaded while the search was open.
				if (!allLoaded) {
					list.setAllLoaded(false);
				} else {
					list.setAllLoaded(true);
				}
				adapter.setItems(attendees);
				if (attendees.size() > 0) {
					hideNoData();
				} else {
					showNoData(getString(R.string.no_people), false);
				}
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				search.requestFocus();
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(search, InputMethodManager.SHOW_FORCED);

				// While the search is open the list is marked fully loaded and emptied, so nothing
				// shows until a query returns.
				list.setAllLoaded(true);
				adapter.setItems(new ArrayList<Person>());
				showNoData(getString(R.string.no_people), false);
				return true;
			}
        });

	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only extra-large screens may rotate; other devices are held in portrait.
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
		// The theme is set before super.onCreate and setContentView so that it applies to the
		// inflated layout.
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.private_conversation_recipient);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(StringManager.getString(this, "new_private_message"));
		// only senders holding the app's signature permission (the app itself) reach the banner
		registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
				com.talnomex.webrtc2014.Manifest.permission.C2D_MESSAGE, null);
		// The no-data views must be found before initGui, because its request callbacks call
		// showNoData and hideNoData.
		initNoData();
		initGui();
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Private message recipient view");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	    FlurryAgent.onEndSession(this);
	}

	private void initGui() {
		list = (LoadMoreListView) findViewById(R.id.listview);
		adapter = new PersonSearchListAdapter(this);
		list.setAdapter(adapter);
		
		list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
            	System.err.println("onLoadMore");
            	// Skips the request if a page is already loading; WebServiceCallback2 clears the
            	// flag on success, invalid reply or error.
            	if (!loading) {
            		loadPeople();
            	}
            }
        });
		
		// Requests the first page only if none has loaded yet.
		if (!firstLoaded) {
			loadPeople();
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	  // Both home ids close the screen; the method always returns false.
	  switch (item.getItemId()) {
	  case android.R.id.home:
	      finish();
	        break;
	  case com.slidingmenu.lib.R.id.abs__home:
	      finish();
	        break;
	  }

	  return false;
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	/** Shows the results of a search query in place of the attendee list, if it is still the search on screen. */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		/**
		 * The exact request URL, compared with searchUrl to tell whether this reply still belongs
		 * to the search on screen.
		 */
		String url;
		ByteArrayInputStream stream = null;
		public WebServiceCallback(String url) {
			this.url = url;
		}
		
		@Override
		public void onResponseReceived(byte[] resp) {
			// For example, typing "an" then "ann" sends two requests; if the "an" reply arrives
			// last, its url no longer equals searchUrl and it is dropped.
			if (!url.equals(searchUrl)) {
				return;
			}
			JSonParser parser = new JSonParser();
			if (parser.isValid(resp)) {
				List<Person> resultList = parser.getPeopleSearch(resp, false, "/attendees.json");
				adapter.setItems(resultList);
				// Invalidation makes the list redraw from the new result set.
				adapter.notifyDataSetInvalidated();
				
				if (resultList.size() > 0) {
					hideNoData();
				} else {
					showNoData("No People", false);
				}
			} else {
				// An invalid reply leaves the current list as it is and only shows the server's
				// error message.
				ConnectionError error = parser.getError(resp);
				Toast.makeText(PrivateMessageRecipientActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		@Override
		public void onError(Exception ex) {
			if (!url.equals(searchUrl)) {
				return;
			}
			// The retry button sends the same URL again with a new callback, so if the user has
			// typed on meanwhile the retried reply is dropped too.
			showNoData("No People", false);
			if (ex instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(PrivateMessageRecipientActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
		        dialog.setInfoText(getString(R.string.internet_connection_error));
		        dialog.setOkButtonText(getString(R.string.reload));
		        dialog.setCancelButtonText(getString(R.string.cancel));
		        dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						WebServiceClient.doGet(url, new WebServiceCallback(url));
						dialog.dismiss();
					}
		        });
			}
		}
	}
	
	/** Appends a loaded page of attendees to the list. */
	private class WebServiceCallback2 implements WebServiceClient.IWebserviceCallback {
		/**
		 * Kept so the error dialog can request the same page again.
		 */
		String url;
		ByteArrayInputStream stream = null;
		
		public WebServiceCallback2(String url) {
			this.url = url;
		}
		
		@Override
		public void onResponseReceived(byte[] resp) {
			JSonParser parser = new JSonParser();
			if (parser.isValid(resp)) {
				List<Person> resultList = parser.getPeopleSearch(resp, false, "/attendees.json");
				// New results are appended, and the whole accumulated list is handed to the
				// adapter.
				attendees.addAll(resultList);
				adapter.setItems(attendees);
				
				list.onLoadMoreComplete();
				if (attendees.size() > 0) {
					hideNoData();
				} else {
					showNoData("No People", false);
				}
				// With limit 10, a page of 7 people ends paging; a full page of 10 lets one more
				// request go out, which may come back empty and end it then.
				if (resultList.size() < limit) {
					list.allLoaded();
					allLoaded = true;
				}
				
				// The page counter advances only here, so a page that failed is requested again
				// with the same number.
				page++;
				loading = false;
				if (!firstLoaded) {
					firstLoaded = true;
				}
			} else {
				// the page may be asked for again
				loading = false;
				list.onLoadMoreComplete();
				ConnectionError error = parser.getError(resp);
				Toast.makeText(PrivateMessageRecipientActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		@Override
		public void onError(Exception ex) {
			// Cleared so that either load-more or the retry button can send the page again.
			loading = false;
			if (ex instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(PrivateMessageRecipientActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
		        dialog.setInfoText(getString(R.string.internet_connection_error));
		        dialog.setOkButtonText(getString(R.string.reload));
		        dialog.setCancelButtonText(getString(R.string.cancel));
		        dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Guards against a second tap starting a duplicate request before the
						// first reply arrives.
						if (!loading) {
							loading = true;
							WebServiceClient.doGet(url, new WebServiceCallback2(url));
							dialog.dismiss();
						}
					}
		        });
			}
		}
	}

	/**
	 * Non-empty text runs a remote search; empty text returns to the cached attendees with their
	 * load-more state.
	 */
	private void searchPeople(String search) {
		if (search.length() > 0) {
			cancel.setVisibility(View.VISIBLE);
			String searchText = search;
			try {
				// The text is URL-encoded so spaces and symbols fit the query string; if encoding
				// fails, the raw text is sent.
				searchText = URLEncoder.encode(search, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// A search asks for at most limit results and has no further pages.
			final String url = NetworkUtils.PEOPLE_SEARCH_SERVICE + "?text="+searchText+"&limit="+limit;
			// Recording the URL before sending makes it the only search whose reply will be shown.
			searchUrl = url;
			WebServiceClient.doGet(url, new WebServiceCallback(url));
		} else {
			cancel.setVisibility(View.GONE);
			searchUrl = null;
			if (!allLoaded) {
				list.setAllLoaded(false);
			} else {
				list.setAllLoaded(true);
			}
			adapter.setItems(attendees);
			adapter.notifyDataSetInvalidated();
			if (attendees.size() > 0) {
				hideNoData();
			} else {
				showNoData(getString(R.string.no_people), false);
			}
		}
	}

	/**
	 * Sets loading before sending, so a load-more event during the request does nothing; the URL
	 * carries the current page.
	 */
	private void loadPeople() {
		System.err.println("loadPeople");
		loading  = true;
		final String url = NetworkUtils.PEOPLE_SERVICE + "?page="+ page + "&limit="+limit + "&person_type=attendee";
		WebServiceClient.doGet(url, new WebServiceCallback2(url));
	}
	
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			// Type 1 shows a private-message banner and type 3 a news banner; any other type is
			// ignored.
			int type = intent.getExtras().getInt("type");
			if (type == 1) {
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
					public void onClick(View v) {
						// On extra-large screens the banner opens the main screen with the sender
						// id; elsewhere it opens the conversation directly and hides the banner
						// first.
						if (Util.isIfXlarge()) {
							Intent notificationIntent = new Intent(context, MainActivity.class);
							notificationIntent.putExtra("id_notification", personId);
							notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(notificationIntent);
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
				final Animation animation = AnimationUtils.loadAnimation(context, R.anim.notification);
				notificationBtn.startAnimation(animation);
				// A new handler posts a message to hide the banner 5000 ms later; the banner view
				// is reused for each broadcast.
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			} else if (type == 3) {
				final String newMessage = intent.getExtras().getString("message");
				
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
				// News banners use a fixed header and put the message text in the body.
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				final Animation animation = AnimationUtils.loadAnimation(context, R.anim.notification);
				notificationBtn.startAnimation(animation);
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		try {
			// Any exception from unregistering is swallowed so that super.onDestroy always runs.
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
	
	/** Hides the given notification view when a message arrives. */
	public class NotificationHandler extends Handler {
		/**
		 * The view is fixed at construction; whatever message arrives, handleMessage hides it.
		 */
		View v;
		public NotificationHandler(View v) {
			this.v = v;
		}
		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}
	}
}
