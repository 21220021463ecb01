/*
 * Shows the event's places in Map and List action bar tabs. Both fragments report a chosen place
 * through lPlacesMapComm, which opens that place's screen. The places come from App's event info,
 * which is reloaded from the cached file when absent. When there are no places, a no-places
 * message is shown instead.
 */
package com.talnomex.conference.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.talnomex.conference.App;
import com.talnomex.conference.fragment.EventPlacesListFragment;
import com.talnomex.conference.fragment.EventPlacesMapFragment;
import com.talnomex.conference.fragment.EventPlacesMapFragment.PlacesMapCommunicationInterface;
import com.talnomex.conference.fragment.NoDataFragment;
import com.talnomex.conference.model.Place;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

public class EventInfoMapActivity extends BannerActivity {

	/**
	 * Both the map and list fragments get this same listener.
	 */
	private PlacesMapCommunicationInterface lPlacesMapComm = new PlacesMapCommunicationInterface() {

		@Override
		public void onPlaceChosen(Place place) {
			Intent intent = new Intent(EventInfoMapActivity.this,
					EventInfoPlaceActivity.class);
			intent.putExtra(EventInfoPlaceActivity.PLACE_ID, place.getId());
			startActivity(intent);
		}
	};

	public EventInfoMapActivity() {
		super(R.layout.places_category, "Event info map view");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.directions);
		// After the system ended the app, the event info comes back from its cached file.
		if (App.getEventInfo() == null)
			new JSonParser().getEventInfoFromFile();
		initMapListTabs();
	}

	private void initMapListTabs() {
		// No places, whether null or empty, shows the no-data fragment instead of the tabs.
		if (App.getEventInfo().getPlaces() != null
				&& !App.getEventInfo().getPlaces().isEmpty()) {
			final ActionBar ab = getSupportActionBar();

			// Clears any existing tabs before adding Map and List.
			ab.removeAllTabs();

			TabListener listener = new TabListener() {

				@Override
				public void onTabUnselected(Tab tab, FragmentTransaction ft) {

				}

				@Override
				public void onTabSelected(Tab tab, FragmentTransaction ft) {
					// The tab is chosen by its label; any label other than the map string gets the
					// list.
					if (tab.getText().equals(
							getResources().getString(R.string.map))) {
						EventPlacesMapFragment mapFragment = new EventPlacesMapFragment();
						mapFragment.setCommInterface(lPlacesMapComm);
						ft.replace(R.id.fragment_container, mapFragment);
					} else {
						EventPlacesListFragment listFragment = new EventPlacesListFragment();
						listFragment.setCommInterface(lPlacesMapComm);
						ft.replace(R.id.fragment_container, listFragment);
					}
				}

				@Override
				public void onTabReselected(Tab tab, FragmentTransaction ft) {

				}
			};

			// Tabs mode is set before the tabs are added.
			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			Tab mapTab = ab.newTab();
			mapTab.setText(R.string.map);
			mapTab.setTabListener(listener);

			Tab listTab = ab.newTab();
			listTab.setText(R.string.list);
			listTab.setTabListener(listener);

			// The first tab added becomes selected, so the map shows first.
			ab.addTab(mapTab);

			ab.addTab(listTab);
		} else {
			NoDataFragment noDataFrag = new NoDataFragment();
			noDataFrag.setText(getString(R.string.no_places));
			showFragment(noDataFrag);
		}
	}
}
