/*
 * Shows a three-answer poll for one conference session, taken from the "id" and "name" intent
 * extras. Each button posts an answer code (1, 2 or 3) and the session id to the poll service.
 * While the request runs, a progress dialog stays up until a WebServiceCallbackSend reports back.
 * A parsed result is shown in the no-data panel. A failure opens a warning dialog whose reload
 * button resends the same vote. A receiver registered in onCreate and unregistered in onDestroy
 * slides in a banner for incoming private messages and news.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class SessionPollActivity extends SherlockActivity {

	Button btnYes, btnNo, btnNoOpinion;
	ImageButton cancel;
	/**
	 * Read from the "id" extra with a default of -1, so a missing extra sends session=-1 with
	 * every vote.
	 */
	int sessionId;
	EditText search;
	String sessionName;
	int limit = 500;
	int type = 1;
	boolean loading = false, firstLoad = true;
	
	private TextView noDataText;
	private LinearLayout noDataLL;
	private View noDataImg;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Must run after setContentView and before showNoData or hideNoData, which read these fields.
	 */
	private void initNoData() {
		noDataLL = (LinearLayout) findViewById(R.id.no_data_ll);
		noDataImg = findViewById(R.id.no_data_img);
		noDataText = (TextView) findViewById(R.id.no_data_text);
	}

	/**
	 * On this screen it shows the poll result text sent back by the server, with the image hidden.
	 */
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Extra-large screens, as judged by Util.isIfXlarge, may rotate freely; all others are
		// locked to portrait.
		if(Util.isIfXlarge()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// The theme has to be set before super.onCreate and setContentView so that the inflated
		// views use it.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poll);

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Only senders holding the C2D_MESSAGE permission can reach this receiver; onDestroy
		// removes it.
		registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), com.talnomex.webrtc2014.Manifest.permission.C2D_MESSAGE, null);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		sessionId = getIntent().getIntExtra("id", -1);
		sessionName = getIntent().getStringExtra("name");
		
		// One dialog is shared by every vote and retry: clicks show it and the callback dismisses
		// it.
		progressDialog = new ProgressDialog(this);

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(sessionName);

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setLogo(R.drawable.menu_icon);
		getSupportActionBar().setIcon(R.drawable.menu_icon);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		
		// The icon and logo set after initActionBar are the ones that stay; they replace the
		// menu_icon values set above.
		ActionBarUtil.setTheme();
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		
	    initNoData();
	    
        FlurryAgent.onPageView();
		FlurryAgent.logEvent("Session questions view");
		
		btnYes = (Button) findViewById(R.id.button_yes);
		btnNo = (Button) findViewById(R.id.button_no);
		btnNoOpinion = (Button) findViewById(R.id.button_no_opinion);
		
		// Sends answer code 1; the next two buttons repeat this with 2 and 3. The code also goes
		// to the callback so a retry can resend the same answer.
		btnYes.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				progressDialog.show();
				progressDialog.setMessage(getString(R.string.sending_vote));

				String url = NetworkUtils.POLL_SERVICE;
				Map<String, String> params = new HashMap<String, String>();
				params.put("answer", String.valueOf(1));
				params.put("session", String.valueOf(sessionId));

				// This handler never dismisses the dialog; WebServiceCallbackSend does that in
				// both the success and error paths.
				WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url,1));

				
			}
		});
		
		btnNo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				progressDialog.show();
				progressDialog.setMessage(getString(R.string.sending_vote));

				String url = NetworkUtils.POLL_SERVICE;
				Map<String, String> params = new HashMap<String, String>();
				params.put("answer", String.valueOf(2));
				params.put("session", String.valueOf(sessionId));

				WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url,2));

				
			}
		});
		
		btnNoOpinion.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				progressDialog.show();
				progressDialog.setMessage(getString(R.string.sending_vote));

				String url = NetworkUtils.POLL_SERVICE;
				Map<String, String> params = new HashMap<String, String>();
				params.put("answer", String.valueOf(3));
				params.put("session", String.valueOf(sessionId));

				WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url,3));

				
			}
		});
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so a Flurry session spans the visible lifetime.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	LayoutInflater inflater;

	@Override
	protected void onResume() {
		initGui();
		super.onResume();
	}

	private void initGui() {
		
		inflater = LayoutInflater.from(this);
		

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both the platform home id and the sliding-menu library's home id close the screen; false
		// is returned in every case.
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
	

	/**
	 * Hides its view on any message it gets, with no check of the message. It is created inside
	 * onReceive, which runs on the main thread, so the hide runs there too.
	 */
	public class NotificationHandler extends Handler {
		
		View v;

		public NotificationHandler(View v)  {
			this.v = v;
		}
		
		@Override
		public void handleMessage(Message msg) {			
			v.setVisibility(View.GONE);
		}
	};

	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			// Type 1 is a private message and 3 is news; any other value leaves the banner
			// untouched.
			int type = intent.getExtras().getInt("type");
			TextView notifTitle;
			TextView notifBody;
			final LinearLayout notificationBtn;

			if (type == 1) {//message
				final String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				String msgBody = intent.getExtras().getString("body");
				// The banner views are looked up in this activity's layout on every broadcast, so
				// the poll layout has to contain them.
				notificationBtn = (LinearLayout)findViewById(R.id.button_notification_ll);
				notifTitle = (TextView)findViewById(R.id.button_notification_title);
				notifBody =  (TextView)findViewById(R.id.button_notification_body);
				
				notificationBtn.setOnClickListener(new OnClickListener()  {
					
					@Override
					public void onClick(View v) {

						// Extra-large screens return to MainActivity with CLEAR_TOP and pass the
						// person id as "id_notification". Other screens hide the banner and open
						// the conversation directly.
						if(Util.isIfXlarge()){
							Intent intent = new Intent(context, MainActivity.class);
							intent.putExtra("id_notification", personId);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
						else{
							Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
							notificationIntent.putExtra("id",personId);
							notificationIntent.putExtra("name", personName);
							notificationIntent.putExtra("image_timestamp", imageTimestamp);
							notificationBtn.setVisibility(View.GONE);
							startActivity(notificationIntent);
						}
						
					}
				});
				
				
				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				// The banner hides itself 5000 ms later even if it is never tapped.
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);			

			} else if (type == 3) {//news
				final String newMessage = intent.getExtras().getString("message");
				notificationBtn = (LinearLayout)findViewById(R.id.button_notification_ll);
				notifTitle = (TextView)findViewById(R.id.button_notification_title);
				notifBody =  (TextView)findViewById(R.id.button_notification_body);
				
				notificationBtn.setOnClickListener(new OnClickListener()  {
					
					@Override
					public void onClick(View v) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						
						startActivity(notificationIntent);
					}
				});		
				// For news, a fixed header from resources is the title, the broadcast text is the
				// body, and a tap opens NewsActivity.
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);	
			}
		}
	};
	
public  void setType(int type) {
		
		this.type = type;
	}
	
	@Override
	protected void onDestroy() {
		// unregisterReceiver throws if the receiver is not registered; any exception here is
		// swallowed so that super.onDestroy still runs.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
	
	/**
	 * Keeps the url and vote so that onError's reload button can rebuild the identical request.
	 */
	private class WebServiceCallbackSend implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		int vote;

		public WebServiceCallbackSend(String url,int vote) {
			super();
			this.url = url;
			this.vote = vote;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			
			JSonParser parser = new JSonParser();
			// The dialog is dismissed before parsing, so it closes on every outcome.
			progressDialog.dismiss();
			
			// The response must pass isValid and also give a non-null getPollResult. Both failures
			// go through onError, so the user sees the same connection-error dialog either way.
			if(parser.isValid(response)){
				String msg = parser.getPollResult(response);
				
				if(msg == null){
					onError(new WebServiceClient.WebServiceException("response error", false));
				}
				else{
					showNoData(msg, false);
				}
				
				
			}
			else{
				onError(new WebServiceClient.WebServiceException("message not send", false));
			}
		}

		@Override
		public void onError(Exception exception) {
			if(exception instanceof Exception) {
				progressDialog.dismiss();
				// The dialog is shown first and then filled in with title, text and button labels.
				final WarningDialog dialog = new WarningDialog(SessionPollActivity.this,"Error",true,true);
	
				dialog.show();
				dialog.setTitle(SessionPollActivity.this.getString(R.string.error));
				dialog.setInfoText(SessionPollActivity.this.getString(R.string.internet_connection_error));
				dialog.setOkButtonText(SessionPollActivity.this.getString(R.string.reload));
				dialog.setCancelButtonText(SessionPollActivity.this.getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// The retry uses a fresh callback with the same url and vote, so each
						// later failure again offers reload.
						progressDialog.show();
						
						Map<String, String> params = new HashMap<String, String>();
						params.put("answer", String.valueOf(vote));
						params.put("session", String.valueOf(sessionId));

						WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url,vote));
						
						dialog.dismiss();
					}
				});
			}
		}
	}

}
