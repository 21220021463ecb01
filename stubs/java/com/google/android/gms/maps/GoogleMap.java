package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Stand-in for Google Maps' GoogleMap (a renderer, not rebuilt). It keeps the markers it is given and
 * lists the titled ones on its MapView, where a tap on one counts as a tap on its info window. The
 * camera is the box it was last moved to, which the projection gives back as the visible region.
 */
public class GoogleMap {

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	/** Width and height, in dp, taken for a map not laid out yet. */
	private static final int UNSIZED_DP = 256;

	private final MapView view;
	private final UiSettings uiSettings = new UiSettings();
	private OnInfoWindowClickListener infoWindowClickListener;
	private LatLngBounds camera = new LatLngBounds(new LatLng(-85, -180), new LatLng(85, 180));

	GoogleMap(MapView view) {
		this.view = view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		if (view != null)
			view.showMarker(marker);
		return marker;
	}

	void onInfoWindowClick(Marker marker) {
		if (infoWindowClickListener != null)
			infoWindowClickListener.onInfoWindowClick(marker);
	}

	public void moveCamera(CameraUpdate update) {
		float density = view != null ? view.getResources().getDisplayMetrics().density : 1;
		int width = view != null ? view.getWidth() : 0;
		int height = view != null ? view.getHeight() : 0;
		// A map not laid out yet is taken as a 256 dp square; the real map throws
		// IllegalStateException for a bounds update before layout.
		if (width <= 0 || height <= 0)
			width = height = (int) (UNSIZED_DP * density);
		if (update.bounds != null) {
			// The padding is kept free around the box, so the camera shows a little more than it.
			LatLng sw = update.bounds.southwest;
			LatLng ne = update.bounds.northeast;
			double latSpan = ne.latitude - sw.latitude;
			double lngSpan = ne.longitude - sw.longitude;
			if (2 * update.padding < width && 2 * update.padding < height) {
				latSpan *= (double) height / (height - 2 * update.padding);
				lngSpan *= (double) width / (width - 2 * update.padding);
			}
			camera = box((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2, latSpan, lngSpan);
		} else {
			// At zoom z the whole world is 256 * 2^z dp wide.
			double lngSpan = 360.0 * (width / density) / (UNSIZED_DP * Math.pow(2, update.zoom));
			double latSpan = lngSpan * height / width * Math.cos(Math.toRadians(update.target.latitude));
			camera = box(update.target.latitude, update.target.longitude, latSpan, lngSpan);
		}
	}

	public Projection getProjection() {
		return new Projection(camera);
	}

	/**
	 * Latitude is clamped to ±90, but longitude is left unwrapped, so a wide box can pass ±180.
	 */
	private static LatLngBounds box(double lat, double lng, double latSpan, double lngSpan) {
		return new LatLngBounds(
				new LatLng(Math.max(-90, lat - latSpan / 2), lng - lngSpan / 2),
				new LatLng(Math.min(90, lat + latSpan / 2), lng + lngSpan / 2));
	}
}
