package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for Google Maps' Projection: gives the region the camera shows.
 */
public class Projection {

	private final VisibleRegion visibleRegion;

	Projection(LatLngBounds cameraBounds) {
		visibleRegion = new VisibleRegion(cameraBounds);
	}

	public VisibleRegion getVisibleRegion() {
		return visibleRegion;
	}
}
