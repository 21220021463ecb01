/*
 * Shows RatesFragment under a title looked up through StringManager by "rate_panels_sessions", the
 * same key FeedbackActivity uses for the button that opens this screen.
 */
package com.talnomex.conference.activity;

import android.os.Bundle;

import com.jalvito.util.StringManager;
import com.talnomex.conference.fragment.RatesFragment;
import com.talnomex.webrtc2014.R;

/**
 * The session and panel rates on phones: hosts RatesFragment.
 */
public class RatesActivity extends BannerActivity {

	public RatesActivity() {
		super(R.layout.places_category, "Rates view");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(StringManager.getString(this, "rate_panels_sessions"));
		showFragment(new RatesFragment());
	}
}
