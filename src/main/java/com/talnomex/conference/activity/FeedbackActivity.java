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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

/**
 * FeedbackFragment's screen on phones, titled with the "name" extra (the feedback service takes no
 * category, so "categoryId" is not read): the feedback is fetched, then the buttons open the overall
 * questions, the rates and the additional questions.
 */
public class FeedbackActivity extends SherlockActivity {

	Button overall, ratepanels, additional;

	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(Util.isIfXlarge()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_activity);

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getIntent().getStringExtra("name"));
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

		registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Feedback view");

		overall = (Button) findViewById(R.id.feedback_overall);
		ratepanels = (Button) findViewById(R.id.feedback_rate);
		ratepanels.setText(StringManager.getString(this, "rate_panels_sessions"));
		additional = (Button) findViewById(R.id.feedback_additional);

		overall.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FeedbackActivity.this, QuestionsActivity.class);
				intent.putExtra("type", 1);
				startActivity(intent);
			}
		});
		ratepanels.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(FeedbackActivity.this, RatesActivity.class));
			}
		});
		additional.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FeedbackActivity.this, QuestionsActivity.class);
				intent.putExtra("type", 2);
				startActivity(intent);
			}
		});
		// The buttons stay disabled until the feedback parses.
		overall.setClickable(false);
		additional.setClickable(false);
		ratepanels.setClickable(false);

		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.getting_data_));
		String url = NetworkUtils.FEEDBACK_SERVICE;
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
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

	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			if (parser.getFeedback(response) != null) {
				overall.setClickable(true);
				additional.setClickable(true);
				ratepanels.setClickable(true);
				progressDialog.dismiss();
			} else {
				onError(new WebServiceClient.WebServiceException("response error", false));
			}
		}

		@Override
		public void onError(Exception exception) {
			progressDialog.dismiss();
			final WarningDialog dialog = new WarningDialog(FeedbackActivity.this, "Error", true, true);
			dialog.show();
			dialog.setTitle(getString(R.string.error));
			dialog.setInfoText(getString(R.string.internet_connection_error));
			dialog.setOkButtonText(getString(R.string.reload));
			dialog.setCancelButtonText(getString(R.string.cancel));
			dialog.setOkButtonOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					progressDialog.show();
					WebServiceClient.doGet(url, new WebServiceCallback(url));
					dialog.dismiss();
				}
			});
		}
	}

	public class NotificationHandler extends Handler {

		View v;

		public NotificationHandler(View v) {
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
			int type = intent.getExtras().getInt("type");
			TextView notifTitle;
			TextView notifBody;
			final LinearLayout notificationBtn;

			if (type == 1) {//message
				final String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("timestamp");
				String msgBody = intent.getExtras().getString("body");
				notificationBtn = (LinearLayout)findViewById(R.id.button_notification_ll);
				notifTitle = (TextView)findViewById(R.id.button_notification_title);
				notifBody = (TextView)findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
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
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);

			} else if (type == 3) {//news
				final String newMessage = intent.getExtras().getString("message");
				notificationBtn = (LinearLayout)findViewById(R.id.button_notification_ll);
				notifTitle = (TextView)findViewById(R.id.button_notification_title);
				notifBody = (TextView)findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			}
		}
	};

	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
}
