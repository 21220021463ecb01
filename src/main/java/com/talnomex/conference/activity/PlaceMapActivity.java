/*
 * Shows the map for one place under the fixed map title. The Place serialized into the "place"
 * extra is handed to PlaceMapFragment before it is shown.
 */
package com.talnomex.conference.activity;

import android.os.Bundle;

import com.talnomex.conference.fragment.PlaceMapFragment;
import com.talnomex.conference.model.Place;
import com.talnomex.webrtc2014.R;

public class PlaceMapActivity extends BannerActivity {

	public PlaceMapActivity() {
		super(R.layout.places_category, "Place map view");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.map);
		PlaceMapFragment fragment = new PlaceMapFragment();
		fragment.setPlace((Place) getIntent().getSerializableExtra("place"));
		showFragment(fragment);
	}
}
