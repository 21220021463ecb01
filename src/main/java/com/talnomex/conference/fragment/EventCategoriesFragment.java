/*
 * Lists the stored color categories of one type and opens a category's details when one is tapped.
 * The type defaults to 1 and is applied only while onCreateView builds the list, so setType must
 * be called before the view is created; later calls do not refilter. When the host MainActivity
 * has a detail pane (contentDetails non-null), a tap replaces that pane with an
 * EventInfoCategoryFragment, and the first category is shown there at once. Otherwise a tap starts
 * EventInfoCategoryActivity with the id in the categoryId extra.
 */
package com.talnomex.conference.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.activity.EventInfoCategoryActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.EventCategoriesListAdapter;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.webrtc2014.R;

import java.util.ArrayList;
import java.util.List;

public class EventCategoriesFragment extends SherlockFragment {

	EventCategoriesListAdapter adapter;

	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;

	/**
	 * Category type to keep in the list; it is compared with each ColorCategory's getType().
	 */
	private int type = 1;

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	private void initNoData(View view) {
		noDataLL = (LinearLayout) view.findViewById(R.id.no_data_ll);
		noDataImg = view.findViewById(R.id.no_data_img);
		noDataText = (TextView) view.findViewById(R.id.no_data_text);
	}

	public void showNoData(String text, boolean imageVisible) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(imageVisible ? View.VISIBLE : View.GONE);
		// The label is set from the no_files string resource; the image shows only when
		// imageVisible is true.
		noDataText.setText(R.string.no_files);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.schedule_new, container, false);
		// Hides the legend and its divider that the shared schedule_new layout contains.
		view.findViewById(R.id.legend_divider).setVisibility(View.GONE);
		TextView legend = (TextView) view.findViewById(R.id.legend);
		legend.setVisibility(View.GONE);
		// This cast is unchecked, so the host must be a MainActivity.
		MainActivity mainActivity = (MainActivity) getActivity();
		adapter = new EventCategoriesListAdapter(getActivity());
		if (mainActivity.contentDetails!=null) {
			adapter.xlarge = true;
		}
		ListView listView = (ListView) view.findViewById(R.id.schedule_list);
		listView.setAdapter(adapter);

		List<ColorCategory> tempList = new ArrayList<ColorCategory>();
		// Reads the count, then each id by position and its name and color by id. Only matching
		// types are kept: with stored types 1, 2, 1 and type 1, the list holds the first and third
		// categories.
		int count = PreferencesUtil.getInt("COLOR_CAT_COUNT");
		for (int i = 0; i < count; i++) {
			int id = PreferencesUtil.getInt("COLOR_CAT_ID_" + i);
			ColorCategory cc = new ColorCategory(id,
					PreferencesUtil.getString("COLOR_CAT_NAME_" + id),
					PreferencesUtil.getInt("COLOR_CAT_COLOR_" + id));
			if (cc.getType() == type) {
				tempList.add(cc);
			}
		}

		adapter.setItems(tempList);
		adapter.notifyDataSetChanged();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Hands the tapped category's id to the adapter before navigating.
				adapter.checkAndSetId(((ColorCategory) adapter.getItem(position)).getId());
				MainActivity main = (MainActivity) getActivity(); 
				// A non-null detail pane means the two-pane layout, so the details replace the
				// pane's content instead of opening a new screen.
				if (main.contentDetails!=null) {
					EventInfoCategoryFragment detailFragment = new EventInfoCategoryFragment();
					detailFragment.setCategoryId(((ColorCategory) adapter.getItem(position)).getId());
					main.getSupportFragmentManager().beginTransaction()
							.replace(R.id.content_main_details, detailFragment).commit();
				} else {
					Intent in = new Intent(getActivity(), EventInfoCategoryActivity.class);
					// The receiving activity reads the id from the categoryId extra.
					in.putExtra("categoryId", ((ColorCategory) adapter.getItem(position)).getId());
					getActivity().startActivity(in);
				}
			}

		});
		
		
		// In the two-pane layout the first category is shown right away and passed to the adapter
		// as a tap would be. With an empty list nothing is shown.
		if (mainActivity.contentDetails!=null && adapter.getCount() > 0) {
			EventInfoCategoryFragment detailFragment = new EventInfoCategoryFragment();
			detailFragment.setCategoryId(((ColorCategory) adapter.getItem(0)).getId());
			mainActivity.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, detailFragment).commit();
			adapter.checkAndSetId(((ColorCategory) adapter.getItem(0)).getId());
		}

		// The no-data views are bound only here, so showNoData and hideNoData work only after
		// onCreateView returns.
		initNoData(view);
		return view;
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
