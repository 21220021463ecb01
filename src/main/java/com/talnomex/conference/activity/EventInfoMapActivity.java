package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.talnomex.conference.App;
import com.talnomex.conference.fragment.EventPlacesListFragment;
import com.talnomex.conference.fragment.EventPlacesMapFragment;
import com.talnomex.conference.fragment.EventPlacesMapFragment.PlacesMapCommunicationInterface;
import com.talnomex.conference.fragment.NoDataFragment;
import com.talnomex.conference.model.Place;
import com.talnomex.webrtc2014.R;

public class EventInfoMapActivity extends SherlockFragmentActivity {

	private PlacesMapCommunicationInterface lPlacesMapComm = new PlacesMapCommunicationInterface() {

		@Override
		public void onPlaceChosen(Place place) {
			Intent intent = new Intent(EventInfoMapActivity.this,
					EventInfoPlaceActivity.class);
			intent.putExtra(EventInfoPlaceActivity.PLACE_ID, place.getId());
			startActivity(intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		if (Util.isIfXlarge())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.places_category);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.directions);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

		initMapListTabs();

		registerReceiver(mHandleMessageReceiver, new IntentFilter(
				"com.talnomex.conference.DISPLAY_MESSAGE"));

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Event info map view");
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

	private void initMapListTabs() {
		if (App.getEventInfo().getPlaces() != null
				&& !App.getEventInfo().getPlaces().isEmpty()) {
			final ActionBar ab = getSupportActionBar();

			ab.removeAllTabs();

			TabListener listener = new TabListener() {

				@Override
				public void onTabUnselected(Tab tab, FragmentTransaction ft) {

				}

				@Override
				public void onTabSelected(Tab tab, FragmentTransaction ft) {
					if (tab.getText().equals(
							getResources().getString(R.string.map))) {
						EventPlacesMapFragment mapFragment = new EventPlacesMapFragment();
						mapFragment.setCommInterface(lPlacesMapComm);
						ft.replace(R.id.fragment_container, mapFragment);
					} else {
						EventPlacesListFragment listFragment = new EventPlacesListFragment();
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

			ab.addTab(mapTab);

			ab.addTab(listTab);
		} else {
			NoDataFragment noDataFrag = new NoDataFragment();
			noDataFrag.setText(getString(R.string.no_places));
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, noDataFrag).commit();
		}
	}

	// notification BEGIN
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
			int type = intent.getExtras().getInt("type");
			if (type == 1) {

				String newMessage = intent.getExtras().getString("message");
				final int id = intent.getExtras().getInt("id");
				final String name = intent.getExtras().getString("name");
				final int imageTime = intent.getExtras().getInt(
						"image_timestamp");
				String body = intent.getExtras().getString("body");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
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
				NotificationHandler notificationHandler = new NotificationHandler(
						notificationBtn);
				notificationHandler.sendMessageDelayed(new Message(), 5000);
			} else if (type == 3) {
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
				NotificationHandler notificationHandler = new NotificationHandler(
						notificationBtn);
				notificationHandler.sendMessageDelayed(new Message(), 5000);
			}

		}
	};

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

}
