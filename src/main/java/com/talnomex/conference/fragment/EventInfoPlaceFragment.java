/*
 * Shows one conference venue: its name, address, optional description, email, phone and website,
 * and a fixed map with a red marker at its coordinates. The place is looked up by id in the app's
 * event info, either in the id constructor or, after re-creation, in onCreate from the "place_id"
 * argument. onCreateView then sets up the map and calls initGui, which binds the views and fills
 * them through initSessionGui, so place must be found before the view is created. The buttons hand
 * off to the browser, mail, dialer and maps through intents. A broadcast receiver shows a banner
 * for private messages and news, and NotificationHandler hides it after five seconds.
 */
package com.talnomex.conference.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.ActionBarUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.Place;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

public class EventInfoPlaceFragment extends SherlockFragment {

	TextView title, address, emailText, phoneText, wwwText, desc;
	Button phone, email, www, openInMaps;
	Place place;
	MainActivity mainActivity;
	View main;
	GoogleMap map;
	MapView mapView;
	/**
	 * Id of the place to show; it is also stored in the arguments under "place_id" so it survives
	 * re-creation.
	 */
	int placeId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		main = inflater.inflate(R.layout.directions_info, container, false);

		mapView = (MapView) main.findViewById(R.id.mapview);
		// The MapView needs the fragment's lifecycle calls forwarded by hand. Passing the saved
		// state lets it restore itself, and resuming at once makes the map live for as long as the
		// view exists.
		mapView.onCreate(savedInstanceState);
		mapView.onResume();
		// Initializing the maps library before the map is used lets BitmapDescriptorFactory and
		// CameraUpdateFactory work in initSessionGui.
		MapsInitializer.initialize(this.getActivity());
		map = mapView.getMap();
		// With gestures and zoom controls off, the map is a static preview; the open-in-maps
		// button is the way to explore the location.
		map.getUiSettings().setAllGesturesEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(false);

		// Must run after map is assigned, since initSessionGui adds the marker and moves the
		// camera.
		initGui();

		return main;
	}

	/**
	 * For the system, which re-creates the fragment with this constructor; onCreate then finds
	 * the place by the id kept in the arguments, in the cached event info if the app was ended.
	 */
	public EventInfoPlaceFragment() {
	}

	public EventInfoPlaceFragment(int id) {
		placeId = id;
		Bundle args = new Bundle();
		args.putInt("place_id", id);
		setArguments(args);
		// The loop does not stop at a match, so if ids repeat, the last place with that id wins.
		// If none matches, place stays null and onCreate searches again.
		for (Place p : App.getEventInfo().getPlaces()) {
			if (p.getId() == placeId) {
				place = p;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		// Only true when the constructor did not find the place, as after re-creation through the
		// empty constructor.
		if (place == null) {
			placeId = getArguments().getInt("place_id");
			// When the app was ended, the event info is gone, so it is reloaded from the cached
			// file before the search.
			if (App.getEventInfo() == null)
				new JSonParser().getEventInfoFromFile();
			for (Place p : App.getEventInfo().getPlaces()) {
				if (p.getId() == placeId) {
					place = p;
				}
			}
		}
	}

	private void initGui() {
		title = (TextView) main.findViewById(R.id.directions_info_title);
		address = (TextView) main.findViewById(R.id.directions_info_address);
		email = (Button) main.findViewById(R.id.directions_info_email);
		www = (Button) main.findViewById(R.id.directions_info_www);
		emailText = (TextView) main
				.findViewById(R.id.directions_info_email_header);
		phoneText = (TextView) main
				.findViewById(R.id.directions_info_phone_header);
		wwwText = (TextView) main.findViewById(R.id.directions_info_www_header);
		phone = (Button) main.findViewById(R.id.directions_info_phone);
		openInMaps = (Button) main.findViewById(R.id.directions_info_open_in_maps);
		desc = (TextView) main.findViewById(R.id.directions_info_description);

		initSessionGui();
	}

	private void initSessionGui() {

		title.setText(place.getName());
		address.setText(place.getAddress());
		if (!TextUtils.isEmpty(place.getDescription())) {
			desc.setText(place.getDescription());
			desc.setVisibility(View.VISIBLE);
		} else {
			desc.setVisibility(View.GONE);
		}

		// A field counts as present only when its string is non-empty. For a missing field, both
		// the button and its header are hidden.
		boolean isEmail = false, isPhone = false, isWww = false;

		if (place.getEmail().length() > 0)
			isEmail = true;
		if (place.getPhone().length() > 0)
			isPhone = true;
		if (place.getUrl().length() > 0)
			isWww = true;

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

		www.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					String url = place.getUrl();
					if (!url.startsWith("http://") && !url.startsWith("https://"))
						url = "http://" + url;

					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(browserIntent);
				} catch (Exception e) {
					Log.e("com.talnomex.conference", "Error", e);
				}
			}
		});

		email.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// ACTION_SEND with the address in EXTRA_EMAIL, as a one-element array, and a
					// text/plain type lets the user pick a mail app with the recipient filled in.
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
							new String[] { place.getEmail() });
					emailIntent.setType("text/plain");
					startActivity(emailIntent);
				} catch (Exception e) {
					Log.e("com.talnomex.conference", "Error", e);
				}
			}
		});

		phone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// keep only the digits of the displayed number
					String number = "";
					// For example, "+49 (30) 123-45" becomes "493012345", which reaches the dialer
					// as tel:493012345.
					for (int i = 0; i < place.getPhone().length(); i++) {
						if (Character.isDigit(place.getPhone().charAt(i)))
							number += place.getPhone().charAt(i);
					}

					System.err.println(number);

					// ACTION_DIAL only opens the dialer with the number filled in; the user still
					// places the call.
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + number.trim()));
					startActivity(intent);
				} catch (Exception e) {
					Log.e("com.talnomex.conference", "Error", e);
				}
			}
		});
		
		// Coordinates are stored as strings. They must parse as decimal numbers, or parseDouble
		// throws and the view is not built.
		final double lat = Double.parseDouble(place.getLat());
		final double lng = Double.parseDouble(place.getLon());
		
		map.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).icon(
				BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
		
		// Zoom level 17 centers the camera closely on the marker.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng),
				17));
		
		openInMaps.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The daddr parameter sets the destination, so the handling app opens directions
				// to the place's coordinates.
				Intent navigation = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://maps.google.com/maps?daddr="
								+ lat + "," + lng ));
				startActivity(navigation);				
			}
		});
	}

	@Override
	public void onDestroyView() {
		// The map view was created and resumed with the view, so it is paused and destroyed with it.
		mapView.onPause();
		mapView.onDestroy();
		super.onDestroyView();
	}

	/**
	 * Both branches reuse the same banner inside main, so the fragment's view must exist when a
	 * broadcast arrives. Types other than 1 and 3 do nothing.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {

			int type = intent.getExtras().getInt("type");
			// 1: private message, 3: news
			if (type == 1) {
				// For a private message, the "message" extra is the banner title and "body" is its
				// text. The id, name and image_timestamp are kept for the conversation screen
				// opened on tap.
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt(
						"image_timestamp");
				String msgBody = intent.getExtras().getString("body");
				final LinearLayout notificationBtn = (LinearLayout) main
						.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) main
						.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) main
						.findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {

						Intent notificationIntent = new Intent(context,
								PrivateConversationActivity.class);
						notificationIntent.putExtra("id", personId);
						notificationIntent.putExtra("name", personName);
						notificationIntent.putExtra("image_timestamp",
								imageTimestamp);
						// Tapping hides the banner at once instead of waiting for the timer.
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);

					}
				});

				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);

				Animation anim = AnimationUtils.loadAnimation(context,
						R.anim.notification);
				notificationBtn.startAnimation(anim);

				// A fresh handler on the receiving thread hides the banner 5000 ms after it
				// appears; the message itself carries nothing.
				NotificationHandler handler = new NotificationHandler(
						notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			} else if (type == 3) {

				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) main
						.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) main
						.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) main
						.findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {

						Intent notificationIntent = new Intent(context,
								NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);

					}
				});

				// For news, the title is a fixed header string and the "message" extra becomes the
				// body; tapping opens the news screen.
				notifTitle.setText(context.getResources().getString(
						R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);

				Animation anim = AnimationUtils.loadAnimation(context,
						R.anim.notification);
				notificationBtn.startAnimation(anim);

				NotificationHandler handler = new NotificationHandler(
						notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			}

		}
	};

	/**
	 * Sets the given view to GONE when any message arrives, whatever its content.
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
