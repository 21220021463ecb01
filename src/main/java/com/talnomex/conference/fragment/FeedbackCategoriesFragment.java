/*
 * Lists the colour categories stored in preferences so the user can pick one for feedback. In a
 * two-pane layout, where MainActivity.contentDetails is non-null, choosing a category marks it in
 * the adapter and puts a FeedbackFragment in the detail pane. With one pane it starts
 * FeedbackActivity with the category's id and name instead. In two-pane mode the first category is
 * also preselected and its detail shown as soon as the view is created.
 */
package com.talnomex.conference.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.activity.FeedbackActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.EventCategoriesListAdapter;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.webrtc2014.R;

import java.util.ArrayList;
import java.util.List;

public class FeedbackCategoriesFragment extends SherlockFragment{
	EventCategoriesListAdapter adapter;
	
	public FeedbackCategoriesFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}
	
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;

	
	/**
	 * Runs at the end of onCreateView, so showNoData and hideNoData work only after the view
	 * exists.
	 */
	private void initNoData(View v){
		noDataLL=(LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText =(TextView) v.findViewById(R.id.no_data_text);
	}
	
	/**
	 * The message shown comes from R.string.no_files, and showImg only toggles the image.
	 */
	public void showNoData(String text, boolean showImg){
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg? View.VISIBLE : View.GONE);
		noDataText.setText(R.string.no_files);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.schedule_new, container, false);
		// The legend and its divider in this layout are hidden for the category list.
		v.findViewById(R.id.legend_divider).setVisibility(View.GONE);
		v.findViewById(R.id.legend).setVisibility(View.GONE);

		MainActivity main= (MainActivity) getActivity();
		adapter = new EventCategoriesListAdapter(getActivity());
		// A non-null contentDetails marks the two-pane layout, and the adapter's xlarge flag
		// follows it.
		if (main.contentDetails != null){
			adapter.xlarge = true;
		}
        
		ListView listView = ((ListView)v.findViewById(R.id.schedule_list));
		listView.setAdapter(adapter);
		List<ColorCategory> categories = new ArrayList<ColorCategory>();
    	// Ids are read by index, then name and colour by id; for example, a count of 2 reads
    	// COLOR_CAT_ID_0 and COLOR_CAT_ID_1, say 7 and 9, then COLOR_CAT_NAME_7, COLOR_CAT_COLOR_7
    	// and so on, and a count of 0 gives an empty list.
    	int count= PreferencesUtil.getInt("COLOR_CAT_COUNT");
    	for(int i=0; i< count; i++){
    		int id = PreferencesUtil.getInt("COLOR_CAT_ID_"+i);
    		ColorCategory cc= new ColorCategory(id, PreferencesUtil.getString("COLOR_CAT_NAME_"+id), PreferencesUtil.getInt("COLOR_CAT_COLOR_"+id));
    		categories.add(cc);
    	}
    	adapter.setItems(categories);
        adapter.notifyDataSetChanged();
        listView.setOnItemClickListener(new OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Marks the tapped category in the adapter before navigating, in both layouts.
				adapter.checkAndSetId(((ColorCategory)adapter.getItem(position)).getId());
				MainActivity main= (MainActivity) getActivity();
				if (main.contentDetails != null) {
					// The detail fragment is created here without arguments.
					FeedbackFragment fragment = new FeedbackFragment();

					main.getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.content_main_details, fragment)
							.commit();
				}else{
					Intent in = new Intent(getActivity(), FeedbackActivity.class);
					// The activity receives the category as the "categoryId" and "name" extras.
					in.putExtra("categoryId", ((ColorCategory)adapter.getItem(position)).getId());
			        in.putExtra("name", ((ColorCategory)adapter.getItem(position)).getName());
			        getActivity().startActivity(in);

				}
			
			}
			});
        // Preselects the first category only in two-pane mode and only when at least one category
        // exists.
        if (main.contentDetails != null && adapter.getCount()>0){
			FeedbackFragment fragment = new FeedbackFragment();
		
			main.getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_main_details, fragment).commit();		
			adapter.checkAndSetId(((ColorCategory)adapter.getItem(0)).getId());

		}	        
        initNoData(v);

		return v;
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
