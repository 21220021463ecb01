/*
 * Shows the event places as markers on a map and keeps a marker-to-place table so that taps on an
 * info window reach the communication interface. onCreateView creates the pin factory, makes the
 * map surfaces transparent, then renders the markers and collects their bounds. onResume moves the
 * camera to those bounds, with 40dp padding on the first run and no padding after that. onPause
 * replaces the bounds with the currently visible region, so returning restores the view. Gestures
 * are off during setup and are switched on in onResume.
 */
package com.talnomex.conference.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talnomex.conference.App;
import com.talnomex.conference.model.Place;
import com.talnomex.conference.parser.JSonParser;

import java.util.HashMap;
import java.util.Map;

public class EventPlacesMapFragment extends SupportMapFragment{
 
	/**
	 * Set true when the view is created and cleared by the first camera move or by a pause.
	 */
	private boolean firstRun;
	private PlacesMapCommunicationInterface mComm;
	/**
	 * Filled only by renderMarkers; used to find the place behind a clicked info window.
	 */
	private Map<Marker, Place> mMap = new HashMap<Marker,Place>();
    private PinFactory pinFactory;
	/**
	 * Remains null when there are no places, and in that case onResume does not move the camera.
	 */
	private LatLngBounds mBounds;
	public void setCommInterface( PlacesMapCommunicationInterface mPlacesMapComm) {
		
		mComm = mPlacesMapComm;
		
	}
	ImageManager imgManager;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must be created before initMap, because renderMarkers uses it to build the pin bitmaps.
		pinFactory = new PinFactory(getActivity());
	    View v = super.onCreateView(inflater, container, savedInstanceState);
	    // pass the super view to method, its a viewgroup
	    setMapTransparent((ViewGroup) v);
		initMap();
	    firstRun = true;

		return v;
	}

	/**
	 * Walks the view tree recursively, giving each SurfaceView a transparent background and
	 * descending into nested groups.
	 */
	private void setMapTransparent(ViewGroup group) {
	    int childCount = group.getChildCount();
	    for (int i = 0; i < childCount; i++) {
	        View child = group.getChildAt(i);

	        if (child instanceof ViewGroup)
	            setMapTransparent((ViewGroup)child);
	        else if  (child instanceof SurfaceView)
	            child.setBackgroundColor(Color.TRANSPARENT);
	    }
	}
	
	private void initMap(){
    	
    	GoogleMap map = getMap();
        map.getUiSettings().setZoomControlsEnabled(false);
    	renderMarkers();
    	
    	map.setOnInfoWindowClickListener(lOnWindowClickListener);
    	map.getUiSettings().setAllGesturesEnabled(false);
    }
	
	



	private OnInfoWindowClickListener lOnWindowClickListener = new OnInfoWindowClickListener() {

		public void onInfoWindowClick(Marker marker) {
			// Does nothing while no interface has been set.
			if(mComm!=null){
				Place place =mMap.get(marker);
				mComm.onPlaceChosen(place);
			}
		}
	};
	
	private void renderMarkers(){
		// After the system ended the app, the event info comes back from its cached file.
		if(App.getEventInfo() == null)
			new JSonParser().getEventInfoFromFile();
		// A null or empty place list adds no markers and leaves mBounds null.
		if(App.getEventInfo().getPlaces()!=null && !App.getEventInfo().getPlaces().isEmpty()){
			GoogleMap map = getMap();
	        imgManager = ImageManager.getInstance();
	        // Adding markers on map
	        Marker m;
	        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        
		    for (Place place : App.getEventInfo().getPlaces()) {
		    	// Uses the same key format as the list fragment, so a bitmap saved there is found
		    	// here.
		    	String hashId = String.valueOf(place.getImgUrl().hashCode())+String.valueOf(place.getTimestamp());

		    	LogUtil.logD("rendering marker "+place.getImgUrl() + " hash");
		    	Bitmap marker = null;
		    	// A custom pin is built only for a positive timestamp with a saved bitmap;
		    	// otherwise the marker keeps the default icon.
		    	if(place.getTimestamp() > 0){
		    		

					Bitmap bmp = imgManager.getSavedBitmap(hashId);
					if (bmp != null){
						marker = pinFactory.generateOfferMarker(bmp);
					}
		    	}
				// parseDouble throws NumberFormatException on text that is not numeric.
				double lat = Double.parseDouble(place.getLat());
				double lon = Double.parseDouble(place.getLon());
				LatLng latLng = new LatLng(lat, lon);
				if(marker == null){
					m = map.addMarker(new MarkerOptions()
				    .position(latLng)
				    .title(place.getName())
				    .snippet(place.getAddress()));
				}else 
					m = map.addMarker(new MarkerOptions()
				    .position(latLng)
				    .title(place.getName())
				    .snippet(place.getAddress())
				    .icon(BitmapDescriptorFactory.fromBitmap(marker)));
		    	
				
			
		    	mMap.put(m, place);
		    	boundsBuilder.include(latLng);

		    }
		    // Builds bounds that enclose every marker; build needs at least one point, which the
		    // emptiness check above guarantees.
		    mBounds = boundsBuilder.build();

		}
	}

	
	
	
    @Override
    public void onResume() {
    	super.onResume();
    	if(mBounds !=null){
	    	// Posted so that it runs after layout, because newLatLngBounds with padding needs the
	    	// map view to have a size.
	    	getView().post(new Runnable() {
				
				public void run() {
					if(firstRun){
						firstRun = false;
						 // The first run fits all markers with 40dp of padding; later runs reuse
						 // the region saved on pause with no padding.
						 getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(mBounds, (int) Calculation.convertDpToPixel(40, getActivity()))); 
					} else 
						getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(mBounds, 0));
							
				}
			});
    	}
    	getMap().getUiSettings().setAllGesturesEnabled(true);
    }
    
	@Override
	public void onPause() {
		super.onPause();
		firstRun = false;
		// Saves the visible region so that the next onResume puts the camera back where the user
		// left it.
		mBounds = getMap().getProjection().getVisibleRegion().latLngBounds;
	}
	
	/**
	 * Implemented by the host; both place fragments call onPlaceChosen when a place is picked.
	 */
	public interface PlacesMapCommunicationInterface {
		  public void onPlaceChosen(Place place);
		}
    
}
