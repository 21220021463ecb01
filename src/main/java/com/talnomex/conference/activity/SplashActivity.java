/*
 * Starts the app by applying the stored event colour and theme, showing the event title, subtitle
 * and icon, then picking one of three paths. A stored user id leads to a profile fetch and
 * MainActivity. A "usepin" extra either asks for a PIN or opens WelcomeActivity at once. Otherwise
 * the server is asked whether this event's token needs a PIN. Network failures all go through
 * showConnectionError, whose Reload repeats the request and whose Exit closes the splash. Every
 * path ends by starting the next screen and finishing this one.
 */
package com.talnomex.conference.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.flurry.android.FlurryAgent;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * The event's splash: title, subtitle and icon in the event colour. A stored user goes on to
 * MainActivity once the profile is fetched; otherwise, after the PIN check where the event uses
 * PINs, WelcomeActivity gets the PIN and whether it is used already (result 1).
 */
public class SplashActivity extends SherlockActivity {

	EditText pinEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// force device orientation
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// The event colour, stored before this screen opens, picks the light or dark theme and
		// colours the action bars from here on.
		int color = PreferencesUtil.getInt("COLOR");
		ActionBarUtil.analizeColor(color);
		// "#%08x" writes the int as eight lowercase hex digits, so 0xFF3366CC becomes "#ff3366cc";
		// negative ints come out as their raw bits, not with a minus sign.
		Customization.setActionbarBackground(String.format("#%08x", color));
		// The theme is picked after analizeColor, and setTheme runs before super.onCreate builds
		// the window.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);

		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, which follows.
		requestWindowFeature((long) Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Splash view");

		initGui();

		// A stored user id of 0 or more means someone signed in before, so the PIN and welcome
		// steps are skipped.
		if (PreferencesUtil.getInt("USER_ID") >= 0) {
			String url = NetworkUtils.PROFILE_SERVICE;
			WebServiceClient.doGet(url, new WebServiceCallbackProfile(url));
		} else if (getIntent().hasExtra("usepin")) {
			if (getIntent().getBooleanExtra("usepin", false)) {
				showPin();
			} else {
				openWelcome(null, 0);
			}
		} else {
			String url = NetworkUtils.USE_PIN_SERVICE + "?token=" + Customization.getEventToken();
			WebServiceClient.doGet(url, new WebServiceCallbackUsePin(url));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private void initGui() {
		TextView title = (TextView) findViewById(R.id.splash_title);
		TextView subtitle = (TextView) findViewById(R.id.splash_subtitle);
		ImageView icon = (ImageView) findViewById(R.id.splash_icon);
		title.setText(PreferencesUtil.getString("TITLE"));
		subtitle.setText(PreferencesUtil.getString("SUBTITLE"));

		// 150 dp in pixels for this screen, e.g. 300 at density 2.0, giving STATIC_ICON + event id
		// + "/300.jpg".
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
		String url = Customization.STATIC_ICON + PreferencesUtil.getInt("EVENT_ID") + "/" + px + ".jpg";
		ImageManager.getInstance().getImage(icon, url, PreferencesUtil.getInt("MENU_ICON_TIMESTAMP"),
				BitmapFactory.decodeResource(getResources(), R.drawable.empty_placeholder));
	}

	private void showPin() {
		LinearLayout pinLayout = (LinearLayout) findViewById(R.id.splash_pin_layout);
		pinEdit = (EditText) findViewById(R.id.splash_pin);
		Button ok = (Button) findViewById(R.id.splash_pin_ok);
		// The PIN row stays hidden unless the event is known to use PINs.
		pinLayout.setVisibility(View.VISIBLE);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pin = pinEdit.getText().toString().trim();
				// A blank PIN only gets a toast; no request is made.
				if (pin.length() > 0) {
					checkPin(pin);
				} else {
					Toast.makeText(SplashActivity.this, R.string.fill_in_the_field, Toast.LENGTH_SHORT).show();
				}
			}
		});
		pinEdit.requestFocus();
	}

	private void checkPin(String pin) {
		String url = NetworkUtils.PIN_SERVICE;
		Map<String, String> params = new HashMap<String, String>();
		params.put("pin", pin);
		// The pin is kept in the callback so a reload resends it and a valid reply forwards it to
		// WelcomeActivity.
		WebServiceClient.doPost(url, params, new WebServiceCallbackPin(url, pin));
	}

	/**
	 * Without a checked PIN WelcomeActivity falls back to its own default.
	 */
	private void openWelcome(String pin, int result) {
		Intent intent = new Intent(this, WelcomeActivity.class);
		// pin is null on the no-PIN paths, so the extra is left out.
		if (pin != null) {
			intent.putExtra("pin", pin);
		}
		intent.putExtra("result", result);
		startActivity(intent);
		// Finishing removes the splash, so back from the next screen does not return here.
		finish();
	}

	private void openMain() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	private void showConnectionError(final Runnable reload) {
		final WarningDialog dialog = new WarningDialog(SplashActivity.this, "Error", true, true);
		dialog.show();
		dialog.setTitle(getString(R.string.error));
		dialog.setInfoText(getString(R.string.internet_connection_error));
		dialog.setOkButtonText(getString(R.string.reload));
		dialog.setCancelButtonText(getString(R.string.exit));
		dialog.setOkButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes before the retry, so a second failure can open a fresh one.
				dialog.dismiss();
				reload.run();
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

	private class WebServiceCallbackPin implements WebServiceClient.IWebserviceCallback {

		String url;
		String pin;

		public WebServiceCallbackPin(String url, String pin) {
			this.url = url;
			this.pin = pin;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			if (parser.isValid(response)) {
				// used 1: an account is bound to this PIN already, so Welcome hides "create account"
				openWelcome(pin, parser.checkPin(response));
			} else {
				ConnectionError error = parser.getError(response);
				// An invalid PIN gets only an OK dialog with the server's message; the PIN field
				// stays for another attempt.
				WarningDialog wDialog = new WarningDialog(SplashActivity.this, error.getMessage(), true, false,
						getString(R.string.ok), null);
				wDialog.show();
			}
		}

		@Override
		public void onError(Exception exception) {
			showConnectionError(new Runnable() {
				@Override
				public void run() {
					checkPin(pin);
				}
			});
		}
	}

	private class WebServiceCallbackUsePin implements WebServiceClient.IWebserviceCallback {

		String url;

		public WebServiceCallbackUsePin(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			// Starts false, so a reply that cannot be converted to a string counts as "no PIN" and
			// leads to WelcomeActivity.
			boolean usePin = false;
			try {
				usePin = parser.usePin(WebServiceClient.convertResponseToString(response));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (usePin) {
				showPin();
			} else {
				openWelcome(null, 0);
			}
		}

		@Override
		public void onError(Exception exception) {
			showConnectionError(new Runnable() {
				@Override
				public void run() {
					WebServiceClient.doGet(url, new WebServiceCallbackUsePin(url));
				}
			});
		}
	}

	/**
	 * Stores the profile as the sign-in screens do; a failed fetch goes on with the stored one
	 * when there is one.
	 */
	private class WebServiceCallbackProfile implements WebServiceClient.IWebserviceCallback {

		String url;

		public WebServiceCallbackProfile(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			Person result = parser.getPerson(response);

			// Stored as "first last". The company gets " / position" only when the position is
			// non-empty, e.g. "ABC" and "Dev" give "ABC / Dev", and an empty position gives "ABC";
			// Html.fromHtml turns markup and entities in both into plain text.
			PreferencesUtil.putString("USER_NAME", result.getFirstName() + " "
					+ result.getLastName());
			PreferencesUtil.putString("USER_COMPANY", Html.fromHtml(result.getCompany())
					+ (TextUtils.isEmpty(result.getPosition()) ? "" : " / " + Html.fromHtml(result.getPosition())));
			PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP",
					result.getImageTimestamp());
			PreferencesUtil.putInt("USER_ID", result.getId());
			openMain();
		}

		@Override
		public void onError(Exception exception) {
			// An empty USER_NAME means no profile was ever stored, so the only way on is a reload;
			// otherwise MainActivity opens with the stored profile.
			if (TextUtils.isEmpty(PreferencesUtil.getString("USER_NAME"))) {
				showConnectionError(new Runnable() {
					@Override
					public void run() {
						WebServiceClient.doGet(url, new WebServiceCallbackProfile(url));
					}
				});
			} else {
				openMain();
			}
		}
	}

}
