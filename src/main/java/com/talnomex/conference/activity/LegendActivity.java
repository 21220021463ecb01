/*
 * Lists the colour categories stored in preferences so the user can see which colour stands for
 * which category. The adapter is created once in onCreate, and onResume rebuilds its items from
 * preferences each time the screen comes back, so categories stored meanwhile appear.
 */
package com.talnomex.conference.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.adapter.CategoriesListAdapter;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.webrtc2014.R;

import java.util.ArrayList;
import java.util.List;

public class LegendActivity extends BannerActivity {

	CategoriesListAdapter adapter;

	public LegendActivity() {
		super(R.layout.legend, "Legend view");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.legend);

		ListView listView = (ListView) findViewById(R.id.schedule_list);
		adapter = new CategoriesListAdapter(this);
		listView.setAdapter(adapter);
		// the legend entry of the shared layout would open this screen again
		findViewById(R.id.legend_divider).setVisibility(View.GONE);
		findViewById(R.id.legend).setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		// COLOR_CAT_ID_<position> holds the category id; name and colour are keyed by that id
		// (as StartActivity stores them).
		List<ColorCategory> tempList = new ArrayList<ColorCategory>();
		int count = PreferencesUtil.getInt("COLOR_CAT_COUNT");
		for (int i = 0; i < count; i++) {
			// For example COLOR_CAT_COUNT 2 with COLOR_CAT_ID_0 = 7 reads COLOR_CAT_NAME_7 and
			// COLOR_CAT_COLOR_7 for the first row; a count of 0 gives an empty list.
			int id = PreferencesUtil.getInt("COLOR_CAT_ID_" + i);
			ColorCategory cc = new ColorCategory(id,
					PreferencesUtil.getString("COLOR_CAT_NAME_" + id),
					PreferencesUtil.getInt("COLOR_CAT_COLOR_" + id));
			tempList.add(cc);
		}

		adapter.setItems(tempList);
		super.onResume();
	}
}
