package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for Google Maps' SupportMapFragment: a fragment whose view is a stand-in MapView, with a
 * new map for each view it makes.
 */
public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MapView view = new MapView(getActivity(), null);
		map = view.getMap();
		return view;
	}

	/**
	 * Before onCreateView this makes a viewless map, where the real one returns null.
	 */
	public GoogleMap getMap() {
		if (map == null)
			map = new GoogleMap(null);
		return map;
	}
}
