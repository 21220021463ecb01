/*
 * Startup screen that loads the conference configuration and then leaves for the event list or
 * SplashActivity. It requests the config from the server. When no user id is stored it then
 * requests the schedule; otherwise it requests the profile first and then the schedule. Each
 * callback passes the Config on to the next request. A failed step falls back to a cached config
 * or a local session.json, and if neither exists it shows a reload/exit dialog that repeats that
 * step. The schedule step ends in saveConfig, which stores the chosen event's settings in
 * preferences. The flags time and service decide whether saveConfig or SplashHandler performs the
 * navigation.
 */
package com.talnomex.conference.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.Customization;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.talnomex.conference.App;
import com.talnomex.conference.DisplayMetricsInfoProvider;
import com.talnomex.conference.adapter.ConferenceListAdapter;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.conference.model.Config;
import com.talnomex.conference.model.ConfigEvent;
import com.talnomex.conference.model.Err;
import com.talnomex.conference.model.MenuElement;
import com.talnomex.conference.model.Page;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class StartActivity extends SherlockActivity {

	ListView list;

	ConferenceListAdapter adapter;

	/**
	 * Config last passed to saveConfig; SplashHandler reads it, so it stays null until the request
	 * chain reaches saveConfig.
	 */
	Config config;

	LinearLayout listLayout;

	LinearLayout loginLayout;

	/**
	 * Set by onResume or SplashHandler; saveConfig shows the list or opens SplashActivity only
	 * when this is already true.
	 */
	boolean time = false;

	/**
	 * Set at the end of every saveConfig call, whatever the event count; SplashHandler navigates
	 * only when it is true.
	 */
	boolean service = false;

	boolean logged = false;

	/**
	 * Chooses in onResume between posting a delayed SplashHandler message and setting time at
	 * once.
	 */
	boolean firstLoad = false;

	/**
	 * Request code handed to the Google Play services error dialog.
	 */
	private static final int PLAY_SERVICES_REQUEST = 1234;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// if is xlarge screen layout (ex. tablets)
		if (Util.isIfXlarge()) {
			// Orientation is set before the layout exists, so it uses the xlarge flag stored by an
			// earlier onCreate; it is corrected after setContentView.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onCreate(savedInstanceState);

		// actionbar customization
		requestWindowFeature((long) Window.FEATURE_NO_TITLE);
		// Window features must be requested before the content view is set, which is why
		// requestWindowFeature comes first.
		setContentView(R.layout.start);

		// The xlarge case is decided again from the inflated layout: if it contains xlarge_test,
		// the flag is stored as true and rotation is left free; otherwise the screen is locked to
		// portrait.
		View xlarge_test = findViewById(R.id.xlarge_test);
		if (xlarge_test != null) {
			Util.setIfXlarge(true);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			Util.setIfXlarge(false);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		PreferencesUtil.getInt("USER_ID");

		list = (ListView) findViewById(R.id.start_list);
		listLayout = (LinearLayout) findViewById(R.id.start_list_layout);

		// The adapter starts empty and is filled only when a config with several events reaches
		// saveConfig or SplashHandler.
		adapter = new ConferenceListAdapter(this);
		list.setAdapter(adapter);

		// fetch the configuration for all client events or for a single event
		if (!Customization.oneEvent) {
			// Without oneEvent, the config covers every event of the client; with it, one event is
			// chosen by its token. Either response enters WebServiceCallback, the first link of
			// the chain.
			String url = "https://conference.example/api/v2/config?client_id="
					+ Customization.CLIENT_ID;

			WebServiceClient.doGet(url,
					new WebServiceCallback(url));
		} else {
			String url = "https://conference.example/api/v2/config?token="
					+ Customization.getEventToken();
			WebServiceClient.doGet(url,
					new WebServiceCallback(url));
		}

		// The Play services check runs while the config request is in flight; a failure only shows
		// the platform's error dialog and does not stop loading.
		int status = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);

		// check is Google Play Services installed
		if (status != ConnectionResult.SUCCESS) {
			GooglePlayServicesUtil.getErrorDialog(status, this,
					PLAY_SERVICES_REQUEST).show();
		}
		// Screen size in pixels is stored in the DisplayMetricsInfoProvider singleton.
		DisplayMetrics disp = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(disp);
		int height = disp.heightPixels;
		int width = disp.widthPixels;

		DisplayMetricsInfoProvider dmip = DisplayMetricsInfoProvider
				.getInstance();
		dmip.setScreenHeight(height);
		dmip.setScreenWidth(width);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both the library's home id and android.R.id.home close the screen; the method returns
		// false for every item, including these.
		switch (item.getItemId()) {
		case com.slidingmenu.lib.R.id.abs__home:
			finish();
			break;
		case android.R.id.home:
			finish();
			break;

		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// finish() is called before the default back handling, so the activity is closed either
		// way.
		finish();
		super.onBackPressed();
	}

	@SuppressWarnings("deprecation")
	private void saveConfig(Config configResp) {

		config = configResp;
		if (config.getEventsCount() > 0) {
			// Several events with oneEvent off: the list appears now only if time is set;
			// otherwise SplashHandler shows it later.
			if (!Customization.oneEvent && config.getEventsCount() > 1) {
				if (time) {
					adapter.setListAdapter(config.getEventsList());
					listLayout.setVisibility(View.VISIBLE);
				}
			} else {

				// oneEvent on, or exactly one event: only the first event is used.
				ConfigEvent event = config.getEventsList().get(0);

				PreferencesUtil.putString("TWEET_TAG", event.getTwitterTag());
				PreferencesUtil.putString("FACEBOOK_URL",
						event.getFacebookUrl());
				PreferencesUtil.putString("STARPIN_URL", event.getStarpinUrl());
				PreferencesUtil
						.putString("TWITTER_URL", event.getTwitterUrl());
				PreferencesUtil.putInt("EVENT_TYPE", event.getEventType());

				// Lists are stored as a count plus indexed keys; for example, two menu elements
				// give MENU_ELEMENT_COUNT 2, MENU_ELEMENT_ID_0 and _1, and MENU_ELEMENT_NAME_0 and
				// _1.
				PreferencesUtil.putInt("MENU_ELEMENT_COUNT", event
						.getMenuElements().size());
				for (int i = 0; i < event.getMenuElements().size(); i++) {
					MenuElement element = event.getMenuElements().get(i);
					PreferencesUtil.putInt("MENU_ELEMENT_ID_" + i,
							element.getId());
					PreferencesUtil.putString("MENU_ELEMENT_NAME_" + i,
							element.getName());
				}

				PreferencesUtil.putInt("PLACE_GROUP_COUNT", event
						.getPlacesGroups().size());
				for (int i = 0; i < event.getPlacesGroups().size(); i++) {
					MenuElement element = event.getPlacesGroups().get(i);
					PreferencesUtil.putInt("PLACE_GROUP_ID_" + i,
							element.getId());
					PreferencesUtil.putString("PLACE_GROUP_NAME_" + i,
							element.getName());
				}

				PreferencesUtil.putInt("PAGE_COUNT", event.getPages().size());
				for (int i = 0; i < event.getPages().size(); i++) {
					Page element = event.getPages().get(i);
					PreferencesUtil.putInt("PAGE_ID_" + i, element.getId());
					PreferencesUtil.putString("PAGE_NAME_" + i,
							element.getName());
				}

				// Category ids are indexed by position, but names and colors are keyed by category
				// id: a category with id 7 at position 0 gives COLOR_CAT_ID_0 = 7,
				// COLOR_CAT_NAME_7 and COLOR_CAT_COLOR_7.
				int co = 0;
				for (ColorCategory c : event.getCategories()) {
					PreferencesUtil.putInt("COLOR_CAT_ID_" + co, c.getId());
					PreferencesUtil.putString("COLOR_CAT_NAME_" + c.getId(),
							c.getName());
					PreferencesUtil.putInt("COLOR_CAT_COLOR_" + c.getId(),
							c.getColor());
					co++;
				}
				PreferencesUtil.putInt("COLOR_CAT_COUNT", co);
				PreferencesUtil.putBoolean("SEPARATE_PEOPLE", true);
				// Event type 2 turns ask-the-speaker off; every other type turns it on.
				if (event.getEventType() == 2) {
					PreferencesUtil.putBoolean("ASK_THE_SPEAKER", false);
				} else {
					PreferencesUtil.putBoolean("ASK_THE_SPEAKER", true);
				}

				PreferencesUtil.putInt("EVENT_ID", event.getId());
				PreferencesUtil.putString("EVENT_TOKEN", event.getToken());
				PreferencesUtil.putString("API_VERSION", event.getApiVersion());

				System.err.println("asd api " + event.getApiVersion());
				PreferencesUtil.putString("TITLE", event.getTitle());
				// The subtitle is the place, then ", " and the start date as day, full month name
				// and four-digit year in the default locale; without a start date it is the place
				// alone.
				SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");
				String subtitle = event.getPlace();
				if (event.getStartDate() != null) {
					subtitle = subtitle + ", "
							+ sdf.format(event.getStartDate());
				}
				PreferencesUtil.putString("SUBTITLE", subtitle);
				PreferencesUtil.putInt("COLOR", event.getColor());
				PreferencesUtil.putString("MENU_TITLE", event.getMenuTitle());
				PreferencesUtil.putInt("MENU_ICON_TIMESTAMP",
						event.getIconTimestamp());
				// Navigation happens here only if time is already set; otherwise SplashHandler
				// opens SplashActivity once it runs.
				if (time) {

					Intent i = new Intent(this, SplashActivity.class);
					i.putExtra("usepin", event.isUsePin());
					startActivity(i);
					finish();
				}

			}
		}
		// Set even when the config has no events, telling SplashHandler that the chain has
		// finished.
		service = true;
	}

	/**
	 * Offline fallback for the schedule: returns true when session.json exists in the content
	 * directory and could be opened and handed to the parser.
	 */
	private boolean readOfflineState() {
		boolean success = false;
		final String contentDir = SDCardUtil
				.getContentDir(App.getContext()) + "";

		String path = contentDir + "/session.json";
		File file = new File(path);
		if (file.exists()) {

			try {
				FileInputStream is = new FileInputStream(file);
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();

				int nRead;
				// The file is read in 1024-byte chunks; an IOException ends the loop, and the
				// bytes read so far are still parsed and reported as success.
				byte[] data = new byte[1024];
				try {
					while ((nRead = is.read(data)) != -1) {
						buffer.write(data, 0, nRead);
						System.out.println("read " + nRead + " bytes,");
					}
				} catch (IOException e) {
				}

				byte[] buf = buffer.toByteArray();
				JSonParser parser = new JSonParser();
				parser.getSessionList(buf);
				success = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return success;
	}

	/**
	 * First link of the chain: turns the config response into a Config and chooses the next
	 * request.
	 */
	private class WebServiceCallback implements
			WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] configResponse) {

			JSonParser parser = new JSonParser();
			Config configResp = parser.getConfig(configResponse);
			// A reply that is no config (an error or a server's error page) goes the way of a
			// failed request: the cached config, or the reload or exit dialog.
			if (configResp != null) {
				// A negative USER_ID means no stored user, so the profile request is skipped.
				int userId = PreferencesUtil.getInt("USER_ID");
				if (userId < 0) {
					int sessionVersion = 0;
					int peopleVersion = 0;
					// A version still at DEFAULT_INT is sent as 0; for example, stored session
					// version 5 and no people version give
					// "?list_version_session=5&list_version_people=0".
					if (PreferencesUtil.getInt("SESSION_VERSION") != PreferencesUtil.DEFAULT_INT)
						sessionVersion = PreferencesUtil
								.getInt("SESSION_VERSION");
					if (PreferencesUtil.getInt("PEOPLE_VERSION") != PreferencesUtil.DEFAULT_INT)
						peopleVersion = PreferencesUtil.getInt("PEOPLE_VERSION");

					String url = NetworkUtils.SCHEDULE_SERVICE
							+ "?list_version_session=" + sessionVersion
							+ "&list_version_people=" + peopleVersion;
					WebServiceClient.doGet(url,
							new WebServiceCallbackSchedule(url, configResp));

				} else {
					String url = NetworkUtils.PROFILE_SERVICE;
					WebServiceClient.doGet(url,
							new WebServiceCallbackProfile(url, configResp));
				}
			} else {
				onError(new Exception());
			}
		}

		@Override
		public void onError(final Exception exception) {
			if (exception instanceof Exception) {

				JSonParser parser = new JSonParser();
				// On failure, a config read from a file replaces the server's config, and the
				// chain continues exactly as on success.
				Config configResp = parser.getConfigFromFile();
				if (configResp != null) {
					int userId = PreferencesUtil.getInt("USER_ID");
					if (userId < 0) {

						int sessionVersion = 0;
						int peopleVersion = 0;
						if (PreferencesUtil.getInt("SESSION_VERSION") != PreferencesUtil.DEFAULT_INT)
							sessionVersion = PreferencesUtil
									.getInt("SESSION_VERSION");
						if (PreferencesUtil.getInt("PEOPLE_VERSION") != PreferencesUtil.DEFAULT_INT)
							peopleVersion = PreferencesUtil
									.getInt("PEOPLE_VERSION");

						String url = NetworkUtils.SCHEDULE_SERVICE
								+ "?list_version_session=" + sessionVersion
								+ "&list_version_people=" + peopleVersion;
						WebServiceClient.doGet(url,
								new WebServiceCallbackSchedule(url, configResp));

					} else {
						String url = NetworkUtils.PROFILE_SERVICE;
						WebServiceClient.doGet(url,
								new WebServiceCallbackProfile(url, configResp));
					}
				} else {
					// With no cached config either, the user chooses between reloading and
					// exiting.
					final WarningDialog dialog = new WarningDialog(
							StartActivity.this, "Error", true, true);
					dialog.show();

					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error_first));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.exit));
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Reload repeats the config request with a fresh callback, so the
							// whole chain starts again.
							WebServiceClient.doGet(url,
									new WebServiceCallback(url));
							dialog.dismiss();
						}
					});

					dialog.setCancelButtonOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							finish();
						}
					});
				}
			}
		}
	}

	/**
	 * Profile step, used only when a user id is stored; it records the user's details and then
	 * requests the schedule with the same config.
	 */
	private class WebServiceCallbackProfile implements
			WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		boolean check = true;
		String url;
		Config config;

		public WebServiceCallbackProfile(String url, Config config) {
			this.url = url;
			this.config = config;
		}

		@Override
		public void onResponseReceived(byte[] profileServiceResponse) {

			JSonParser parser = new JSonParser();
			Person person = parser.getPerson(profileServiceResponse);

			// An error reply (e.g. code 3, an unknown token) stores nothing; the schedule request
			// below gets the same error and handles it.
			if (person != null) {
			// Name is stored as first name, a space and last name.
			PreferencesUtil.putString("USER_NAME", person.getFirstName() + " "
					+ person.getLastName());
			// Company and position are converted from HTML and joined by " / ": company "Acme" and
			// position "CTO" give "Acme / CTO"; an empty position gives "Acme".
			PreferencesUtil.putString("USER_COMPANY",
					Html.fromHtml(person.getCompany())
							+ (TextUtils.isEmpty(person.getPosition()) ? ""
									: " / " + Html.fromHtml(person.getPosition())));
			PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP",
					person.getImageTimestamp());
			PreferencesUtil.putInt("USER_ID", person.getId());
			}

			// The schedule is requested whether or not a person was parsed.
			int sessionVersion = 0;
			int peopleVersion = 0;
			if (PreferencesUtil.getInt("SESSION_VERSION") != PreferencesUtil.DEFAULT_INT)
				sessionVersion = PreferencesUtil.getInt("SESSION_VERSION");
			if (PreferencesUtil.getInt("PEOPLE_VERSION") != PreferencesUtil.DEFAULT_INT)
				peopleVersion = PreferencesUtil.getInt("PEOPLE_VERSION");

			String url = NetworkUtils.SCHEDULE_SERVICE
					+ "?list_version_session=" + sessionVersion
					+ "&list_version_people=" + peopleVersion;
			WebServiceClient.doGet(url,
					new WebServiceCallbackSchedule(url, config));

		}

		@Override
		public void onError(Exception exception) {
			// On failure, a stored user name decides the path: with one, the cached profile is
			// kept and loading continues.
			String tempName = PreferencesUtil.getString("USER_NAME");
			String tempComp = PreferencesUtil.getString("USER_COMPANY");
			int tempImgTs = PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP");
			int tempUserId = PreferencesUtil.getInt("USER_ID");
			// No stored name: the dialog's Reload repeats only the profile request, not the config
			// request.
			if (TextUtils.isEmpty(tempName)) {
				if (exception instanceof Exception) {
					final WarningDialog dialog = new WarningDialog(
							StartActivity.this, "Error", true, true);
					dialog.show();

					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error_first));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.exit));
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							WebServiceClient.doGet(url,
									new WebServiceCallbackProfile(url, config));
							dialog.dismiss();
						}
					});

					dialog.setCancelButtonOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							finish();
						}
					});
				}
			} else {
				// The stored values are written back unchanged before the schedule request.
				PreferencesUtil.putString("USER_NAME", tempName);
				PreferencesUtil.putString("USER_COMPANY", tempComp);
				PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP", tempImgTs);
				PreferencesUtil.putInt("USER_ID", tempUserId);

				int sessionVersion = 0;
				int peopleVersion = 0;
				if (PreferencesUtil.getInt("SESSION_VERSION") != PreferencesUtil.DEFAULT_INT)
					sessionVersion = PreferencesUtil.getInt("SESSION_VERSION");
				if (PreferencesUtil.getInt("PEOPLE_VERSION") != PreferencesUtil.DEFAULT_INT)
					peopleVersion = PreferencesUtil.getInt("PEOPLE_VERSION");

				String url = NetworkUtils.SCHEDULE_SERVICE
						+ "?list_version_session=" + sessionVersion
						+ "&list_version_people=" + peopleVersion;
				WebServiceClient.doGet(url,
						new WebServiceCallbackSchedule(url, config));
			}
		}
	}

	/**
	 * Last network step: loads the session list, unless the server reports the stored version is
	 * current, then calls saveConfig.
	 */
	@SuppressWarnings("deprecation")
	private class WebServiceCallbackSchedule implements
			WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		boolean check = true;
		String url;
		Config config;

		public WebServiceCallbackSchedule(String url, Config config) {
			this.url = url;
			this.config = config;
		}

		@Override
		public void onResponseReceived(byte[] scheduleServiceResponse) {

			boolean isActualVersion = false;
			JSonParser parser = new JSonParser();
			// Error code 3 resets the stored user, clears preferences and restarts this screen.
			if (parser.isError(scheduleServiceResponse) != null) {
				Err err = parser.isError(scheduleServiceResponse);
				if (err.getCode() == 3) {
					PreferencesUtil.putInt("USER_ID", -1);
					PreferencesUtil.putString("USER_TOKEN", "");
					PreferencesUtil.putInt("FEEDBACK_VERSION", 1);
					PreferencesUtil.putInt("EVENT_INFO_VERSION", -1);
					PreferencesUtil.putInt("NEWS_EXCLAMATION", 0);
					PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
					PreferencesUtil.putInt("PEOPLE_VERSION", -1);
					PreferencesUtil.clearPreferences();

					Intent i = new Intent(StartActivity.this,
							StartActivity.class);
					startActivity(i);
					finish();
					// the restarted activity runs the chain again; this one opens nothing more
					return;
				}
			}

			// check is true and is not changed in this class, so the version test always runs; a
			// current version skips parsing the session list.
			if (check)
				isActualVersion = parser
						.isActualScheduleVersion(scheduleServiceResponse);
			if (!isActualVersion)
				parser.getSessionList(scheduleServiceResponse);

			// saveConfig runs after both outcomes, with the config passed from the earlier step.
			saveConfig(config);
		}

		@Override
		public void onError(final Exception exception) {
			// A readable session.json replaces the schedule response; otherwise the dialog's
			// Reload repeats only the schedule request.
			if (!readOfflineState()) {
				if (exception instanceof Exception) {
					final WarningDialog dialog = new WarningDialog(
							StartActivity.this, "Error", true, true);
					dialog.show();

					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error_first));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.exit));
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							WebServiceClient.doGet(url,
									new WebServiceCallbackSchedule(url, config));
							dialog.dismiss();
						}
					});

					dialog.setCancelButtonOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							finish();
						}
					});
				}
			} else {
				saveConfig(config);
			}
		}
	}

	/**
	 * Delayed counterpart to saveConfig's navigation: it acts only if logged or service is already
	 * set, and then sets time so that a later saveConfig call navigates by itself.
	 */
	public class SplashHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			if (logged) {
				Intent i = new Intent(StartActivity.this, SplashActivity.class);
				startActivity(i);
				finish();
			} else if (service) {
				// The same choice as in saveConfig: a list for several events with oneEvent off,
				// otherwise SplashActivity for the first event.
				if (!Customization.oneEvent && config.getEventsCount() > 1) {

					adapter.setListAdapter(config.getEventsList());
					listLayout.setVisibility(View.VISIBLE);
				} else {
					Intent i = new Intent(StartActivity.this,
							SplashActivity.class);
					i.putExtra("usepin", config.getEventsList().get(0)
							.isUsePin());
					startActivity(i);
					finish();
				}
			}
			time = true;
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		LogUtil.logD("onResume startActivity");
		// While not logged, firstLoad chooses between a SplashHandler message two seconds later
		// and setting time at once, which lets saveConfig navigate as soon as the chain finishes.
		if (!logged) {
			if (firstLoad) {
				new SplashHandler()
						.sendMessageDelayed(new Message(), 2 * 1000);
				firstLoad = true;
			} else {
				time = true;
			}
		}
	}
}
