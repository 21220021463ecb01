/*
 * Shows sponsors grouped under header rows. setItems flattens a list of groups into one list,
 * putting a synthetic header Sponsor marked as a category before each non-empty group, and then
 * notifies observers. getView uses each entry's isCategory flag to choose between a header layout
 * and a row layout. Tapping a row's clickable image either swaps a details fragment into the
 * MainActivity given to setMainActivity, when the adapter was built with isFragment, or starts a
 * details activity for that sponsor's id.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Customization;
import com.talnomex.conference.activity.EventInfoSponsorDetailsActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.fragment.EventInfoSponsorDetailsFragment;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.webrtc2014.R;

import java.util.ArrayList;
import java.util.List;

public class SponsorsListAdapter extends BaseAdapter {

	
	/**
	 * Display order with headers mixed in among sponsors; only setItems fills it.
	 */
	List<Sponsor> items = new ArrayList<Sponsor>();
	LayoutInflater mInflater;
	Context context; 
	boolean isFavourite = false;
	public int selectedItem = -1;
	public boolean xlarge = false;
	DisplayMetrics metrics;
	private Bitmap placeholder;
	boolean isFragment = false;
	boolean homeAsUp = false;
	/**
	 * Set through setMainActivity. When isFragment is true, the click handler uses it, so it must
	 * be set before any row is tapped.
	 */
	MainActivity act;
	
	public SponsorsListAdapter(Context ctx, boolean isFavourite, DisplayMetrics metrics, boolean isFragment, boolean homeAsUp) {
		mInflater = LayoutInflater.from(ctx);
		context = ctx;
		this.isFavourite = isFavourite;
		this.metrics = metrics;
		this.isFragment = isFragment;
		this.homeAsUp = homeAsUp;
		
		// Decoded once here and shared by every row's image request.
		placeholder = BitmapFactory.decodeResource(
        		context.getResources(),
        		R.drawable.schedule_star_empty);

		
	}

	public void setMainActivity(MainActivity activity) {
		act = activity;
	}
	
	public int getCount() {
		return items.size();
	}

	public Object getItem(int pos) {
		return items.get(pos);
	}

	/**
	 * Skips header entries and returns null when no real sponsor is present, including when the
	 * list is empty.
	 */
	public Sponsor getFirst() {
		for (Sponsor sponsor : items) {
			if (!sponsor.isCategory()) {
				return sponsor;
			}
		}
		return null;
	}
	
	public long getItemId(int pos) {
		return pos;
	}

	/**
	 * convertView is passed on, but both helpers inflate a new view every time, so rows are never
	 * reused.
	 */
	public View getView(int pos, View convertView, ViewGroup parent) {
		Sponsor item = items.get(pos);
		if (item.isCategory()) {
			return inflateAndSetCategory(convertView, item);
		} else {
			return inflateAndSetItem(convertView, item);
		}

	}
	
	private View inflateAndSetCategory(View convertView, Sponsor listText) {
		View view = mInflater.inflate(R.layout.sponsors_header, null);
		// A tag of true marks header views and false marks sponsor rows.
		view.setTag(true);
		setCategory(view, listText);
		return view;
	}

	private View inflateAndSetItem(View convertView, Sponsor item) {
		View view = mInflater.inflate(R.layout.element_sponsors_row, null);
		view.setTag(false);
		setItem(view, item);
		return view;
	}

	private void setItem(View convertView, final Sponsor sponsor) {
		ImageButton avatar = (ImageButton)convertView.findViewById(R.id.element_sponsors_row_image);
		ImageButton avatarc = (ImageButton)convertView.findViewById(R.id.element_sponsors_row_image_clickable);
		
		// For example, id 42 gives STATIC_SPONSOR + "42/500.jpg".
		String url = Customization.STATIC_SPONSOR + sponsor.getId() + "/" + "500" + ".jpg";
		ImageManager.getInstance().getImage(avatar, url, sponsor.getTimestamp(), placeholder, true, 5f);
		// The listener goes on the separate clickable button, not on the image that receives the
		// picture.
		avatarc.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isFragment) {
					EventInfoSponsorDetailsFragment fragment = new EventInfoSponsorDetailsFragment(sponsor.getId());
		      		// The up arrow is turned on before the fragment goes in, and only when the
		      		// adapter was built with homeAsUp.
		      		if (homeAsUp) {
		      			act.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		      		}
		      		
					// The details pane is replaced and the change is added to the back stack, so
					// Back brings back the pane's earlier content.
					act.getSupportFragmentManager().beginTransaction()
			            .replace(R.id.content_main_details, fragment)
			            .addToBackStack("SponsorDetails")
			        	.commit();

				}
				else {
					// Outside fragment mode, the details screen gets the id through the
					// "sponsor_id" extra.
					Intent intent = new Intent(context,EventInfoSponsorDetailsActivity.class);
					intent.putExtra("sponsor_id", sponsor.getId());
					context.startActivity(intent);
				}
				
			}
		});
		
	}

	private void setCategory(View convertView, final Sponsor listText) {

		TextView sponsorHeaderTv = (TextView) convertView
				.findViewById(R.id.sponsors_header_title);
		sponsorHeaderTv.setText(listText.getGroupName());
	}

	// Flattens the groups, putting a header entry before each non-empty group
	public void setItems(List<List<Sponsor>> items) {
		// Clearing first makes each call replace the contents rather than append to them.
		this.items.clear();
		for (List<Sponsor> listItems : items) {
			if (listItems.size() > 0) {
				Sponsor sHeader = new Sponsor();
				sHeader.setCategory(true);
				// The header takes its name from the group's first sponsor. For example, groups
				// [[A,B],[],[C]] become [H(A),A,B,H(C),C], and the empty group adds nothing.
				sHeader.setGroupName(listItems.get(0).getGroupName());
				this.items.add(sHeader);
			}
			for (Sponsor spon : listItems) {
				this.items.add(spon);
			}
		}

		this.notifyDataSetChanged();
	}

}
