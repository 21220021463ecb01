/*
 * Shows the event's title and details from the event info held by App, reloading that info from
 * its cached file when it is absent. A broadcast receiver turns a chat or news message into an
 * in-app banner inside this fragment's view. It fills the banner text, sets what a click opens,
 * and animates the banner in; a NotificationHandler hides it again five seconds later. The
 * receiver looks up its views in main, so it can handle broadcasts only after onCreateView has
 * inflated the layout.
 */
package com.talnomex.conference.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.ActionBarUtil;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

public class EventInfoAboutFragment extends SherlockFragment{

	//base
	View main;
	
	//gui
	TextView title;
	TextView text;
	
	
	/**
	 * Only types 1 and 3 change the banner; any other type is ignored.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(final Context context, Intent intent) {
			int type = intent.getExtras().getInt("type");
			// 1: private chat message, 3: news
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				
				String msgBody = intent.getExtras().getString("body");
				
				final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
				
				// The listener is replaced on each broadcast, so the most recent message decides
				// which conversation a click opens. A click also hides the banner before starting
				// the activity.
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
						notificationIntent.putExtra("id", personId);
						notificationIntent.putExtra("name", personName);
						notificationIntent.putExtra("image_timestamp", imageTimestamp);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
				
				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				
				notificationBtn.setVisibility(View.VISIBLE);
				
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				
				// Each broadcast posts its own delayed message, so earlier timers still run. A
				// banner shown at 0 s and refilled at 3 s is hidden at 5 s by the first timer.
				NotificationHandler handler = new NotificationHandler(notificationBtn);
				Message msg = new Message();
				handler.sendMessageDelayed(msg, 5000);
			} else if(type == 3) {
				String newMessage = intent.getExtras().getString("message");
				
				final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
				
				// A click on a news banner opens NewsActivity with no extras.
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
				
				// News banners use a fixed header string, and the message goes in the body.
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				
				notificationBtn.setVisibility(View.VISIBLE);
				
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				
				NotificationHandler handler = new NotificationHandler(notificationBtn);
				Message msg = new Message();
				handler.sendMessageDelayed(msg, 5000);
			}
		}
	};	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		main = inflater.inflate(R.layout.event_info_about, container, false);
		initGui();
		return main;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	private void initGui() {
		title=(TextView) main.findViewById(R.id.event_info_about_title);
		text=(TextView) main.findViewById(R.id.event_info_about_text);
		
		initSessionGui();
	}
	
	private void initSessionGui(){
		// After the system ended the app, the event info comes back from its cached file.
		if (App.getEventInfo() == null)
			new JSonParser().getEventInfoFromFile();
		// This relies on getEventInfoFromFile having filled App's event info. The title is
		// rendered from HTML markup, while the details are set as plain text.
		title.setText(Html.fromHtml(App.getEventInfo().getTitle()));
		text.setText(App.getEventInfo().getDetails());
	}
	
	/**
	 * Hides the view it was built with when any message arrives. Built with no Looper argument, it
	 * delivers on the thread that created it, which here is the one running onReceive.
	 */
	public class NotificationHandler extends Handler {
		
		View v;
		
		public NotificationHandler(View v) {
			this.v = v;
		}
		
		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}
	}
	
}
