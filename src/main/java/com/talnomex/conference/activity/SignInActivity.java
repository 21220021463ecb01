/*
 * Signs a user in with email and password for the pin passed in the Intent, then loads the user's
 * profile and opens MainActivity. The sign-in menu item checks both fields and calls saveData,
 * which posts pin, email and the SHA-1 password hash with a WebServiceCallback. On a valid reply,
 * that callback stores USER_ID and USER_TOKEN and issues a profile GET handled by
 * WebServiceCallbackProfile. The profile callback caches the name, company, image timestamp and
 * id, passes the "pos" extra on to MainActivity, and finishes with result code 122. Back and home
 * finish with RESULT_CANCELED instead. progressDialog is created by saveData and shared with the
 * sign-in callback and its retry path.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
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

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class SignInActivity extends SherlockActivity {

	EditText email;
	EditText password;

	private ProgressDialog progressDialog;
	/**
	 * Read from the "pin" extra and sent with every sign-in request, retries included; it is null
	 * when the extra is absent.
	 */
	String pin;
	/**
	 * While this is true, the sign-in item is hidden. initGui sets it to false and calls
	 * invalidateOptionsMenu, so the menu is rebuilt with the item visible once the fields are
	 * bound.
	 */
	boolean menuHide = true;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.sign_in_menu, menu);
		if (menuHide) {
			menu.findItem(R.id.sign_in).setVisible(false);
		} else {
			menu.findItem(R.id.sign_in).setVisible(true);
		}
		return super.onCreateOptionsMenu(menu);
	}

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

		setContentView(R.layout.sign_in);

		ActionBarUtil.initActionBar(getSupportActionBar());

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.sign_in_title);
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

		// A missing extra leaves pin null, and that null is put into the request map as is.
		pin = getIntent().getStringExtra("pin");

		initGui();

	}

	private void initGui() {
		email = (EditText) findViewById(R.id.sign_in_email);
		password = (EditText) findViewById(R.id.sign_in_password);
		TextView resetPassword = (TextView) findViewById(R.id.sign_in_text);

		// Opens ResetPasswordActivity on top of this screen without finishing it, so Back returns
		// here.
		resetPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SignInActivity.this,
						ResetPasswordActivity.class);
				startActivity(intent);

			}
		});

		email.requestFocus();
		// The keyboard is shown 200 ms after focus is requested, once the window can accept input.
		email.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(email, 0);
			}
		}, 200);

		menuHide = false;
		invalidateOptionsMenu();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// RESULT_CANCELED is set before finishing, so the caller can tell a cancel apart from
			// the success code 122.
			setResult(RESULT_CANCELED);
			finish();
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.sign_in:
			// Both fields must be non-empty, and either one empty shows the same toast. This case
			// returns true, marking the item as handled, while the home cases fall through to
			// false.
			if (email.getText().toString().length() != 0 && !email.getText().toString().equals("")) {
				if(password.getText().toString().length() != 0 && !password.getText().toString().equals("")){
				saveData();
				}else{
					Toast.makeText(this, R.string.fill_in_all_fields, Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(this, R.string.fill_in_all_fields, Toast.LENGTH_LONG).show();
			}
			return true;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
		super.onBackPressed();
	}

	@SuppressWarnings("deprecation")
	private void saveData() {
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.signing_in_));
		String url = NetworkUtils.SIGNIN_SERVICE;
		Map<String, String> params = new HashMap<String, String>();
		params.put("pin", pin);
		params.put("email", email.getText().toString());
		params.put("password", Sha1.getHash(password.getText().toString()));
		WebServiceClient.doPost(url, params, new WebServiceCallback(url));

	}

	/**
	 * Hides the soft keyboard for both fields before moving to MainActivity.
	 */
	public void hideKeyboard(){
		InputMethodManager imm =  (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
	}
	
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			// SignData is parsed before validity is checked. When it is null, the only effect is
			// that the progress dialog closes; no message is shown.
			SignData result = parser.getSignData(response);

			progressDialog.dismiss();
			System.err.println("result: " + result);
			if (result != null) {
				if (parser.isValid(response)) {
					// The id and token are stored before the profile request; the profile callback
					// later writes USER_ID again, using the profile's id.
					PreferencesUtil.putInt("USER_ID", result.getId());
					PreferencesUtil.putString("USER_TOKEN", result.getToken());
					Toast.makeText(SignInActivity.this, R.string.signed_in,
							Toast.LENGTH_SHORT).show();
					String url = NetworkUtils.PROFILE_SERVICE;
					WebServiceClient.doGet(url, new WebServiceCallbackProfile(url));
				} else {
					ConnectionError error = parser.getError(response);
					System.err.println("asd api " + Customization.getAPI_VERSION());
					System.err.println("asd " + error.getMessage()+ " " + NetworkUtils.SIGNIN_SERVICE);
					// Every invalid reply shows the same incorrect-email-or-password warning,
					// whatever the server's error says; that message only reaches stderr.
					WarningDialog wDialog = new WarningDialog(
							SignInActivity.this,
							getString(R.string.incorrect_email_or_password_),
							true, false);
					wDialog.show();
				}
			}
		}

		@Override
		public void onError(Exception exception) {
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(
						SignInActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						// The retry reads the fields again, so any edit made after the failure is
						// sent, and it reuses the dismissed progress dialog.
						progressDialog.show();
						String url = NetworkUtils.SIGNIN_SERVICE;
						Map<String, String> params = new HashMap<String, String>();
						params.put("pin", pin);
						params.put("email", email.getText().toString());
						params.put("password",
								Sha1.getHash(password.getText().toString()));
						WebServiceClient.doPost(url, params,
								new WebServiceCallback(url));
						dialog.dismiss();
					}
				});

			}
		}
	}

	private class WebServiceCallbackProfile implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;
		boolean check = true;

		public WebServiceCallbackProfile(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			Person result = parser.getPerson(response);

			// The name is first and last joined by one space; for example "Ana" and "Ruiz" give
			// "Ana Ruiz".
			PreferencesUtil.putString("USER_NAME", result.getFirstName() + " "
					+ result.getLastName());
			// Company and position are decoded from HTML. An empty position leaves the company
			// alone, while company "Lab" and position "Lead" give "Lab / Lead".
			PreferencesUtil.putString("USER_COMPANY", Html.fromHtml(result.getCompany())
					+ (TextUtils.isEmpty(result.getPosition()) ? "" : " / " + Html.fromHtml(result.getPosition())));
			PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP",
					result.getImageTimestamp());
			PreferencesUtil.putInt("USER_ID", result.getId());
			Intent intent = new Intent(SignInActivity.this, MainActivity.class);
			// The caller's "pos" extra is passed on, defaulting to -1 when absent.
			intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
			hideKeyboard();
			startActivity(intent);
			// Result code 122 tells the caller that sign-in finished with a profile available.
			setResult(122);
			finish();
		}

		@Override
		public void onError(Exception exception) {
			// The cached profile values are read first; an empty USER_NAME means no profile has
			// ever been stored.
			String userName = PreferencesUtil.getString("USER_NAME");
			String userCompany = PreferencesUtil.getString("USER_COMPANY");
			int userImgTimestamp = PreferencesUtil
					.getInt("USER_IMAGE_TIMESTAMP");
			int userId = PreferencesUtil.getInt("USER_ID");

			// With no cached name, a dialog offers reload, which repeats the GET with the same
			// url, or exit, which closes this screen. The progress dialog is not involved on this
			// path.
			if (TextUtils.isEmpty(userName)) {

				if (exception instanceof Exception) {

					final WarningDialog dialog = new WarningDialog(
							SignInActivity.this, "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error_first));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.exit));
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {

							WebServiceClient.doGet(url,
									new WebServiceCallbackProfile(url));
							dialog.dismiss();

						}
					});

					dialog.setCancelButtonOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {

							dialog.dismiss();
							finish();
						}
					});

				}

			} else {
				// A cached name exists, so sign-in goes on with the stored values. Writing them
				// back leaves preferences as they were, and the flow matches the success path.
				PreferencesUtil.putString("USER_NAME", userName);
				PreferencesUtil.putString("USER_COMPANY", userCompany);
				PreferencesUtil
						.putInt("USER_IMAGE_TIMESTAMP", userImgTimestamp);
				PreferencesUtil.putInt("USER_ID", userId);
				Intent intent = new Intent(SignInActivity.this,
						MainActivity.class);
				intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
				hideKeyboard();
				startActivity(intent);
				setResult(122);
				finish();

			}
		}
	}

}
