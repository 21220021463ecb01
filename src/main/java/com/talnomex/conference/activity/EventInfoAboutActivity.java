/*
 * Shows EventInfoAboutFragment in the shared single-container layout, titled About.
 */
package com.talnomex.conference.activity;

import android.os.Bundle;

import com.talnomex.conference.fragment.EventInfoAboutFragment;
import com.talnomex.webrtc2014.R;

public class EventInfoAboutActivity extends BannerActivity {

	public EventInfoAboutActivity() {
		super(R.layout.places_category, "Event info about view");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.about);
		showFragment(new EventInfoAboutFragment());
	}
}
