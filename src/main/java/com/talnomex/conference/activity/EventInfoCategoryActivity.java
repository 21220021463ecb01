package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.model.EventInfo;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

/**
 * The event info of one category (extra categoryId), the phone counterpart of
 * EventInfoCategoryFragment.
 */
public class EventInfoCategoryActivity extends SherlockActivity {

	int categoryId;
	EventInfo eventInfo;
	private Button about, directions, contacts, floorplan, sponsors;
	private ProgressDialog progressDialog;
	private boolean loading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		if (Util.isIfXlarge())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.event_info_category);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.event_info);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

		categoryId = getIntent().getExtras().getInt("categoryId");
		initGui();

		registerReceiver(mHandleMessageReceiver, new IntentFilter(
				"com.talnomex.conference.DISPLAY_MESSAGE"));

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Event info category view");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Directions leads to map screens, so it is hidden without Google Play services.
		int isAvailable = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (isAvailable != ConnectionResult.SUCCESS) {
			GooglePlayServicesUtil.getErrorDialog(isAvailable, this, 0).show();
			directions.setVisibility(View.GONE);
		} else {
			directions.setVisibility(View.VISIBLE);
		}
	}

	private void initGui() {
		ImageButton avatar = (ImageButton) findViewById(R.id.event_info_sponsor_avatar);
		avatar.setImageBitmap(ImageUtil.getRoundedBitmap(
				BitmapFactory.decodeResource(getResources(), R.drawable.info_logo), 5));

		about = (Button) findViewById(R.id.event_info_about_btn);
		about.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(EventInfoCategoryActivity.this,
						EventInfoAboutActivity.class));
			}
		});

		// One place opens that place directly; otherwise the map and list of all places.
		directions = (Button) findViewById(R.id.event_info_directions_btn);
		directions.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (eventInfo.getPlaces().size() == 1) {
					Intent intent = new Intent(EventInfoCategoryActivity.this,
							EventInfoPlaceActivity.class);
					intent.putExtra(EventInfoPlaceActivity.PLACE_ID,
							eventInfo.getPlaces().get(0).getId());
					startActivity(intent);
				} else {
					startActivity(new Intent(EventInfoCategoryActivity.this,
							EventInfoMapActivity.class));
				}
			}
		});

		contacts = (Button) findViewById(R.id.event_info_contact_btn);
		contacts.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(EventInfoCategoryActivity.this,
						EventInfoContactsActivity.class));
			}
		});

		floorplan = (Button) findViewById(R.id.event_info_floorplan_btn);
		floorplan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(EventInfoCategoryActivity.this,
						ImagePinchActivity.class));
			}
		});

		// groupId -1: every sponsor group of this category, exhibitors included, so the
		// exhibitors button of the shared layout is not used.
		findViewById(R.id.event_info_exhibitors_btn).setVisibility(View.GONE);
		sponsors = (Button) findViewById(R.id.event_info_sponsors_btn);
		sponsors.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EventInfoCategoryActivity.this,
						EventInfoSponsorsActivity.class);
				intent.putExtra("groupId", -1);
				startActivity(intent);
			}
		});

		// Clickable once the category's event info has loaded.
		about.setClickable(false);
		directions.setClickable(false);
		contacts.setClickable(false);
		sponsors.setClickable(false);
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.getting_data_));

		loadData();
	}

	private void loadData() {
		String url = NetworkUtils.EVENT_CATEGORY_SERVICE + categoryId;
		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}

	private class WebServiceCallback implements
			WebServiceClient.IWebserviceCallback {

		String url;

		public WebServiceCallback(String url) {
			super();
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			loading = false;
			JSonParser parser = new JSonParser();
			// Also publishes it through App.setEventInfo for the screens opened from here.
			eventInfo = parser.getEventInfo(response, categoryId + "");
			if (eventInfo != null) {
				about.setClickable(true);
				directions.setClickable(true);
				contacts.setClickable(true);
				sponsors.setClickable(true);
				progressDialog.dismiss();
			}
		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			progressDialog.dismiss();
			final WarningDialog dialog = new WarningDialog(
					EventInfoCategoryActivity.this, getString(R.string.error),
					true, true);
			dialog.show();
			dialog.setTitle(getString(R.string.error));
			dialog.setInfoText(getString(R.string.internet_connection_error));
			dialog.setOkButtonText(getString(R.string.reload));
			dialog.setCancelButtonText(getString(R.string.cancel));
			dialog.setOkButtonOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!loading) {
						loading = true;
						progressDialog.show();
						WebServiceClient.doGet(url, new WebServiceCallback(url));
						dialog.dismiss();
					}
				}
			});
		}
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
