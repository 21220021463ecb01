package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' VisibleRegion: the box the camera shows.
 */
public class VisibleRegion {

	/**
	 * Only the bounds, without Google Maps' four corner points.
	 */
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
