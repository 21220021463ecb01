/*
 * Base for secondary screens. onCreate applies orientation and theme before super.onCreate, sets
 * the content view and action bar, registers a receiver for the push broadcast and logs the Flurry
 * event; onDestroy unregisters it. A received push goes through onPush, which for known types
 * calls showBanner with a click action that opens the matching screen, and a Handler hides the
 * banner five seconds later. Subclasses pass their layout and event name to the constructor and
 * may override onPush or onHome.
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
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.talnomex.webrtc2014.R;

/**
 * A screen opened from another one: portrait on phones, the event's theme and action bar, home
 * going back, Flurry, and the in-app banner for the pushes that CommonUtilities.displayMessage
 * broadcasts (a private message, type 1, or news, type 3), hidden again after 5 seconds.
 */
public abstract class BannerActivity extends SherlockFragmentActivity {

	private final int layout;
	private final String flurryEvent;

	/**
	 * @param layout the content view; it holds the banner (button_notification_ll)
	 * @param flurryEvent logged on create; null when the screen's fragment does its own Flurry
	 */
	protected BannerActivity(int layout, String flurryEvent) {
		this.layout = layout;
		this.flurryEvent = flurryEvent;
	}

	/**
	 * Sets the content view and the action bar; the subclass then sets the title and the content.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// The theme is set before super.onCreate, since a theme applied after the window's views
		// are created does not reach them.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(layout);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

		// Only broadcasts from senders holding the C2D_MESSAGE permission are received.
		registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), com.talnomex.webrtc2014.Manifest.permission.C2D_MESSAGE, null);

		// The same null check guards the session calls in onStart and onStop, so such screens open
		// no session of their own.
		if (flurryEvent != null) {
			FlurryAgent.onPageView();
			FlurryAgent.logEvent(flurryEvent);
		}
	}

	/** Puts the screen's one fragment in the layout's fragment_container. */
	protected void showFragment(Fragment fragment) {
		// replace, not add, so calling it again swaps the fragment instead of stacking a second
		// one.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (flurryEvent != null) {
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (flurryEvent != null) {
			FlurryAgent.onEndSession(this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onHome();
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			onHome();
			break;
		}
		// Returns false even after handling home, so the menu event is not marked as consumed.
		return false;
	}

	/** The action bar's home: back to the screen that opened this one. */
	protected void onHome() {
		finish();
	}

	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// onReceive runs on the main thread, so onPush may touch views directly.
			onPush(context, intent.getExtras());
		}
	};

	/**
	 * A private message opens its conversation (on tablets MainActivity shows it), news opens
	 * NewsActivity; other pushes are left to the screens that show them.
	 */
	protected void onPush(final Context context, Bundle extras) {
		// Missing int extras read as 0, so a push without a type shows no banner.
		int type = extras.getInt("type");
		if (type == 1) {
			final int personId = extras.getInt("id");
			final String personName = extras.getString("name");
			final int imageTimestamp = extras.getInt("image_timestamp");
			showBanner(context, extras.getString("message"), extras.getString("body"), new OnClickListener() {
				@Override
				public void onClick(View notificationBtn) {
					// Tablets hand the person id to MainActivity; when it is already in the task,
					// CLEAR_TOP closes the screens above it, this one included.
					if (Util.isIfXlarge()) {
						Intent intent = new Intent(context, MainActivity.class);
						intent.putExtra("id_notification", personId);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} else {
						Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
						notificationIntent.putExtra("id", personId);
						notificationIntent.putExtra("name", personName);
						notificationIntent.putExtra("image_timestamp", imageTimestamp);
						// Hidden at once so the banner is gone if the user comes back here.
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				}
			});
		} else if (type == 3) {
			showBanner(context, context.getResources().getString(R.string.news_notif_header),
					extras.getString("message"), new OnClickListener() {
						@Override
						public void onClick(View notificationBtn) {
							Intent notificationIntent = new Intent(context, NewsActivity.class);
							notificationBtn.setVisibility(View.GONE);
							startActivity(notificationIntent);
						}
					});
		}
	}

	private void showBanner(Context context, String title, String body, OnClickListener onClick) {
		// The layout must contain these three ids, or the lookups return null and the calls below
		// fail.
		LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
		TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
		TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
		notificationBtn.setOnClickListener(onClick);
		notifTitle.setText(title);
		notifBody.setText(body);
		notificationBtn.setVisibility(View.VISIBLE);
		notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
		// The Handler is made on the thread calling showBanner, the main thread for a received
		// push, so the hide runs there after 5000 ms.
		new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
	}

	/** Hides the banner when its delayed message arrives. */
	private static class NotificationHandler extends Handler {
		View v;

		NotificationHandler(View v) {
			this.v = v;
		}

		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}
	}
}
