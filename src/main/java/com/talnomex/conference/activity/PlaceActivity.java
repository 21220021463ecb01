/*
 * Shows one place in PlaceFragment under the fixed place-info title. The Place serialized into the
 * "place" extra is handed to the fragment before it is shown.
 */
package com.talnomex.conference.activity;

import android.os.Bundle;

import com.talnomex.conference.fragment.PlaceFragment;
import com.talnomex.conference.model.Place;
import com.talnomex.webrtc2014.R;

public class PlaceActivity extends BannerActivity {

	public PlaceActivity() {
		super(R.layout.places_category, "Place view");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.info_place_title);
		PlaceFragment fragment = new PlaceFragment();
		fragment.setPlace((Place) getIntent().getSerializableExtra("place"));
		showFragment(fragment);
	}
}
