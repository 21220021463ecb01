/*
 * Loads the event info of the category given by the categoryId extra and, once it arrives, enables
 * the buttons that open the about, directions, contacts and sponsors screens; the floor plan
 * button works at once. initGui wires the buttons, disables the ones that need the data, shows the
 * progress dialog and starts the load. The callback enables the buttons only when parsing returns
 * event info. The loading flag keeps a reload tap from starting a second request while one is
 * pending, and onResume checks Google Play services again each time the screen comes back.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.model.EventInfo;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

/**
 * The event info of one category (extra categoryId), the phone counterpart of
 * EventInfoCategoryFragment.
 */
public class EventInfoCategoryActivity extends BannerActivity {

	/**
	 * Appended to the category service url to make the request address.
	 */
	int categoryId;
	/**
	 * Null until a reply parses; the directions button reads its places.
	 */
	EventInfo eventInfo;
	private Button about, directions, contacts, floorplan, sponsors;
	private ProgressDialog progressDialog;
	/**
	 * True while a request is pending; the reload button checks it.
	 */
	private boolean loading = false;

	public EventInfoCategoryActivity() {
		super(R.layout.event_info_category, "Event info category view");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.event_info);

		categoryId = getIntent().getExtras().getInt("categoryId");
		initGui();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Directions leads to map screens, so it is hidden without Google Play services.
		int isAvailable = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (isAvailable != ConnectionResult.SUCCESS) {
			// Request code 0 is passed to the error dialog; nothing here handles its result.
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
				// Exactly one place opens that place directly.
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
		// E.g. a categoryId of 3 appends "3" to the service address.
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
			// When parsing returns null, the buttons stay unclickable.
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
					// Taps made while a request is pending are ignored, and the dialog stays open.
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
}
