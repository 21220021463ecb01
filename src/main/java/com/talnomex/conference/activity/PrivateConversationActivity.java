/*
 * Hosts a private conversation with one person and keeps that same screen in step with new
 * notifications and push messages. showConversation builds a fresh fragment from an intent's
 * extras. onNewIntent either reloads the current fragment or calls showConversation again, and
 * onPush reloads only for messages from the person on screen. Both comparisons read recipientId
 * from the fragment field.
 */
package com.talnomex.conference.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talnomex.conference.fragment.PrivateConversationFragment;
import com.talnomex.webrtc2014.R;

/**
 * Hosts PrivateConversationFragment on phones. Extras: id, name, image_timestamp, optional
 * from_list, enabled (default true) and NOTIFICATION (1 when opened from the system
 * notification, after which back goes to MainActivity).
 */
public class PrivateConversationActivity extends BannerActivity {

	/**
	 * Replaced whenever a different person's conversation is shown; it is set in onCreate, before
	 * onNewIntent or onPush can read it.
	 */
	PrivateConversationFragment fragment;
	int fromNotification;

	public PrivateConversationActivity() {
		super(R.layout.places_category, "Private conversation view");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showConversation(getIntent());
	}

	private void showConversation(Intent intent) {
		Bundle extras = intent.getExtras();
		fromNotification = extras.getInt("NOTIFICATION", -1);
		String name = extras.getString("name");
		getSupportActionBar().setTitle(name);
		fragment = new PrivateConversationFragment(name, extras.getInt("id"),
				extras.getBoolean("from_list", false), extras.getInt("image_timestamp"),
				fromNotification, extras.getBoolean("enabled", true));
		showFragment(fragment);
	}

	/**
	 * The notification reuses this screen: the same person's thread is fetched again, another
	 * person's thread replaces it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see the newest notification instead of the one
		// that first opened the screen.
		setIntent(intent);
		// A missing id gives -1, which only matches a recipientId of -1.
		if (intent.getIntExtra("id", -1) == fragment.recipientId) {
			fromNotification = intent.getIntExtra("NOTIFICATION", -1);
			fragment.loadMessages();
		} else {
			showConversation(intent);
		}
	}

	@Override
	protected void onHome() {
		// From a notification, MainActivity is brought forward (reused when running, through
		// CLEAR_TOP and SINGLE_TOP) so it lies under this screen once it finishes.
		if (fromNotification == 1) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		onHome();
		super.onBackPressed();
	}

	/**
	 * A message from the person on screen refreshes the thread; one from anyone else shows the
	 * banner, as does news.
	 */
	@Override
	protected void onPush(Context context, Bundle extras) {
		if (extras.getInt("type") == 1 && extras.getInt("id") == fragment.recipientId) {
			fragment.loadMessages();
		} else {
			super.onPush(context, extras);
		}
	}
}
