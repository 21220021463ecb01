/*
 * Turns a bitmap into a map-marker bitmap by placing it in the map_marker layout and capturing
 * that layout's drawing cache. The constructor inflates the layout once, and every
 * generateOfferMarker call reuses it, so calls share one view and the last image stays set in it.
 */
package com.talnomex.conference.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talnomex.webrtc2014.R;

public class PinFactory {

  private ImageView imgView;
  private FrameLayout markerLayout;

  public PinFactory(Context ctx) {

    LayoutInflater inflater =
        (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    markerLayout =
        (FrameLayout) inflater.inflate(R.layout.map_marker, null);
    imgView = (ImageView) markerLayout.findViewById(R.id.photo_container);
    markerLayout.setDrawingCacheEnabled(true);
  }

	public Bitmap generateOfferMarker(Bitmap bmp) {

    Bitmap viewCapture = null;
    // Drops the previous capture so the cache is rebuilt with the new image.
    markerLayout.destroyDrawingCache();
    
    imgView.setImageBitmap(bmp);

    // The layout is never attached to a window, so it is measured with unspecified specs to take
    // its natural size and then laid out at that size.
    markerLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    markerLayout.layout(0, 0, markerLayout.getMeasuredWidth(), markerLayout.getMeasuredHeight());
    markerLayout.buildDrawingCache(true);
    // Returns null when no cache could be built, so callers must check the result.
    if (markerLayout.getDrawingCache() != null) {
      viewCapture = Bitmap.createBitmap(markerLayout.getDrawingCache());
    } else {
      Log.d("CustomMapMarkers", "Item * generateMarker *** getDrawingCache is null");
    }

    return viewCapture;
  }
}
