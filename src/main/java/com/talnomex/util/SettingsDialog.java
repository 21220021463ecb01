/*
 * Presents a settings sheet anchored to the bottom of the screen, with a logout button and an
 * edit-profile button. Logging out shows a progress dialog and sends a DELETE for this device's
 * push token. Whether the server answers or the request fails, the callback then resets the stored
 * user state and kills the app process. Editing opens the profile editor for a result when a user
 * is logged in, and shows a login prompt otherwise.
 */
package com.talnomex.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;

import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.activity.EditProfileActivity;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.io.ByteArrayInputStream;

public class SettingsDialog extends Dialog {

	Activity context;
	Button logout;
	Button edit;
	ProgressDialog progressDialog;
	/**
	 * Process id captured on the logout click and later passed to killProcess from the callback.
	 */
	int pid;
	
	public SettingsDialog(Activity c) {
		super(c, R.style.CustomDialogTheme);
		context = c;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_dialog_layout);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		getWindow().setGravity(Gravity.BOTTOM);
		setCanceledOnTouchOutside(true);
		
		
		logout = (Button) findViewById(R.id.settings_dialog_logout_btn);
		edit = (Button) findViewById(R.id.settings_dialog_edit_btn);
		
		// A negative stored USER_ID marks that no user is logged in, so the button reads as close,
		// yet it still runs the same logout flow.
		int userid = PreferencesUtil.getInt("USER_ID");
		if(userid < 0)
			logout.setText(context.getString(R.string.close));

		logout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				progressDialog = new ProgressDialog(context);
				progressDialog.show();
				progressDialog.setMessage(context.getResources().getString(R.string.logging_out_));
				
				String deviceToken = PreferencesUtil.getString("GCM_TOKEN");
				// The device token is appended straight to the delete endpoint, so the request
				// names the device through the URL alone.
				String url = NetworkUtils.DELETE_DEVICE + deviceToken;
				pid = android.os.Process.myPid();
				WebServiceClient.doDelete(url, new WebServiceCallback(url));
			}
		});
		
		edit.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (Util.isLogged()){

				Intent i = new Intent(context, EditProfileActivity.class);
				i.putExtra("from", 1);
				// Starts the editor with REQUEST_EDIT_PROFILE so the owning activity can match the
				// result, then dismisses the sheet so it does not stay open behind the editor.
				context.startActivityForResult(i, REQUEST_EDIT_PROFILE);
				dismiss();
			}
			else 
				WarningDialog.initLoginDialog(context);
		}
	});
	}
	
	private class WebServiceCallback implements
			WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] result) {
			System.err.println("logout");
			
			try {
				JSonParser jSonParser = new JSonParser();
				// Any exception thrown here or by the later steps goes to onError, which performs
				// the same reset, so logout completes locally either way.
				jSonParser.isValid(result);
				System.err.println("device deleted");
				PreferencesUtil.putInt("USER_ID", -1);
				PreferencesUtil.putString("USER_TOKEN", "");
				PreferencesUtil.putInt("FEEDBACK_VERSION", 1);
				PreferencesUtil.putInt("EVENT_INFO_VERSION", -1);
				PreferencesUtil.putInt("NEWS_EXCLAMATION", 0);
				PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
				PreferencesUtil.putInt("PEOPLE_VERSION", -1);
				PreferencesUtil.putString("twitter_token", "");
				PreferencesUtil.putString("twitter_secret", "");
				PreferencesUtil.clearPreferences();
				System.err.println("logout kill");
				// The process ends right after the reset, so on this path the progress dialog is
				// never dismissed.
				android.os.Process.killProcess(pid);
			} catch (Exception e) {
				onError(e);
			}

		}

		@Override
		public void onError(Exception e) {
			System.err.println("logout failed");
			
			if (e instanceof Exception) {
				// Dismisses the progress dialog before the reset, which writes the same keys as
				// the success path.
				progressDialog.dismiss();
				PreferencesUtil.putInt("USER_ID", -1);
				PreferencesUtil.putString("USER_TOKEN", "");
				PreferencesUtil.putInt("FEEDBACK_VERSION", 1);
				PreferencesUtil.putInt("EVENT_INFO_VERSION", -1);
				PreferencesUtil.putInt("NEWS_EXCLAMATION", 0);
				PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
				PreferencesUtil.putInt("PEOPLE_VERSION", -1);
				PreferencesUtil.putString("twitter_token", "");
				PreferencesUtil.putString("twitter_secret", "");
				PreferencesUtil.clearPreferences();
				System.err.println("logout kill");
				android.os.Process.killProcess(pid);
				System.err.println("logout killed");
				
			}
			
		}

	}
	
	/**
	 * Request code passed to startActivityForResult, so a caller can match it in onActivityResult.
	 */
	public static final int REQUEST_EDIT_PROFILE = 9374;
}
