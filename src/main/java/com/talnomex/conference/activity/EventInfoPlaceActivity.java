/*
 * Shows one venue taken from the cached event info. onCreate finds the Place whose id matches the
 * intent extra, and initGui then fills the title, address, description and contact rows, hiding
 * any that are empty. It also centres a fixed, non-interactive map on the venue's coordinates. The
 * buttons hand off to a browser, a mail app, the dialer or a maps directions URL. A broadcast
 * receiver registered in onCreate and unregistered in onDestroy slides in a banner for private
 * messages or news, and a NotificationHandler hides that banner five seconds later.
 */
package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talnomex.conference.App;
import com.talnomex.conference.model.Place;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

public class EventInfoPlaceActivity extends SherlockActivity {
	public static final String PLACE_ID = "place_id";
	TextView title;
	TextView address;
	TextView emailText;
	TextView phoneText;
	TextView wwwText;
	Button email;
	Button phone;
	Button www;
	Button openInMaps;
	Place place;
	GoogleMap map;
	private TextView desc;

	int placeId;
	MapView mapView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only screens for which Util.isIfXlarge is true may rotate; all others are locked to
		// portrait before any layout is inflated.
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// The theme is chosen and applied before super.onCreate and setContentView, so every
		// inflated view and the action bar pick it up.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.directions_info);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.info_place_title);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		// only senders holding the app's signature permission (the app itself) reach the banner
		registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
				com.talnomex.webrtc2014.Manifest.permission.C2D_MESSAGE, null);
		
		// A missing extra yields 0, which matches only a place whose id is 0.
		placeId = getIntent().getIntExtra(PLACE_ID, 0);
		// After the system ended the app, the event info comes back from its cached file.
		if (App.getEventInfo() == null)
			new JSonParser().getEventInfoFromFile();

		// A linear scan with no break, so if two places share an id the last one wins. If none
		// matches, place stays null, and initSessionGui reads it without a check, so callers must
		// pass an id present in the list.
		for (Place p : App.getEventInfo().getPlaces()) {
			if (p.getId() == placeId) {
				place = p;
			}
		}

		// This must run after the lookup above, because initSessionGui dereferences place.
		initGui(savedInstanceState);

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Event info place view");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Opens the analytics session for this screen; onStop closes it, so the two must stay
		// paired.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private void initGui(Bundle savedInstanceState) {

		title = (TextView) findViewById(R.id.directions_info_title);
		address = (TextView) findViewById(R.id.directions_info_address);
		email = (Button) findViewById(R.id.directions_info_email);
		phone = (Button) findViewById(R.id.directions_info_phone);
		www = (Button) findViewById(R.id.directions_info_www);
		emailText = (TextView) findViewById(R.id.directions_info_email_header);
		phoneText = (TextView) findViewById(R.id.directions_info_phone_header);
		wwwText = (TextView) findViewById(R.id.directions_info_www_header);
		openInMaps = (Button) findViewById(R.id.directions_info_open_in_maps);
		mapView = (MapView) findViewById(R.id.mapview);
		// MapView needs the activity lifecycle forwarded by hand: onCreate with the saved state,
		// then onResume so it draws. onDestroy below ends it.
		mapView.onCreate(savedInstanceState);
		mapView.onResume();
		// The maps factories used later (BitmapDescriptorFactory, CameraUpdateFactory) need this
		// initialisation before their first use.
		MapsInitializer.initialize(this);
		map = mapView.getMap();
		// Gestures and zoom controls are off, so the map is a static preview. The "open in maps"
		// button is the only way to interact with the location.
		map.getUiSettings().setAllGesturesEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(false);
		desc = (TextView) findViewById(R.id.directions_info_description);
		initSessionGui();
	}

	private void initSessionGui() {
		title.setText(place.getName());
		address.setText(place.getAddress());
		www.setText(place.getUrl());

		boolean isEmail = false;
		boolean isPhone = false;
		boolean isWww = false;
		// Each contact string must be non-null. An empty string hides both the button and its
		// header label further down.
		if (place.getEmail().length() > 0) {
			isEmail = true;
		}
		if (place.getPhone().length() > 0) {
			isPhone = true;
		}
		if (place.getUrl().length() > 0) {
			isWww = true;
		}

		// TextUtils.isEmpty treats null and "" alike, so either one removes the description row
		// from the layout.
		if (!TextUtils.isEmpty(place.getDescription())) {
			desc.setText(place.getDescription());
			desc.setVisibility(View.VISIBLE);
		} else {
			desc.setVisibility(View.GONE);
		}

		if (isEmail) {
			email.setVisibility(View.VISIBLE);
			email.setText(place.getEmail());
		} else {
			email.setVisibility(View.GONE);
			emailText.setVisibility(View.GONE);
		}
		if (isPhone) {
			phone.setText(place.getPhone());
			phone.setVisibility(View.VISIBLE);
		} else {
			phone.setVisibility(View.GONE);
			phoneText.setVisibility(View.GONE);
		}
		if (isWww) {
			www.setText(place.getUrl());
			www.setVisibility(View.VISIBLE);
		} else {
			www.setVisibility(View.GONE);
			wwwText.setVisibility(View.GONE);
		}

		www.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String url = place.getUrl();
					if (!url.startsWith("http://") && !url.startsWith("https://")) {
						url = "http://" + url;
					}
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
				} catch (Exception e) {
					Log.e("com.talnomex.conference", "Error", e);
				}
			}
		});

		email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					// EXTRA_EMAIL expects an array of recipients, so the single address is wrapped
					// in a one-element array.
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { place.getEmail() });
					emailIntent.setType("plain/text");
					startActivity(emailIntent);
				} catch (Exception e) {
					Log.e("com.talnomex.conference", "Error", e);
				}
			}
		});

		phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// keep only the digits of the phone number
					String number = "";
					// Every non-digit is dropped. For example, "+48 (12) 345" becomes "4812345",
					// so a leading plus is lost as well.
					for (int i = 0; i < place.getPhone().length(); i++) {
						if (Character.isDigit(place.getPhone().charAt(i))) {
							number = number + place.getPhone().charAt(i);
						}
					}
					System.err.println(number);
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + number.trim()));
					startActivity(intent);
				} catch (Exception e) {
					Log.e("com.talnomex.conference", "Error", e);
				}
			}
		});

		// Place keeps its coordinates as strings, and they must parse as decimal numbers before
		// the marker and camera can use them.
		final double lat = Double.parseDouble(place.getLat());
		final double lng = Double.parseDouble(place.getLon());

		map.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
		// Zoom level 17 gives a street-level view. lat and lng are final so the click listener
		// below can capture them.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 17));
		openInMaps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// daddr sets only the destination, which leaves the starting point to whichever
				// app opens the URL.
				Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + lat + "," + lng));
				startActivity(navigation);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both the platform home id and the library's home id close the screen. The method returns
		// false even when one of them was handled.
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
		// Balances mapView.onCreate from initGui.
		mapView.onDestroy();
		try {
			// unregisterReceiver throws if the receiver is not registered; any such exception is
			// swallowed so super.onDestroy still runs.
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
	

	/**
	 * Runs on the main thread for every matching broadcast and reuses the single banner layout
	 * from this screen. Other type values are ignored.
	 */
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
							intent.putExtra("id_notification", personId);
							// CLEAR_TOP finishes any activities above an existing MainActivity in
							// the task and brings that instance forward instead of stacking a new
							// one.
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
				// The handler is created on the main thread, because receivers run there. The
				// message content is ignored; only the 5000 ms delay matters before the banner is
				// set to GONE.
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
				// News banners use a fixed header string as the title, with the broadcast's
				// message as the body.
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			}
		}
	};
	/**
	 * Hides the view it was given whenever any message arrives.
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
}
