/*
 * Shows EventInfoContactsFragment in the shared single-container layout, titled Contact.
 */
package com.talnomex.conference.activity;

import android.os.Bundle;

import com.talnomex.conference.fragment.EventInfoContactsFragment;
import com.talnomex.webrtc2014.R;

public class EventInfoContactsActivity extends BannerActivity {

	public EventInfoContactsActivity() {
		super(R.layout.places_category, "Event info contacts view");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.contact);
		showFragment(new EventInfoContactsFragment());
	}
}
