/*
 * Collects name, email and password, posts them with the pin from the intent to the sign-up
 * service, and on success stores the returned id and token and fetches the profile.
 * WebServiceCallback handles the sign-up reply and WebServiceCallbackProfile the profile reply;
 * both offer a retry dialog on failure. The profile callback stores name, company and image
 * timestamp, then openMain starts MainActivity with the incoming pos extra and finishes. Every
 * reply reaches these callbacks on the main thread, so they update dialogs and views directly.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Sha1;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.SignData;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-up form. The new account is signed in as SignInActivity does it; WelcomeActivity closes on
 * result 122.
 */
public class CreateAccountActivity extends SherlockActivity {

	EditText firstName;
	EditText lastName;
	EditText email;
	EditText password;

	private ProgressDialog progressDialog;
	/**
	 * Taken from the intent extra; when it is missing, doPost sends it as an empty value.
	 */
	String pin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// force device orientation
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.create_account);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.create_account);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

		pin = getIntent().getStringExtra("pin");

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Create account view");

		initGui();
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
		firstName = (EditText) findViewById(R.id.create_account_first_name);
		lastName = (EditText) findViewById(R.id.create_account_last_name);
		email = (EditText) findViewById(R.id.create_account_email);
		password = (EditText) findViewById(R.id.create_account_password);
		Button create = (Button) findViewById(R.id.create_account_ok);

		create.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only emptiness is checked here; other checks on the input are left to the
				// server, whose error text is shown.
				if (firstName.getText().length() > 0 && lastName.getText().length() > 0
						&& email.getText().length() > 0 && password.getText().length() > 0) {
					saveData();
				} else {
					Toast.makeText(CreateAccountActivity.this, R.string.fill_in_all_fields, Toast.LENGTH_LONG).show();
				}
			}
		});

		firstName.requestFocus();
		firstName.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(firstName, 0);
			}
		}, 200);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// RESULT_CANCELED tells the caller no account was made, as opposed to 122 from
			// openMain.
			setResult(RESULT_CANCELED);
			finish();
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
		super.onBackPressed();
	}

	/**
	 * Built fresh on each call, so a retry sends the fields as they are at that moment. Only the
	 * SHA-1 hex of the password is sent, not the typed text.
	 */
	private Map<String, String> getFormParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("pin", pin);
		params.put("person_first_name", firstName.getText().toString());
		params.put("person_last_name", lastName.getText().toString());
		params.put("email", email.getText().toString());
		params.put("password", Sha1.getHash(password.getText().toString()));
		return params;
	}

	@SuppressWarnings("deprecation")
	private void saveData() {
		// Shown before the request starts; both branches of WebServiceCallback dismiss it.
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.sending_data_));
		String url = NetworkUtils.SIGNUP_SERVICE;
		WebServiceClient.doPost(url, getFormParams(), new WebServiceCallback(url));
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
	}

	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			// Parsed before the validity check; result is used only on the valid branch.
			SignData result = parser.getSignData(response);

			progressDialog.dismiss();
			// isValid decides success from the same bytes; on failure the server's message goes
			// into a single-button dialog.
			if (parser.isValid(response)) {
				PreferencesUtil.putInt("USER_ID", result.getId());
				// Stored before the profile GET starts; WebServiceClient adds a stored token to
				// each request at the moment it is made.
				PreferencesUtil.putString("USER_TOKEN", result.getToken());
				Toast.makeText(CreateAccountActivity.this, R.string.signed_in, Toast.LENGTH_SHORT).show();
				String url = NetworkUtils.PROFILE_SERVICE;
				WebServiceClient.doGet(url, new WebServiceCallbackProfile(url));
			} else {
				// the server says what is wrong with the input
				ConnectionError error = parser.getError(response);
				WarningDialog wDialog = new WarningDialog(CreateAccountActivity.this, error.getMessage(), true, false,
						getString(R.string.ok), null);
				wDialog.show();
			}
		}

		@Override
		public void onError(Exception exception) {
			progressDialog.dismiss();
			// The retry keeps the same url and builds a new callback, so each attempt gets its own
			// error handling.
			final WarningDialog dialog = new WarningDialog(CreateAccountActivity.this, "Error", true, true);
			dialog.show();
			dialog.setTitle(getString(R.string.error));
			dialog.setInfoText(getString(R.string.internet_connection_error));
			dialog.setOkButtonText(getString(R.string.reload));
			dialog.setCancelButtonText(getString(R.string.cancel));
			dialog.setOkButtonOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The progress dialog dismissed above is shown again for the retry and
					// dismissed by the new callback.
					progressDialog.show();
					WebServiceClient.doPost(url, getFormParams(), new WebServiceCallback(url));
					dialog.dismiss();
				}
			});
		}
	}

	private class WebServiceCallbackProfile implements WebServiceClient.IWebserviceCallback {

		String url;

		public WebServiceCallbackProfile(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			Person result = parser.getPerson(response);

			// USER_COMPANY is the company, plus " / " and the position when one is set; both pass
			// through Html.fromHtml, so markup and entities become plain text.
			PreferencesUtil.putString("USER_NAME", result.getFirstName() + " "
					+ result.getLastName());
			PreferencesUtil.putString("USER_COMPANY", Html.fromHtml(result.getCompany())
					+ (TextUtils.isEmpty(result.getPosition()) ? "" : " / " + Html.fromHtml(result.getPosition())));
			PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP",
					result.getImageTimestamp());
			// USER_ID is written again from the profile, after the sign-up reply stored it.
			PreferencesUtil.putInt("USER_ID", result.getId());
			openMain();
		}

		@Override
		public void onError(Exception exception) {
			// A stored USER_NAME is enough to go on without the profile; without one the user must
			// retry or leave.
			if (TextUtils.isEmpty(PreferencesUtil.getString("USER_NAME"))) {
				final WarningDialog dialog = new WarningDialog(CreateAccountActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error_first));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.exit));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Retries the GET only; the id and token stored from sign-up stay as they
						// are.
						WebServiceClient.doGet(url, new WebServiceCallbackProfile(url));
						dialog.dismiss();
					}
				});
				dialog.setCancelButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						// Exit finishes without setting a result, so the caller gets
						// RESULT_CANCELED.
						finish();
					}
				});
			} else {
				openMain();
			}
		}
	}

	private void openMain() {
		Intent intent = new Intent(CreateAccountActivity.this, MainActivity.class);
		// Passes pos on unchanged, -1 when the caller gave none.
		intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
		hideKeyboard();
		startActivity(intent);
		// Set before finish, which is when the result is delivered to the caller.
		setResult(122);
		finish();
	}

}
