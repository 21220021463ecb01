/*
 * Shows a single place as a marker on an embedded map, with an overlaid button that opens driving
 * directions to it. onCreateView builds the map, makes its surfaces transparent, adds the marker,
 * and records bounds in mBounds. onResume moves the camera once the view is posted and enables
 * gestures. onPause saves the visible region so later resumes return to it.
 */
package com.talnomex.conference.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.LogUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talnomex.conference.model.Place;
import com.talnomex.webrtc2014.R;

public class PlaceMapFragment extends SupportMapFragment {

	ImageManager imgManager;
	Button openInMaps;
	/**
	 * Set true when the view is created and cleared after the first camera move or on pause, so
	 * only the first display uses the fixed zoom.
	 */
	private boolean firstRun;

	private Place place;
	private PinFactory pinFactory;

	/**
	 * Tapping the marker's info window navigates back, as if the back key were pressed.
	 */
	private GoogleMap.OnInfoWindowClickListener lOnWindowClickListener = new GoogleMap.OnInfoWindowClickListener(){
		public void onInfoWindowClick(Marker marker) {
			// user clicked inside info window
			getActivity().onBackPressed();
		}
	};

	/** Map bounds. */
	private LatLngBounds mBounds;

	public void setPlace(Place place) {
		this.place = place;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
		pinFactory = new PinFactory(getActivity());
		// The superclass creates the map view; getMap is only usable after this call.
		final View view = super.onCreateView(inflater, container, b);

		setMapTransparent((ViewGroup) view);

		// Markers are rendered here, inside onCreateView, so setPlace must already have been
		// called.
		initMap();
		firstRun = true;

		// The button layout is inflated with no parent and added on top of the map's own view
		// group.
		View v = inflater.inflate(R.layout.map_show_btn, null);
		((ViewGroup) view).addView(v);
		
		openInMaps = (Button) view.findViewById(R.id.directions_info_open_in_maps);
		openInMaps.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	    		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
	    		    Uri.parse("http://maps.google.com/maps?daddr=" + place.getLat() + "," + place.getLon()));
	    		startActivity(intent);
			}
		});


		return view;

	}

	/**
	 * Walks the view tree depth-first and gives every SurfaceView a fully transparent background.
	 */
	private void setMapTransparent(ViewGroup group) {
		int childCount = group.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup) {
				setMapTransparent((ViewGroup) child);
			} else if (child instanceof SurfaceView) {
				child.setBackgroundColor(0x00000000);
			}
		}
	}

	private void initMap() {
		GoogleMap map = getMap();
		map.getUiSettings().setZoomControlsEnabled(false);

		renderMarkers();
		map.setOnInfoWindowClickListener(lOnWindowClickListener);
		// Gestures stay off during setup and are switched on in onResume.
		map.getUiSettings().setAllGesturesEnabled(false);
	}

	private void renderMarkers() {
		// With no place, no marker is drawn and mBounds stays null, so onResume skips the camera
		// move.
		if (place != null) {
			GoogleMap map = getMap();
			imgManager = ImageManager.getInstance();
			/* Builder of map bounds. */
			LatLngBounds.Builder b = new LatLngBounds.Builder();

			/* Get the marker. */
			Bitmap marker = null;

			/* Generate the hash id from the url and timestamp. */
			String hash = "" + String.valueOf(place.getImgUrl().hashCode()) + String.valueOf(place.getTimestamp());
			// The cache key joins the image URL's hashCode with the timestamp; hashCode 123 and
			// timestamp 456 give "123456". A cache miss falls back to the default pin.
			LogUtil.logD("rendering marker " + place.getImgUrl() + " hash");

			Bitmap bm = imgManager.getSavedBitmap(hash);
			if (bm != null) {
				marker = pinFactory.generateOfferMarker(bm);
			}
			// parseDouble throws NumberFormatException if the stored coordinates are not numeric.
			double lat = Double.parseDouble(place.getLat());
			double lon = Double.parseDouble(place.getLon());
			LatLng loc = new LatLng(lat, lon);

			if (marker == null) {
				map.addMarker(new MarkerOptions().position(loc).title(place.getName()).snippet(place.getAddress()));
			} else {
				map.addMarker(new MarkerOptions().position(loc).title(place.getName()).snippet(place.getAddress()).icon(BitmapDescriptorFactory.fromBitmap(marker)));
			}

			b.include(loc);
			mBounds = b.build();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mBounds != null) {
			// Posting defers the camera move until the view is laid out. The first run centres on
			// the place at zoom 16; later runs restore the saved bounds with no padding.
			getView().post(new Runnable() {
				public void run() {
					if (firstRun) {
						firstRun = false;
						getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(place.getLat()), Double.parseDouble(place.getLon())), 16));
					} else {
						getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(mBounds, 0));
					}
				}
			});
		}
		getMap().getUiSettings().setAllGesturesEnabled(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		firstRun = false;
		// Saves what is currently on screen, so the next resume restores the user's view instead
		// of the initial zoom.
		mBounds = getMap().getProjection().getVisibleRegion().latLngBounds;
	}
}
