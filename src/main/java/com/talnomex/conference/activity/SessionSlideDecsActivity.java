/*
 * Lists the slide decks of one conference session. The decks arrive as a serialized list in the
 * "list" intent extra, together with the session "id" and "name". onCreate sets orientation and
 * theme, sets up the action bar, and hands the list to a SlideDecksListAdapter behind the
 * ListView. While the activity exists, DISPLAY_MESSAGE broadcasts slide in a banner for private
 * messages or news, which hides itself after five seconds.
 */
package com.talnomex.conference.activity;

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
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.adapter.SlideDecksListAdapter;
import com.talnomex.conference.model.SlideDeck;
import com.talnomex.webrtc2014.R;

import java.util.ArrayList;
import java.util.List;

public class SessionSlideDecsActivity extends SherlockActivity {

	int sessionId;
	String sessionName;
	SlideDecksListAdapter adapter;
	/**
	 * Filled from the "list" extra in onCreate; it is null if that extra is absent.
	 */
	private List<SlideDeck> slideDecks;
	
	private TextView noDataText;
	private LinearLayout noDataLL;
	private View noDataImg;

	private void initNoData() {
		noDataLL = (LinearLayout) findViewById(R.id.no_data_ll);
		noDataImg = findViewById(R.id.no_data_img);
		noDataText = (TextView) findViewById(R.id.no_data_text);
	}

	/**
	 * The text shown always comes from R.string.no_files; showImg only decides whether the image
	 * is visible.
	 */
	public void showNoData(String text, boolean showImg) {
		
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(getString(R.string.no_files));
	}

	public void hideNoData() {
		
		noDataLL.setVisibility(View.GONE);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both the platform home id and the sliding-menu library's home id close the screen; false
		// is always returned.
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
	public void onCreate(Bundle savedInstanceState) {
		
		// Extra-large screens may rotate; every other screen is locked to portrait.
		if(Util.isIfXlarge()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// The theme must be applied before super.onCreate and setContentView for the inflated
		// views to use it.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slide_decks);

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Deliveries are limited to senders holding the C2D_MESSAGE permission; onDestroy
		// unregisters the receiver.
		registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), com.talnomex.webrtc2014.Manifest.permission.C2D_MESSAGE, null);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		sessionId = getIntent().getIntExtra("id", -1);
		sessionName = getIntent().getStringExtra("name");
		// Unchecked cast: any other Serializable type stored under "list" throws
		// ClassCastException here.
		slideDecks = (ArrayList<SlideDeck>)getIntent().getSerializableExtra("list");

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(sessionName);

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setLogo(R.drawable.menu_icon);
		getSupportActionBar().setIcon(R.drawable.menu_icon);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		
		// The empty icon and logo set after initActionBar replace the menu_icon values set above.
		ActionBarUtil.setTheme();
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		
		//List
		ListView list = (ListView) findViewById(R.id.slide_decks_list);
		
		// The adapter gets the deck list before the ListView is bound to it.
		adapter = new SlideDecksListAdapter(this);
		adapter.setItems(slideDecks);
		
		list.setAdapter(adapter);

		registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), com.talnomex.webrtc2014.Manifest.permission.C2D_MESSAGE, null);
		initNoData();
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Session slidedecs view");
	}

	@Override
	public void onResume() {
				
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// unregisterReceiver throws if the receiver is not registered; the exception is ignored so
		// that super.onDestroy always runs.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Hides its view on whatever message arrives. It is built in onReceive on the main thread, so
	 * it hides the banner there after the delay.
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
			// Only type 1 (private message) and type 3 (news) change the banner; other types are
			// ignored.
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
				notificationBtn = (LinearLayout)findViewById(R.id.button_notification_ll);
				notifTitle = (TextView)findViewById(R.id.button_notification_title);
				notifBody =  (TextView)findViewById(R.id.button_notification_body);
				
				notificationBtn.setOnClickListener(new OnClickListener()  {
					
					@Override
					public void onClick(View v) {
						// Extra-large screens return to MainActivity with CLEAR_TOP and the person
						// id as "id_notification". Smaller screens hide the banner and open
						// PrivateConversationActivity with id, name and image timestamp.
						if(Util.isIfXlarge()){
							Intent intent = new Intent(context, MainActivity.class);
							intent.putExtra("id_notification", personId);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
							startActivity(intent);
						}
						else {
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
				// Each broadcast schedules its own hide 5000 ms later, whether or not the banner
				// was tapped.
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
				
				// News banners use a fixed header from resources as the title and the broadcast
				// text as the body.
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);	
			}
		}
	};

}
