/*
 * Lists a category's places through PlacesCategoryAdapter, handing the adapter the shared
 * communication callback, and owns a no-data panel that callers can show or hide.
 */
package com.talnomex.conference.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.ActionBarUtil;
import com.talnomex.conference.adapter.PlacesCategoryAdapter;
import com.talnomex.conference.model.Place;
import com.talnomex.webrtc2014.R;

import java.util.ArrayList;

public class PlacesCategoryListFragment extends SherlockFragment {

	ListView list;
	PlacesCategoryAdapter adapter;

	private ArrayList<Place> places = new ArrayList<Place>();

	/**
	 * Must be set before onCreateView, because the adapter receives it only when it is
	 * constructed.
	 */
	private EventPlacesMapFragment.PlacesMapCommunicationInterface mComm;

	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;

	private void initNoData(View main) {
		noDataLL = (LinearLayout) main.findViewById(R.id.no_data_ll);
		noDataImg = main.findViewById(R.id.no_data_img);
		noDataText = (TextView) main.findViewById(R.id.no_data_text);
	}

	/**
	 * Works only after onCreateView, since initNoData assigns these views there.
	 */
	public void showNoData(String msg, boolean showImage) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImage ? View.VISIBLE : View.GONE);
		noDataText.setText(msg);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.placescategory, container, false);

		initNoData(v);

		list = (ListView) v.findViewById(R.id.listview);
		adapter = new PlacesCategoryAdapter(getActivity(), mComm);
		list.setAdapter(adapter);
		adapter.setItems(places);
		
		return v;
	}

	@Override
	public void onResume() {
		// Pushing the list again on resume shows any data given to setData after the view was
		// built; a null list from setData is skipped.
		if (places != null) {
			adapter.setItems(places);
		}
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
	}

	public void setCommInterface(EventPlacesMapFragment.PlacesMapCommunicationInterface activity) {
		this.mComm = activity;
	}
	
	/**
	 * Only stores the list; it appears at the next onCreateView or onResume.
	 */
	public void setData(ArrayList<Place> places) {
		this.places = places;
	}
}
