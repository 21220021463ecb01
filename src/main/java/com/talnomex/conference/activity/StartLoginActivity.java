/*
 * Decides at start whether a stored user id lets the user go straight to the splash screen, or
 * whether they must sign in. When sign-in is needed, a delayed handler shows the login form. The
 * button posts the e-mail and a SHA-1 hash of the password, and the callback parses the reply into
 * a config. saveConfig then either stores one event's settings in preferences and opens the splash
 * screen, or shows the list of events. The logged flag is set only in onCreate and read by
 * onResume and the handler, so a signed-in user never sees the form.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.Customization;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Sha1;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.talnomex.conference.adapter.ConferenceListAdapter;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.conference.model.Config;
import com.talnomex.conference.model.ConfigEvent;
import com.talnomex.conference.model.MenuElement;
import com.talnomex.conference.model.Page;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class StartLoginActivity extends SherlockActivity{

	/**
	 * True once a stored user id is found; onResume and SplashHandler read it to decide between
	 * leaving for the splash screen and showing the form.
	 */
	boolean logged = false;
	ProgressDialog progressDialog;
	
	ListView list;
	ConferenceListAdapter adapter;
	EditText email;
	EditText password;
	Button login;
	LinearLayout loginLayout;
	LinearLayout listLayout;
	Config config;
	
	@Override  
	public void onCreate(Bundle savedInstanceState) {
		
		// Orientation is first set from the stored xlarge flag, before the layout is inflated, and
		// then set again below from the layout that was actually chosen.
		if(Util.isIfXlarge())
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.start_login);
		
		// The xlarge_test view only exists in the layout for extra large screens
		View view = findViewById(R.id.xlarge_test);
		if(view != null)
		{
			// Storing the result lets later activities, such as TermsOfServiceActivity, choose
			// their orientation before they inflate anything.
			Util.setIfXlarge(true);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else
		{
			Util.setIfXlarge(false);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		progressDialog = new ProgressDialog(this);
		
		int userid = PreferencesUtil.getInt("USER_ID");
		// A negative stored id means nobody has signed in. Only this branch looks up the list and
		// form views, so the handler and saveConfig rely on them having been set whenever logged
		// is false.
		if( userid < 0)
		{
			list = (ListView) findViewById(R.id.start_list);
			listLayout = (LinearLayout) findViewById(R.id.start_list_layout);
			adapter = new ConferenceListAdapter(this);
			list.setAdapter(adapter);
			
			email = (EditText) findViewById(R.id.start_email);
			password = (EditText) findViewById(R.id.start_password);
			login = (Button) findViewById(R.id.start_login);
			loginLayout = (LinearLayout) findViewById(R.id.start_login_layout);
			
			email.requestFocus();
			login.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(password.getText().toString().length() > 0 
							&& email.getText().toString().length() > 0)
					{
						if(email.getText().toString().matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9]+\\.[a-zA-Z0-9]+"))
						{
							String url = "https://conference.example/api/all/auth/signin";
							Map<String, String> params = new HashMap<String, String>();
							params.put("email", email.getText().toString());
							// The password is sent as the hash from Sha1.getHash rather than as
							// typed.
							params.put("password", Sha1.getHash(password.getText().toString()));
							
							progressDialog.show();
							progressDialog.setMessage("Logging in...");
							
							// The callback keeps url and params so the error dialog can resend the
							// same request.
							WebServiceClient.doPost(url, params, new WebServiceCallback(url, params));
						}
						else
							Toast.makeText(StartLoginActivity.this, "Wrong e-mail", Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(StartLoginActivity.this, "Fill in all fields", Toast.LENGTH_LONG).show();
				}
			});
		}
		else
		{
			// Finishing here means the back key from the splash screen does not return to this
			// screen.
			logged = true;
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
		case com.slidingmenu.lib.R.id.abs__home:
			finish();
			break;
		}
		return false;
	}
	
	@Override
	public void onBackPressed() {
		finish();
		
		super.onBackPressed();
	}

	/**
	 * Both outcomes dismiss the progress dialog and end in saveConfig whenever a config can be
	 * obtained.
	 */
	private class WebServiceCallback implements IWebserviceCallback
	{

		ByteArrayInputStream stream = null;
		String url;
		Map<String, String> params;

		public WebServiceCallback(String url, Map<String, String> params)
		{
			this.url = url;
			this.params = params;
		}
		
		@Override
		public void onResponseReceived(byte[] response) {


			progressDialog.dismiss();
			
			InputMethodManager imm = (InputMethodManager) getSystemService(
				      Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
				      InputMethodManager.HIDE_NOT_ALWAYS);
		
			JSonParser parser = new JSonParser();
			// A null config from the parser is treated as rejected credentials.
			Config configResp = parser.getConfig(response);
			if(configResp != null)
				saveConfig(configResp);
			else
				new WarningDialog(StartLoginActivity.this, getString(R.string.incorrect_email_or_password_), true, false).show();
		}
		@Override
		public void onError(Exception exception) {
			progressDialog.dismiss();
			if(exception instanceof Exception)
			{
				// Fall back to the locally stored config
				JSonParser parser = new JSonParser();
				Config configResp = parser.getConfigFromFile();
				if(configResp != null)
				{
					saveConfig(configResp);
				}
				else
				{
					// With no stored config either, the dialog offers to resend the same request.
					// Each retry creates a fresh callback, so another failure comes back here.
					final WarningDialog dialog = new WarningDialog(StartLoginActivity.this, "Error", true, true);
					dialog.show();
		    		dialog.setTitle("Error");
	    			dialog.setInfoText("Internet connection error");
			    	dialog.setOkButtonText("Reload");
			    	dialog.setCancelButtonText("Cancel");
		    		dialog.setOkButtonOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							progressDialog.show();

							WebServiceClient.doPost(url, params, new WebServiceCallback(url, params));
							dialog.dismiss();
						}
					});
				}
			}
		}
	}
	
    // Stores the event settings when there is a single event, otherwise shows the event list
    private void saveConfig(Config configResp)
    {
    	// Kept in the field so the multi-event branch can hand its events to the adapter.
    	config = configResp;
    	
		// With no events, nothing happens: the progress dialog is already gone and the screen
		// stays as it is.
		if(configResp.getEventsCount() > 0)
		{
			// Customization.oneEvent forces the first event to be used even when several are
			// returned.
			if(Customization.oneEvent || config.getEventsCount() <= 1)
			{
				ConfigEvent event = configResp.getEventsList().get(0);
				
 				PreferencesUtil.putString("TWEET_TAG", event.getTwitterTag());
 				PreferencesUtil.putString("FACEBOOK_URL", event.getFacebookUrl());
 				PreferencesUtil.putString("STARPIN_URL", event.getStarpinUrl());
 				PreferencesUtil.putString("TWITTER_URL", event.getTwitterUrl());
 				
 				PreferencesUtil.putInt("EVENT_TYPE", event.getEventType());
 				
 				// Lists are flattened into indexed keys plus a count. For example, two menu
 				// elements give MENU_ELEMENT_COUNT 2, MENU_ELEMENT_ID_0 and MENU_ELEMENT_ID_1.
 				// Readers must go by the count, because this code leaves behind keys written for a
 				// longer earlier list.
 				PreferencesUtil.putInt("MENU_ELEMENT_COUNT", event.getMenuElements().size()); 				
 				for(int i=0; i<event.getMenuElements().size(); i++)
 				{
 					MenuElement element = event.getMenuElements().get(i);
 					PreferencesUtil.putInt("MENU_ELEMENT_ID_" + i, element.getId());
 					PreferencesUtil.putString("MENU_ELEMENT_NAME_" + i, element.getName());
 				}
 				
 				PreferencesUtil.putInt("PLACE_GROUP_COUNT", event.getPlacesGroups().size());
 				for(int i=0; i<event.getPlacesGroups().size(); i++)
 				{
 					MenuElement element = event.getPlacesGroups().get(i);
 					PreferencesUtil.putInt("PLACE_GROUP_ID_" + i, element.getId());
 					PreferencesUtil.putString("PLACE_GROUP_NAME_" + i, element.getName());
 				}
 				
 				PreferencesUtil.putInt("PAGE_COUNT", event.getPages().size());
 				for(int i=0; i<event.getPages().size(); i++)
 				{
 					Page element = event.getPages().get(i);
 					PreferencesUtil.putInt("PAGE_ID_" + i, element.getId());
 					PreferencesUtil.putString("PAGE_NAME_" + i, element.getName());
 				}
 				
 				int catcolor=0;
 				// Category ids are stored by position, but names and colors are keyed by the id
 				// itself. A category at position 0 with id 7 writes COLOR_CAT_ID_0 = 7,
 				// COLOR_CAT_NAME_7 and COLOR_CAT_COLOR_7, so readers fetch the id first.
 				for( ColorCategory c : event.getCategories())
 				{
 					PreferencesUtil.putInt("COLOR_CAT_ID_" + catcolor, c.getId());
 					PreferencesUtil.putString("COLOR_CAT_NAME_" + c.getId(), c.getName());
 					PreferencesUtil.putInt("COLOR_CAT_COLOR_" + c.getId(), c.getColor());
 					catcolor++;
 				}
 				PreferencesUtil.putInt("COLOR_CAT_COUNT", catcolor);
 				
				PreferencesUtil.putBoolean("SEPARATE_PEOPLE", true);
				
				// Event type 2 turns ask-the-speaker off; every other type turns it on.
				if(event.getEventType() == 2)
					PreferencesUtil.putBoolean("ASK_THE_SPEAKER", false);
				else
					PreferencesUtil.putBoolean("ASK_THE_SPEAKER", true);
				
				PreferencesUtil.putInt("EVENT_ID", event.getId());
				PreferencesUtil.putString("EVENT_TOKEN", event.getToken());
				
				PreferencesUtil.putString("API_VERSION", event.getApiVersion());
				System.err.println("asd api " + event.getApiVersion());
				PreferencesUtil.putString("TITLE", event.getTitle());
				SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy");
				// The subtitle is the place alone, or "place, dd MMMM yyyy" when a start date
				// exists.
				String subtitle = event.getPlace();
				if(event.getStartDate() != null)
					subtitle += ", " + format.format(event.getStartDate()); 
				PreferencesUtil.putString("SUBTITLE", subtitle);
				PreferencesUtil.putInt("COLOR", event.getColor());
				PreferencesUtil.putString("MENU_TITLE", event.getMenuTitle());
				PreferencesUtil.putInt("MENU_ICON_TIMESTAMP", event.getIconTimestamp());
				
				Intent intent = new Intent(this, SplashActivity.class);
				// The usepin extra passes the event's pin setting on to the splash screen.
				intent.putExtra("usepin", event.isUsePin());
				startActivity(intent);
				finish();
				
			}
			else
			{
				// With several events, the user picks one from the list.
				adapter.setListAdapter(config.getEventsList());
				listLayout.setVisibility(View.VISIBLE);
			}
			
		}
    }
	
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	// Users who are not signed in see the form two seconds after each resume.
    	if(!logged)
		{
			SplashHandler mHandler = new SplashHandler();
			mHandler.sendMessageDelayed(new Message(), 2000);			
		}
    }
    
	/**
	 * Created in onResume, so its messages run on the main thread. It opens the splash screen if
	 * logged is set; otherwise it reveals the form and, 200 ms later, asks for the soft keyboard
	 * on the e-mail field, after the layout has had time to become visible.
	 */
	public class SplashHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if(logged)
			{
				Intent intent = new Intent(StartLoginActivity.this, SplashActivity.class);
				startActivity(intent);
				finish();
			}
			else
			{
				loginLayout.setVisibility(View.VISIBLE);
				email.postDelayed(new Runnable() {

				    @Override
				    public void run() {
				        InputMethodManager keyboard =
				        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				        keyboard.showSoftInput(email, 0);
				    } 
				}
				, 200);
			}
		}		
	}
}
