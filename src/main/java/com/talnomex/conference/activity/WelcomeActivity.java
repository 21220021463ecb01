/*
 * Runs the welcome screen where a conference attendee picks how to sign in: enter the app
 * directly, log in with Facebook, or open the LinkedIn, create-account or sign-in screens. On the
 * Facebook path the button dims the screen and opens a session asking for email permission. When
 * the session opens, the status callback passes its access token to sendFacebookData, which posts
 * the pin and token to the connect service. A valid answer stores the user id and token in
 * preferences and triggers a profile GET. The profile callback saves the name, company and image
 * timestamp, closes the Facebook session and opens the profile editor. The pin, progressDialog and
 * fade overlay are shared across these steps.
 */
package com.talnomex.conference.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.facebook.Session;
import com.facebook.SessionState;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.SignData;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class WelcomeActivity extends SherlockActivity
{

	/**
	 * One instance is used for the open request and for addCallback/removeCallback in
	 * onStart/onStop, so removal finds the same object that was added.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	ProgressDialog progressDialog;
	String pin;
	String facebookToken;
	AlertDialog dialog;
	WarningDialog warningDialog;
	View fade;
	int result;
	
	/**
	 * Any state other than OPENING clears the dim overlay. A failed login shows a warning. An
	 * opened session hands its access token on to the connect request.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state, Exception exception) {			
			if(state != SessionState.OPENING) {
				fade.clearAnimation();
				fade.setVisibility(View.GONE);
			}
			if(state == SessionState.CLOSED_LOGIN_FAILED) {
				WarningDialog wDialog = new WarningDialog(WelcomeActivity.this, WelcomeActivity.this.getString(R.string.cannot_sign_in_with_this_facebook_account_), true, false);
				wDialog.show();								
			}
			if(session.isOpened()){
				sendFacebookData(session.getAccessToken());
			}
		}		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Extra-large devices may rotate freely and other devices stay in portrait. The theme is
		// set before super.onCreate so the layout inflates with it.
		if (Util.isIfXlarge())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		//rest action bar style
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.welcome_title);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		// Without a "pin" extra a fixed fallback pin is used. The pin is forwarded to every
		// sign-in screen and sent in the Facebook connect POST.
		if(getIntent().hasExtra("pin")){
			pin = getIntent().getStringExtra("pin");
		}else{
			pin = "6666";
		}
		// Defaults to 0 when absent. Only a value of 1 changes the screen, by hiding the
		// create-account button below.
		result = getIntent().getIntExtra("result", 0);		
		initGui();
	}
	
	private void initGui(){
		TextView textView = (TextView)findViewById(R.id.textView1);
		textView.setText(StringManager.getString(this, "thank_you_for_attending"));	
		
		Button linkedin = (Button)findViewById(R.id.button1);
		Button facebook = (Button)findViewById(R.id.button4);
		Button create = (Button)findViewById(R.id.button2);
		Button signin = (Button)findViewById(R.id.button3);
		Button enter = (Button)findViewById(R.id.button5);

		// Skips signing in. finish removes this screen so Back from MainActivity does not return
		// here.
		enter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
				finish();
			}
		});
		
		facebook.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The overlay is assigned only on this click, so the status callback relies on it
				// having happened first. fillAfter keeps the overlay at 0.6 alpha after the 500 ms
				// fade until the callback hides it.
				fade = findViewById(R.id.welcome_fade);
				AlphaAnimation fade_in = new AlphaAnimation(0.0f , 0.6f);
				fade_in.setDuration(500);
				fade_in.setFillAfter(true);
				fade.startAnimation(fade_in);
				fade.setVisibility(View.VISIBLE);	
				// A fresh session is built on each click and made active before openForRead, so
				// results forwarded in onActivityResult reach this session.
				Session.OpenRequest openRequest = 
						new Session.OpenRequest(WelcomeActivity.this)
						.setPermissions(Arrays.asList("email"))
						.setCallback(statusCallback);		
				Session session = new Session.
						Builder(WelcomeActivity.this).build();
				Session.setActiveSession(session);
				session.openForRead(openRequest);
			}
		});
		
		linkedin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// All three screens use request code 221, so onActivityResult handles their
				// results alike. "pos" is forwarded as -1 when this screen received none.
				Intent intent = new Intent(WelcomeActivity.this, LinkedInActivity.class);
				intent.putExtra("pin", pin);
				intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
				startActivityForResult(intent, 221);			
			}
		});
		
		create.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WelcomeActivity.this, CreateAccountActivity.class);
				intent.putExtra("pin", pin);
				intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
				startActivityForResult(intent, 221);
			}
		});
		
		signin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WelcomeActivity.this, SignInActivity.class);
				intent.putExtra("pin", pin);
				intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
				startActivityForResult(intent, 221);
			}
		});	
		
		if(result == 1){
			create.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both home ids close the screen. The method still returns false in every case.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			finish();
			break;
		default:
			break;
		}
		return false;
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The callback is attached only while the activity is started and detached in onStop. An
		// active session left from an earlier open gets the callback again.
		if(Session.getActiveSession() != null) {
			Session.getActiveSession().addCallback(statusCallback);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if(Session.getActiveSession() != null) {
			Session.getActiveSession().removeCallback(statusCallback);
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// a sign-in screen started from here reports a successful login with 122
		if(requestCode==221){
			if(resultCode==122){
				finish();
			}
		}
		// Every result carrying data is also forwarded to the active Facebook session, including
		// results for request 221, so the SDK can finish a login it started.
		if(data != null && Session.getActiveSession() != null){
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}
	
	/**
	 * Keeps the url and params so the retry button can resend exactly the same POST.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		Map<String, String> mParams;
		String url;
		ByteArrayInputStream stream = null;


		public WebServiceCallback(String url, Map<String, String> params) {
			this.url = url;
			mParams = params;
		}

		/**
		 * The progress dialog is dismissed first in every case. A null parse result shows nothing
		 * more. A valid response stores the id and token, then fetches the profile. Otherwise a
		 * warning appears.
		 */
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			SignData result = parser.getSignData(response);
			progressDialog.dismiss();
			System.err.println("result: " + result);
			if (result != null) {
				if (parser.isValid(response)) {
					PreferencesUtil.putInt("USER_ID", result.getId());
					PreferencesUtil.putString("USER_TOKEN", result.getToken());
					String url = NetworkUtils.PROFILE_SERVICE;
					WebServiceClient.doGet(url, new WebServiceCallbackProfile(url));
				} else {
					WarningDialog wDialog = new WarningDialog(WelcomeActivity.this, WelcomeActivity.this.getString(R.string.cannot_sign_in_with_this_facebook_account_), true, false);
					wDialog.show();
				}
			}
		}

		/**
		 * The retry dialog's reload button shows the same progressDialog again and posts once more
		 * with a new callback built from the saved url and params.
		 */
		public void onError(Exception e) {
			if (e instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog warningDialog = new WarningDialog(WelcomeActivity.this, "Error", true, true);
				warningDialog.show();
				warningDialog.setTitle(WelcomeActivity.this.getString(R.string.error));
				warningDialog.setInfoText(WelcomeActivity.this.getString(R.string.internet_connection_error));
				warningDialog.setOkButtonText(WelcomeActivity.this.getString(R.string.reload));
				warningDialog.setCancelButtonText(getString(R.string.cancel));
				warningDialog.setOkButtonOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {							
						progressDialog.show();
						WebServiceClient.doPost(url,
								mParams,
								new WebServiceCallback(url, mParams)
								);
					}
				});
			} 
		}
	}
	
	/**
	 * Handles the profile GET issued after a successful connect. It keeps the url so a retry can
	 * repeat the request.
	 */
	private class WebServiceCallbackProfile implements WebServiceClient.IWebserviceCallback {
		String url;
		ByteArrayInputStream stream = null;
		boolean check = true;


		public WebServiceCallbackProfile(String url) {
			this.url = url;
		}
		
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			// The profile's id overwrites the USER_ID stored from the connect answer.
			Person result = parser.getPerson(response);
					PreferencesUtil.putString("USER_NAME", result.getFirstName() + " " + result.getLastName());
					
					// Company and position are HTML-decoded and joined. For example, company
					// "Acme" with position "CTO" gives "Acme / CTO", and with an empty position
					// just "Acme".
					PreferencesUtil.putString("USER_COMPANY", 
							Html.fromHtml(result.getCompany())
							+ (TextUtils.isEmpty(result.getPosition()) ? "" : " / " + Html.fromHtml(result.getPosition())));
					PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP", result.getImageTimestamp());
					PreferencesUtil.putInt("USER_ID", result.getId());				
					Toast.makeText(WelcomeActivity.this, R.string.signed_in, Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(WelcomeActivity.this, EditProfileActivity.class);
					intent.putExtra("from", 2);
					intent.putExtra("socialType", 2);
					intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
					// The Facebook session is closed and its token cleared before leaving. The
					// editor is opened with from=2 and socialType=2.
					Session session = Session.getActiveSession();
					if (session != null && !session.isClosed())
						session.closeAndClearTokenInformation();
					startActivity(intent);
					finish();
		}

		public void onError(Exception e) {
			// If a name was stored by an earlier sign-in, those stored values are written back and
			// the flow continues as on success. Otherwise a dialog offers a reload or an exit.
			String personName = PreferencesUtil.getString("USER_NAME");
			String personCompany = PreferencesUtil.getString("USER_COMPANY");
			int personImgTimestamp = PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP");
			int personId = PreferencesUtil.getInt("USER_ID");
			if(TextUtils.isEmpty(personName)){
				if (e instanceof Exception) {
					final WarningDialog warningDialog = new WarningDialog(WelcomeActivity.this, "Error", true, true);
					warningDialog.show();
					warningDialog.setTitle(WelcomeActivity.this.getString(R.string.error));
					warningDialog.setInfoText(WelcomeActivity.this.getString(R.string.internet_connection_error_first));
					warningDialog.setOkButtonText(WelcomeActivity.this.getString(R.string.reload));
					warningDialog.setCancelButtonText(WelcomeActivity.this.getString(R.string.exit));
					warningDialog.setOkButtonOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Reload repeats the same GET with a new callback and dismisses this
							// dialog. A further failure shows a new dialog.
							WebServiceClient.doGet(url, new WebServiceCallbackProfile(url));
							warningDialog.dismiss();
						}
					});
					warningDialog.setCancelButtonOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							warningDialog.dismiss();
							finish();
						}
					});
				} 
			}else{
				PreferencesUtil.putString("USER_NAME", personName);
				PreferencesUtil.putString("USER_COMPANY", personCompany);
				PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP", personImgTimestamp);
				PreferencesUtil.putInt("USER_ID", personId);				
				Toast.makeText(WelcomeActivity.this, R.string.signed_in, Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(WelcomeActivity.this, EditProfileActivity.class);
				intent.putExtra("from", 2);
				intent.putExtra("socialType", 2);
				intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
				Session session = Session.getActiveSession();
				if (session != null && !session.isClosed())
					session.closeAndClearTokenInformation();
				startActivity(intent);
				finish();
			}
		}
	}
	
	/**
	 * progressDialog is created here, and both callbacks later dismiss it, so this must run before
	 * any of their responses arrive. The token comes from the opened Facebook session.
	 */
	public void sendFacebookData(String token){
		String url = NetworkUtils.CONNECT_FB_SERVICE;
		Map<String, String> params = new HashMap<String, String>();
		params.put("pin", pin);
		params.put("token", token);
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage("Pobieranie danych...");
		WebServiceClient.doPost(url, params, new WebServiceCallback(url, params));
	}

}
