/*
 * A BannerActivity screen that shows TwitterFragment under the Twitter title; the action bar title
 * is set after super.onCreate, when the bar is available.
 */
package com.talnomex.conference.activity;

import android.os.Bundle;

import com.talnomex.conference.fragment.TwitterFragment;
import com.talnomex.webrtc2014.R;

public class TwitterActivity extends BannerActivity {

	public TwitterActivity() {
		// TwitterFragment logs the view and holds the Flurry session itself.
		super(R.layout.places_category, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.twitter_title);
		showFragment(new TwitterFragment());
	}
}
