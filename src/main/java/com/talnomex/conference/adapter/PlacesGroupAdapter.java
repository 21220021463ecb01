/*
 * Lists place categories by name only, hiding the description, company and avatar parts of the
 * shared row layout. Tapping a category records its position and, when the context is
 * MainActivity, either shows that category in MainActivity's detail pane through
 * initPlacesCategoryMapListTabs or opens PlacesCategoryActivity with the category id and name as
 * extras. The detail pane is used when contentDetails is not null. setItems replaces the list,
 * resets the selection to the first row and redraws, and when xlarge is true the selected row is
 * drawn grey.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvito.util.ImageUtil;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PlacesCategoryActivity;
import com.talnomex.conference.fragment.ProfileFragment;
import com.talnomex.conference.model.PlacesCategory;
import com.talnomex.webrtc2014.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom adapter for places categories list
 * 
 */
public class PlacesGroupAdapter extends BaseAdapter {

	List<PlacesCategory> items = new ArrayList<PlacesCategory>();
	LayoutInflater mInflater;
	Context context;
	boolean isFavourite = false;
	/**
	 * Position of the highlighted row; set by every tap, reset to 0 by setItems, and drawn only
	 * when xlarge is true.
	 */
	int selected = 0;
    public boolean xlarge = false;
	private Bitmap placeholder;
	/**
	 * Passed unchanged to initPlacesCategoryMapListTabs along with each tapped category.
	 */
	String groupName;

	public PlacesGroupAdapter(Context ctx, String groupName) {
		mInflater = LayoutInflater.from(ctx);
		context = ctx;
		this.groupName = groupName;
		// Decoded and rounded once per adapter.
		placeholder  = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.user_picture_placeholder));
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int pos) {
		return items.get(pos);
	}

	/**
	 * Use the array index as a unique id.
	 */
	public long getItemId(int pos) {
		return pos;
	}

	/**
	 * Make a view to hold each row.
	 */
	public View getView(final int pos, final View convertView, ViewGroup parent) {
		final PlacesCategory item = items.get(pos);
		// A new row is inflated on each call; convertView is not reused.
		View view = inflateAndSetItem(convertView, item);

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Recorded on every tap, including taps that start PlacesCategoryActivity.
				selected = pos;
				// The intent is built before the branch but started only when MainActivity has no
				// detail pane.
				Intent intent = new Intent(context,PlacesCategoryActivity.class);
					
					intent.putExtra("category_id", item.getId());
					intent.putExtra("category_name", item.getName());
					// With any other Context, a tap only updates selected.
					if (context instanceof MainActivity) {
						MainActivity main = (MainActivity) context;
						
						if (main.contentDetails != null) {
							main.initPlacesCategoryMapListTabs(item, groupName);
							// Redraws so the tapped row takes the grey highlight and the previous
							// one loses it.
							notifyDataSetChanged();
						} else {
							context.startActivity(intent);
						}
						
					}
				
			}
		});
		
		
		if ( selected == pos && xlarge){
			view.setBackgroundColor(context.getResources().getColor(R.color.light_grey_selector));
		}else{
			view.setBackgroundResource(R.drawable.selector_background);
		}
		return view;
	}

	private View inflateAndSetItem(View convertView, PlacesCategory item) {
		View view = mInflater.inflate(R.layout.element_user_section_row, null);
		// false is the same session-row marker QuestionSessionsListAdapter reads; nothing in this
		// class reads it.
		view.setTag(false);
		setItem(view, item);
		return view;
	}
	
	private void setItem(View convertView, final PlacesCategory item) {
		TextView nickname = (TextView) convertView.findViewById(R.id.element_user_nick_text);
		TextView desc = (TextView) convertView.findViewById(R.id.element_user_desc_text);
		TextView company = (TextView) convertView.findViewById(R.id.element_user_company_text);
		desc.setVisibility(View.GONE);
		company.setVisibility(View.GONE);

		// Hides the avatar area so the name is the only visible part of the row.
		convertView.findViewById(R.id.ll_img_left).setVisibility(View.GONE);
		nickname.setText(item.getName());

	}

	/**
	 * This method sets list received as a parameter as places categories list
	 * 
	 * @param categoriesList
	 *            list of places categories
	 */
	public void setItems(List<PlacesCategory> categoriesList) {

		// Clearing and then adding copies the elements, so later changes to categoriesList do not
		// reach the adapter.
		items.clear();

		items.addAll(categoriesList);
		// The cast needs the adapter's context to be a MainActivity; any other Context makes
		// setItems throw ClassCastException.
		if (((MainActivity)context).contentDetails != null) {
			int speakerId = -1;
			if (speakerId >= 0) {
				speakerId = items.get(0).getId();
				ProfileFragment fragment = new ProfileFragment(speakerId);
				((MainActivity) context).getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();

			}
		}
		// Returns the highlight to the first row even if another category was tapped before.
		selected = 0;
		// Notify the list that data has been changed
		notifyDataSetChanged();
	}
	
}
