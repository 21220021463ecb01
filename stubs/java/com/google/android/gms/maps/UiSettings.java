package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UiSettings: the stand-in map has no zoom controls and no gestures, so
 * there is nothing to switch.
 */
public class UiSettings {

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setAllGesturesEnabled(boolean enabled) {
	}
}
