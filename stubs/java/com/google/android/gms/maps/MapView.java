package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

/**
 * Stand-in for Google Maps' MapView (a renderer, not rebuilt): a plain area that draws no map. It
 * lists the titled markers of its GoogleMap as labels; tapping a label is a tap on that marker's
 * info window.
 */
public class MapView extends FrameLayout {

	private final GoogleMap map;
	private final LinearLayout labels;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFE6E2D6);
		int pad = dp(8);
		labels = new LinearLayout(context);
		labels.setOrientation(LinearLayout.VERTICAL);
		labels.setPadding(pad, pad, pad, pad);
		addView(labels, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		map = new GoogleMap(this);
	}

	/**
	 * These lifecycle calls are ignored; the real view needs them forwarded to load and draw its
	 * map.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	/**
	 * This is never null, while the real getMap can return null when the map is not ready.
	 */
	public GoogleMap getMap() {
		return map;
	}

	void showMarker(final Marker marker) {
		if (TextUtils.isEmpty(marker.getTitle()))
			return;
		TextView label = new TextView(getContext());
		label.setText(TextUtils.isEmpty(marker.getSnippet()) ? marker.getTitle()
				: marker.getTitle() + "\n" + marker.getSnippet());
		label.setTextColor(Color.BLACK);
		label.setBackgroundColor(Color.WHITE);
		label.setPadding(dp(6), dp(4), dp(6), dp(4));
		Bitmap icon = marker.getIconBitmap();
		if (icon != null) {
			label.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), icon), null, null, null);
			label.setCompoundDrawablePadding(dp(6));
		}
		label.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				map.onInfoWindowClick(marker);
			}
		});
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.bottomMargin = dp(4);
		labels.addView(label, params);
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density);
	}
}
