package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for Google Maps' Marker: one marker added to a map, holding the options it was made from.
 * Each one is its own key (identity equality).
 */
public class Marker {

	private final MarkerOptions options;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}

	/** The marker's own picture, or null for the default pin. */
	public Bitmap getIconBitmap() {
		// Google Maps' Marker has no getter for its icon; only this stub reads it back.
		return options.icon == null ? null : options.icon.bitmap;
	}
}
