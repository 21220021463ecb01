/*
 * Shows the color categories stored in preferences as a list and rebuilds that list on every
 * resume. onCreateView creates the list and its CategoriesListAdapter, so it must run before
 * onResume. onResume reads the category count, then each category's id, name and color, and hands
 * the new list to the adapter. The no-data panel views are bound when the view is created and are
 * toggled through showNoData and hideNoData.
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
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.PreferencesUtil;
import com.slidingmenu.lib.R;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.CategoriesListAdapter;
import com.talnomex.conference.model.ColorCategory;

import java.util.ArrayList;
import java.util.List;

public class CategoriesFragment extends SherlockFragment {

	/**
	 * Set only when the host activity is a MainActivity; otherwise it stays null.
	 */
	MainActivity mainAct;
	CategoriesListAdapter adapter;

	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;

	@Override
	public void onPause() {
		// Turns off the custom action bar view while this fragment is not in front.
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// Every branch delegates to the superclass, so the result is always whatever super
		// returns.
		switch (item.getItemId()) {
		case android.R.id.home:
			result = super.onOptionsItemSelected(item);
			break;
		case R.id.abs__home:
			result = super.onOptionsItemSelected(item);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;

	}

	@Override
	public void onResume() {
		List<ColorCategory> tempList = new ArrayList<ColorCategory>();
		// Ids are read by position, then name and color are read by id. With a count of 2 and
		// COLOR_CAT_ID_0 holding 7, the first entry reads COLOR_CAT_NAME_7 and COLOR_CAT_COLOR_7.
		int count = PreferencesUtil.getInt("COLOR_CAT_COUNT");
		for (int i = 0; i < count; i++) {
			int id = PreferencesUtil.getInt("COLOR_CAT_ID_" + i);
			ColorCategory cc = new ColorCategory(id,
					PreferencesUtil.getString("COLOR_CAT_NAME_" + id),
					PreferencesUtil.getInt("COLOR_CAT_COLOR_" + id));
			tempList.add(cc);
		}

		// The list is replaced as a whole, so deletions or reordering in preferences show up on
		// the next resume.
		adapter.setItems(tempList);
		adapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across configuration changes, so onCreate is not called again when
		// the activity is recreated.
		setRetainInstance(true);
		if (getActivity() instanceof MainActivity) {
			mainAct = (MainActivity) getActivity();
		}
		setHasOptionsMenu(true);
	}

	private void initNoData(View view) {
		noDataLL = (LinearLayout) view.findViewById(com.talnomex.webrtc2014.R.id.no_data_ll);
		noDataImg = view.findViewById(com.talnomex.webrtc2014.R.id.no_data_img);
		noDataText = (TextView) view.findViewById(com.talnomex.webrtc2014.R.id.no_data_text);
	}

	public void showNoData(String text, boolean imageVisible) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(imageVisible ? View.VISIBLE : View.GONE);
		// The label is set from the no_favorites string resource; imageVisible only decides
		// whether the image shows.
		noDataText.setText(com.talnomex.webrtc2014.R.string.no_favorites);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(com.talnomex.webrtc2014.R.layout.schedule_new, container, false);
		initNoData(view);
		ListView listView = (ListView) view.findViewById(com.talnomex.webrtc2014.R.id.schedule_list);
		adapter = new CategoriesListAdapter(getActivity());
		// This cast is unchecked, so the host must be a MainActivity or it throws
		// ClassCastException.
		MainActivity mainActivity = (MainActivity) getActivity();
		// A non-null contentDetails switches the adapter into its xlarge mode.
		if (mainActivity.contentDetails!=null) {
			adapter.xlarge = true;
		}
		 
		listView.setAdapter(adapter);

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

}
