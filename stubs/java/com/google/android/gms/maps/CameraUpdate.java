package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Maps' CameraUpdate: either a box to show (with padding in pixels) or a centre
 * with a zoom level.
 */
public class CameraUpdate {

	final LatLngBounds bounds;
	final int padding;
	final LatLng target;
	final float zoom;

	CameraUpdate(LatLngBounds bounds, int padding, LatLng target, float zoom) {
		this.bounds = bounds;
		this.padding = padding;
		this.target = target;
		this.zoom = zoom;
	}
}
