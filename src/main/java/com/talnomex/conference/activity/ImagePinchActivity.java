/*
 * Shows the fixed floor plan image "floor_plan.jpg" in ImageFragment under the map-plan title;
 * nothing is read from the intent.
 */
package com.talnomex.conference.activity;

import android.os.Bundle;

import com.talnomex.conference.fragment.ImageFragment;
import com.talnomex.webrtc2014.R;

public class ImagePinchActivity extends BannerActivity {

	public ImagePinchActivity() {
		super(R.layout.places_category, "Floor plan view");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.map_plan);
		ImageFragment fragment = new ImageFragment();
		fragment.setImage("floor_plan.jpg");
		showFragment(fragment);
	}
}
