/*
 * Shows the places of one category, passed in by id and name, fetched from a web service with a
 * cached JSON file on local storage as a fallback. initGui starts a GET whose callback parses the
 * response into lastCategoryPlaces and calls setPlacesCategoryFragment. That method builds Map and
 * List action-bar tabs, or a no-data fragment when the list is empty. If the request fails and
 * nothing is loaded yet, the callback tries the cached file and then offers a reload dialog. A
 * registered broadcast receiver also shows a temporary notification banner while the screen is
 * open.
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
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.fragment.EventPlacesMapFragment.PlacesMapCommunicationInterface;
import com.talnomex.conference.fragment.NoDataFragment;
import com.talnomex.conference.fragment.PlacesCategoryListFragment;
import com.talnomex.conference.fragment.PlacesCategoryMapFragment;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Place;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class PlacesCategoryActivity extends SherlockFragmentActivity {

	/**
	 * Set from the launching intent in onCreate and used to build the service URL and the cache
	 * file name.
	 */
	int categoryId;
	String categoryName;
	/**
	 * Guards the reload button so that repeated taps start only one retry; the response and
	 * offline paths set it back to false.
	 */
	boolean loading = false;
	/**
	 * Shared by the web callback, the offline reader and the tab fragments; it is never left null
	 * because both loaders swap a null parse result for an empty list.
	 */
	ArrayList<Place> lastCategoryPlaces = new ArrayList<Place>();

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Both home ids close the screen; the method always returns false, including for items it
	 * handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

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

	/**
	 * Theme, window feature and orientation are applied before super.onCreate and setContentView,
	 * because a window feature must be requested before content is set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// On extra-large screens the activity uses a dialog theme with no title and any
		// orientation; elsewhere it is locked to portrait with a styled action bar.
		if (Util.isIfXlarge()) {
			setTheme(R.style.CustomHoloDialog);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		} else {

			setTheme(ActionBarUtil.THEME);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		}

		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.places_category);
		if (!Util.isIfXlarge()) {
			getSupportActionBar().setBackgroundDrawable(
					getResources().getDrawable(R.drawable.action_bar_bcg));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			ActionBarUtil.initActionBar(getSupportActionBar());
			getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
			getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		}
		// The launching intent must carry extras; getInt returns 0 if category_id is missing.
		categoryId = getIntent().getExtras().getInt("category_id");
		categoryName = getIntent().getExtras().getString("category_name");
		getSupportActionBar().setTitle(categoryName);

		initGui();
		// Only broadcasts sent with the given permission reach the receiver; onDestroy unregisters
		// it.
		registerReceiver(mHandleMessageReceiver, new IntentFilter(
				"com.talnomex.conference.DISPLAY_MESSAGE"), com.talnomex.webrtc2014.Manifest.permission.C2D_MESSAGE, null);

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Private conversation view");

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

	/**
	 * Choosing a place, on either the map or the list, opens PlaceActivity with that place as an
	 * extra.
	 */
	private void initGui() {
		initPlacesCategoryMapListTabs(categoryId,
				new PlacesMapCommunicationInterface() {

					@Override
					public void onPlaceChosen(Place place) {
						Intent intent = new Intent(
								PlacesCategoryActivity.this, PlaceActivity.class);
						intent.putExtra("place", place);
						startActivity(intent);
					}
				});

	}

	/**
	 * For category 7 the request URL is the service constant followed by ?category_id=7; the
	 * result arrives asynchronously in the callback.
	 */
	public void initPlacesCategoryMapListTabs(int categoryId,
			PlacesMapCommunicationInterface lPlacesMapComm) {

		String url = NetworkUtils.PLACES_CATEGORY_SERVICE + "?category_id="
				+ categoryId;
		WebServiceClient.doGet(url, new GetPlacesCategoryWebServiceCallback(
				url, categoryId, lPlacesMapComm));
	}

	/**
	 * Loads the cache file for the category, for example placescategory7.json in the content
	 * directory for id 7. It returns true only when the file exists and the UI was rebuilt from
	 * it. It returns false when the file is missing or cannot be opened, so the caller shows the
	 * error dialog.
	 */
	private boolean readPlacesCategoryOfflineState(int categoryId,
			PlacesMapCommunicationInterface lPlacesMapComm) {
		String filename = SDCardUtil.getContentDir(App.getContext())
				+ "/placescategory" + categoryId + ".json";
		File file = new File(filename);
		FileInputStream fis = null;
		if (file.exists()) {
			try {
				fis = new FileInputStream(file);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try {

					// Copies the file in 1024-byte chunks until read returns -1.
					byte[] buf = new byte[1024];
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						/*
						 * Writes len bytes from the specified byte array
						 * starting at offset off to this byte array output
						 * stream.
						 */
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {
				}
				// An IOException during the copy is swallowed, so whatever bytes were read before
				// it are still passed to the parser.
				byte[] bytes = bos.toByteArray();
				JSonParser parser = new JSonParser();
				ArrayList<Place> resultList = parser.getPlacesCategoryPlaces(
						bytes, categoryId);
				lastCategoryPlaces = resultList;
				// A null parse result becomes an empty list, so setPlacesCategoryFragment shows
				// the no-data fragment.
				if (lastCategoryPlaces == null) {
					lastCategoryPlaces = new ArrayList<Place>();
				}

				loading = false;
				setPlacesCategoryFragment(lPlacesMapComm);
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Rebuilds the content from lastCategoryPlaces; it can run more than once, for example after a
	 * successful reload.
	 */
	private void setPlacesCategoryFragment(
			PlacesMapCommunicationInterface lPlacesMapComm) {
		if (lastCategoryPlaces.size() > 0) {
			final ActionBar ab = getSupportActionBar();

			// Clearing old tabs first keeps a second call from adding duplicate Map and List tabs.
			ab.removeAllTabs();

			TabListener listener = new TabListener() {

				@Override
				public void onTabUnselected(Tab tab, FragmentTransaction ft) {

				}

				@Override
				public void onTabSelected(Tab tab, FragmentTransaction ft) {
					// The tab is identified by its text. Each selection builds a fresh fragment
					// over the shared list and swaps it into the container through the transaction
					// the action bar supplies.
					if (tab.getText().equals(
							getResources().getString(R.string.map))) {
						PlacesCategoryMapFragment mapFragment = new PlacesCategoryMapFragment();
						mapFragment.setData(lastCategoryPlaces);
						mapFragment.setCommInterface(lPlacesMapComm);
						ft.replace(R.id.fragment_container, mapFragment);
					} else {
						PlacesCategoryListFragment listFragment = new PlacesCategoryListFragment();
						listFragment.setData(lastCategoryPlaces);
						listFragment.setCommInterface(lPlacesMapComm);
						ft.replace(R.id.fragment_container, listFragment);
					}
				}

				@Override
				public void onTabReselected(Tab tab, FragmentTransaction ft) {

				}
			};

			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			Tab mapTab = ab.newTab();
			mapTab.setText(R.string.map);
			mapTab.setTabListener(listener);

			Tab listTab = ab.newTab();
			listTab.setText(R.string.list);
			listTab.setTabListener(listener);

			// The first tab added in tab mode becomes selected, so the map fragment is shown
			// first.
			ab.addTab(mapTab);

			ab.addTab(listTab);
		} else {
			// With no places the tabs are not created; a text-only fragment fills the container
			// instead.
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			NoDataFragment noDataFrag = new NoDataFragment();
			noDataFrag.setText(getString(R.string.no_places));
			ft.replace(R.id.fragment_container, noDataFrag);
			ft.commit();
		}
	}

	// notification BEGIN
	@Override
	protected void onDestroy() {
		// unregisterReceiver throws if the receiver is not registered, for example when onCreate
		// failed before registering it, so the error is ignored.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {

		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread and reads a type extra: 1 announces a private message, 3 announces
	 * news, and any other value is ignored. Both handled types fill and animate the same banner,
	 * wire its click, and schedule it to hide.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			int type = intent.getExtras().getInt("type");
			if (type == 1) {

				String newMessage = intent.getExtras().getString("message");
				final int id = intent.getExtras().getInt("id");
				final String name = intent.getExtras().getString("name");
				final int imageTime = intent.getExtras().getInt(
						"image_timestamp");
				String body = intent.getExtras().getString("body");
				// The banner views come from the places_category layout; a new click listener
				// replaces any listener set by an earlier broadcast.
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// On extra-large screens the tap goes to MainActivity, clearing activities
						// above it and passing the sender id. On other screens it opens the
						// private conversation and hides the banner first.
						if (Util.isIfXlarge()) {
							Intent intent = new Intent(context,
									MainActivity.class);
							intent.putExtra("id_notification", id);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							Intent notificationIntent = new Intent(context,
									PrivateConversationActivity.class);
							notificationIntent.putExtra("id", id);
							notificationIntent.putExtra("name", name);
							notificationIntent.putExtra("image_timestamp",
									imageTime);
							notificationBtn.setVisibility(View.GONE);
							startActivity(notificationIntent);
						}
					}
				});

				notifTitle.setText(newMessage);
				notifBody.setText(body);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));
				// A new handler per broadcast hides this banner 5000 ms later unless it was
				// already hidden by a tap.
				NotificationHandler notificationHandler = new PlacesCategoryActivity.NotificationHandler(
						notificationBtn);
				notificationHandler.sendMessageDelayed(new Message(), 5000);
			} else if (type == 3) {
				// News broadcasts use a fixed header and show the message text as the body; a tap
				// opens NewsActivity.
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context,
								NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);

					}
				});
				notifTitle.setText(context.getResources().getString(
						R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));
				NotificationHandler notificationHandler = new PlacesCategoryActivity.NotificationHandler(
						notificationBtn);
				notificationHandler.sendMessageDelayed(new Message(), 5000);
			}

		}
	};

	/**
	 * Created on the main thread by the receiver, so handleMessage runs there and may change the
	 * view's visibility; any message simply hides the view.
	 */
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

	// notification END

	private class GetPlacesCategoryWebServiceCallback implements
			IWebserviceCallback {

		String url;
		ByteArrayInputStream stream = null;
		PlacesMapCommunicationInterface lPlacesMapComm;
		int categoryId;
		private ProgressDialog progressDialog;

		/**
		 * Keeps the URL, category and map interface so a retry can rebuild an identical request.
		 */
		public GetPlacesCategoryWebServiceCallback(String url, int categoryId,
				PlacesMapCommunicationInterface lPlacesMapComm) {
			super();
			this.url = url;
			this.categoryId = categoryId;
			this.lPlacesMapComm = lPlacesMapComm;
			// The dialog is created here but shown only by the reload path; the callbacks dismiss
			// it whenever it is showing.
			progressDialog = new ProgressDialog(PlacesCategoryActivity.this);
			progressDialog.setMessage(getString(R.string.getting_data_));
		}

		@Override
		public void onResponseReceived(byte[] response) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			JSonParser parser = new JSonParser();
			// Only a response the parser accepts is turned into places; otherwise the parser
			// extracts an error whose message is shown in a short toast, and the current content
			// stays as it is.
			if (parser.isValid(response)) {
				ArrayList<Place> resultList = parser.getPlacesCategoryPlaces(
						response, categoryId);
				lastCategoryPlaces = resultList;
				if (lastCategoryPlaces == null) {
					lastCategoryPlaces = new ArrayList<Place>();
				}

				loading = false;
				setPlacesCategoryFragment(lPlacesMapComm);
			} else {
				// Retrieving the whole error object
				ConnectionError error = parser.getError(response);
				Toast.makeText(PlacesCategoryActivity.this, error.getMessage(),
						Toast.LENGTH_SHORT).show();

			}

		}

		/**
		 * A failure matters only when nothing has been loaded yet; if places are already shown,
		 * the error is ignored.
		 */
		@Override
		public void onError(Exception exception) {
			LogUtil.logD("WebServiceCallback on error");

			if (exception instanceof Exception) {
				if (lastCategoryPlaces.size() == 0) {
					loading = false;
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
						System.err.println("progress dismiss");
					}
					// The offline cache is tried before the user sees an error; the dialog with
					// Reload and Cancel appears only when no cached file could be used.
					if (!readPlacesCategoryOfflineState(categoryId,
							lPlacesMapComm)) {
						final WarningDialog dialog = new WarningDialog(
								PlacesCategoryActivity.this, "Error", true, true);
						dialog.show();
						dialog.setTitle(getString(R.string.error));
						dialog.setInfoText(getString(R.string.internet_connection_error));
						dialog.setOkButtonText(getString(R.string.reload));
						dialog.setCancelButtonText(getString(R.string.cancel));
						dialog.setOkButtonOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// The first tap sets loading and starts one new request with a
								// fresh callback. Further taps do nothing until a success or the
								// offline path sets loading back to false.
								if (loading == false) {
									loading = true;
									// show the dialog of the callback that will dismiss it
									GetPlacesCategoryWebServiceCallback retryCallback = new GetPlacesCategoryWebServiceCallback(
											url,
											categoryId,
											lPlacesMapComm);
									// The retry callback's own dialog is shown here so that its
									// onResponseReceived or onError, and not this one, dismisses
									// it.
									retryCallback.progressDialog.show();
									WebServiceClient
											.doGet(url,
													retryCallback);
									dialog.dismiss();
								}

							}
						});

					}
				}
			}
		}

	}

}
