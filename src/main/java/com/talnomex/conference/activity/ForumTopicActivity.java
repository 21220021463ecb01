/*
 * Hosts the forum topic fragment, passing the intent extras through to it and titling the bar with
 * the topic name or, for id 0, the new-topic string. onHome and onBackPressed share one exit path
 * that, when the screen came from a notification, reopens MainActivity first.
 */
package com.talnomex.conference.activity;

import android.content.Intent;
import android.os.Bundle;

import com.talnomex.conference.fragment.ForumTopicFragment;
import com.talnomex.webrtc2014.R;

/**
 * Hosts ForumTopicFragment on phones, with the extras of PrivateConversationActivity: id (the
 * topic, 0 for a new one), name (its title), image_timestamp, optional from_list, enabled (default
 * true) and NOTIFICATION.
 */
public class ForumTopicActivity extends BannerActivity {

	int fromNotification;

	public ForumTopicActivity() {
		super(R.layout.places_category, "Forum topic view");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		fromNotification = extras.getInt("NOTIFICATION", -1);
		String name = extras.getString("name");
		getSupportActionBar().setTitle(extras.getInt("id") == 0 ? getString(R.string.new_topic) : name);
		showFragment(new ForumTopicFragment(name, extras.getInt("id"),
				extras.getBoolean("from_list", false), extras.getInt("image_timestamp"),
				fromNotification, extras.getBoolean("enabled", true)));
	}

	@Override
	protected void onHome() {
		// NOTIFICATION 1 means the screen was opened from a notification; CLEAR_TOP with
		// SINGLE_TOP brings a running MainActivity forward instead of stacking a new one.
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
}
