/*
 * Takes an e-mail address and posts it to the password-reminder service, holding the user on the
 * screen until the server answers. initGui wires the OK button and raises the keyboard, and
 * saveData shows a progress dialog and sends the POST. WebServiceCallback then finishes the screen
 * on a valid reply or shows the server's error message. On a network failure it offers a reload
 * that resends the same address. Unlike the BannerActivity screens, it sets up its own theme,
 * action bar and analytics session.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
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
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the server to send a password reminder to the given e-mail address.
 */
public class ResetPasswordActivity extends SherlockActivity {

	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// force device orientation
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// The theme is chosen and applied before super.onCreate, because the window takes its
		// theme when it is built.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.reset_password);
		// Event background, an up arrow, and an empty icon and logo so only the title shows.
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.reset_password_title);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Reset password view");

		initGui();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so the analytics session covers the time the screen
		// is visible.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private void initGui() {
		Button ok = (Button) findViewById(R.id.reset_password_ok);
		final EditText email = (EditText) findViewById(R.id.reset_password_email);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any non-empty text is sent; the form of the address is not checked here.
				if (email.getText().toString().length() > 0) {
					saveData(email.getText().toString());
				} else {
					Toast.makeText(ResetPasswordActivity.this, R.string.fill_in_the_field, Toast.LENGTH_SHORT).show();
				}
			}
		});
		email.requestFocus();
		// The keyboard is requested 200 ms after the focus request, so the field is on screen and
		// focused by the time showSoftInput runs.
		email.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(email, 0);
			}
		}, 200);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		// The home button can arrive under either id; both close the screen, and false is returned
		// for every item.
		case com.slidingmenu.lib.R.id.abs__home:
			finish();
			break;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}

	@SuppressWarnings("deprecation")
	private void saveData(String email) {
		// A new dialog is made for each send; the callback and its reload use whichever one the
		// field holds.
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.sending_data_));
		String url = NetworkUtils.PW_REMIND_SERVICE;
		Map<String, String> params = new HashMap<String, String>();
		params.put("email", email);
		WebServiceClient.doPost(url, params, new WebServiceCallback(url, email));
	}

	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		String url;
		String email;

		public WebServiceCallback(String url, String email) {
			this.url = url;
			this.email = email;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();

			// The dialog closes before either outcome, so after an error toast the form stays
			// editable for another try.
			progressDialog.dismiss();

			if (parser.isValid(response)) {
				Toast.makeText(ResetPasswordActivity.this, R.string.password_reminder_sent, Toast.LENGTH_LONG).show();
				finish();
			} else {
				ConnectionError error = parser.getError(response);
				// The error text comes from the server reply, not from local resources.
				Toast.makeText(ResetPasswordActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Exception exception) {
			progressDialog.dismiss();
			final WarningDialog dialog = new WarningDialog(ResetPasswordActivity.this, "Error", true, true);
			dialog.show();
			dialog.setTitle(getString(R.string.error));
			dialog.setInfoText(getString(R.string.internet_connection_error));
			dialog.setOkButtonText(getString(R.string.reload));
			dialog.setCancelButtonText(getString(R.string.cancel));
			dialog.setOkButtonOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					progressDialog.show();
					// The params are rebuilt from the stored address, since the callback keeps
					// only the url and the e-mail.
					Map<String, String> params = new HashMap<String, String>();
					params.put("email", email);
					WebServiceClient.doPost(url, params, new WebServiceCallback(url, email));
					dialog.dismiss();
				}
			});
		}
	}
}
