/*
 * Plots every place of a category on a map and reports info-window taps through the communication
 * callback. onCreateView adds one marker per place, keeps a marker-to-place map, and builds bounds
 * covering all places. onResume fits the camera to those bounds, with 40dp padding the first time,
 * then enables gestures. onPause stores the visible region for later resumes.
 */
package com.talnomex.conference.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Calculation;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PlacesCategoryMapFragment extends SupportMapFragment {

	/**
	 * Filled as markers are added, so an info-window tap can be turned back into its Place.
	 */
	private Map<Marker, Place> mMap = new HashMap<Marker, Place>();

	private EventPlacesMapFragment.PlacesMapCommunicationInterface mComm;

	ImageManager imgManager;

	private ArrayList<Place> places = new ArrayList<Place>();
	private PinFactory pinFactory;
	private LatLngBounds mBounds;
	private boolean firstRun;

	/**
	 * Without a callback the tap is ignored; otherwise the tapped marker's place is passed on.
	 */
	private GoogleMap.OnInfoWindowClickListener lOnWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
		public void onInfoWindowClick(Marker marker) {
			if (mComm != null) {
				Place place = mMap.get(marker);
				mComm.onPlaceChosen(place);
			}
		}
	};

	public void setCommInterface(EventPlacesMapFragment.PlacesMapCommunicationInterface activity) {
		this.mComm = activity;
	}

	/**
	 * Must be called before onCreateView, because markers are rendered only once, during view
	 * creation.
	 */
	public void setData(ArrayList<Place> places) {
		this.places = places;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle b) {
		pinFactory = new PinFactory(getActivity());
		final View view = super.onCreateView(inflater, container, b);

		setMapTransparent((ViewGroup) view);

		initMap();
		firstRun = true;
		return view;
	}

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
		map.getUiSettings().setAllGesturesEnabled(false);
	}

	private void renderMarkers() {
		// With no places, no markers are drawn and mBounds stays null, so onResume leaves the
		// camera alone.
		if (places == null || places.isEmpty()) {
			return;
		}

		GoogleMap map = getMap();
		imgManager = ImageManager.getInstance();

		/* Builder of map bounds. */
		LatLngBounds.Builder b = new LatLngBounds.Builder();

		for (Place place : places) {

			/* Get the marker. */
			Bitmap marker = null;

			/* Generate the hash id from the url and timestamp. */
			String hash = "" + String.valueOf(place.getImgUrl().hashCode())
					+ String.valueOf(place.getTimestamp());

			LogUtil.logD("rendering marker " + place.getImgUrl() + " hash");

			// A cached bitmap becomes a custom pin; a miss uses the map's default marker.
			Bitmap bm = imgManager.getSavedBitmap(hash);
			if (bm != null) {
				marker = pinFactory.generateOfferMarker(bm);
			}

			double lat = Double.parseDouble(place.getLat());
			double lon = Double.parseDouble(place.getLon());
			LatLng loc = new LatLng(lat, lon);


			Marker added = null;
			if (marker == null) {
				added = map.addMarker(new MarkerOptions()
						.position(loc).title(place.getName())
						.snippet(place.getAddress()));
			} else {
				added = map.addMarker(new MarkerOptions()
						.position(loc).title(place.getName())
						.snippet(place.getAddress())
						.icon(BitmapDescriptorFactory.fromBitmap(marker)));
			}
			// Keyed by the Marker object that addMarker returns, which is what the info-window
			// listener receives.
			mMap.put(added, place);
			b.include(loc);
		}

		// Covers every place; with a single place the bounds collapse to that one point.
		mBounds = b.build();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mBounds != null) {
			getView().post(new Runnable() {
				public void run() {
					if (firstRun) {
						firstRun = false;
						// The first fit uses 40dp of padding in pixels, keeping edge markers clear
						// of the view border. Later fits restore the saved region with no padding.
						getMap().moveCamera(
								CameraUpdateFactory.newLatLngBounds(mBounds,
										(int) Calculation.convertDpToPixel(
												40f, getActivity())));
					} else {
						getMap().moveCamera(
								CameraUpdateFactory.newLatLngBounds(mBounds, 0));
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
		// Captures the visible region so a later resume restores the user's pan and zoom instead
		// of refitting to all markers.
		mBounds = getMap().getProjection().getVisibleRegion().latLngBounds;
	}
}
