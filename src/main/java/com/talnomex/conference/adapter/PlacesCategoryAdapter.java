/*
 * Shows places as list rows of name and address, with an avatar image requested through
 * ImageManager only for places whose timestamp is positive. setItems replaces the whole list and
 * resets the selection to the first row, and getView then builds every row from the inflater
 * instead of reusing convertView. Tapping a row records its position and passes the place to the
 * communication interface given to the constructor. When xlarge is true, the recorded row is drawn
 * with a grey background instead of the selector.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.talnomex.conference.fragment.EventPlacesMapFragment;
import com.talnomex.conference.model.Place;
import com.talnomex.webrtc2014.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom adapter for places list
 * 
 */
public class PlacesCategoryAdapter extends BaseAdapter {

	/**
	 * Owned by the adapter: setItems copies the caller's elements into it rather than keeping the
	 * caller's list.
	 */
	List<Place> items = new ArrayList<Place>();
	LayoutInflater mInflater;
	Context context;
	boolean isFavourite = false;
	/**
	 * Position of the highlighted row; a tap changes it, setItems resets it to 0, and it is only
	 * drawn when xlarge is true.
	 */
	int selected = 0;
    public boolean xlarge = false;
    /**
     * Receives the tapped place from every row's click listener, which calls it without a null
     * check, so the constructor needs a non-null value.
     */
    private EventPlacesMapFragment.PlacesMapCommunicationInterface mComm;

	/**
	 * Rounded copy of the placeholder drawable, decoded once here and passed to ImageManager with
	 * every avatar request.
	 */
	private Bitmap placeholder;

	public PlacesCategoryAdapter(Context ctx, EventPlacesMapFragment.PlacesMapCommunicationInterface comm) {
		mInflater = LayoutInflater.from(ctx);
		context = ctx;
        this.mComm = comm;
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
        final Place item = items.get(pos);
        // inflateAndSetItem ignores convertView, so every call inflates a fresh row.
        View view = inflateAndSetItem(convertView, item);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // Only records the position; the grey background is applied when getView next
                // builds this row.
                selected = pos;
                mComm.onPlaceChosen(item);
			}
		});
		
		
		// With xlarge false, even the row at selected gets the selector background.
		if ( selected == pos && xlarge){
			view.setBackgroundColor(context.getResources().getColor(R.color.light_grey_selector));
		}else{
			view.setBackgroundResource(R.drawable.selector_background);
		}
		return view;
	}

	private View inflateAndSetItem(View convertView, Place item) {
		View view = mInflater.inflate(R.layout.element_user_section_row, null);
		// false is the same marker QuestionSessionsListAdapter uses for session rows; nothing in
		// this class reads it.
		view.setTag(false);
		setItem(view, item);
		return view;
	}
	
	private void setItem(View convertView, final Place item) {
		final ImageView imageView = (ImageView) convertView.findViewById(R.id.element_user_avatar_img_btn);

		TextView nickname = (TextView) convertView.findViewById(R.id.element_user_nick_text);
		TextView desc = (TextView) convertView.findViewById(R.id.element_user_desc_text);
		TextView company = (TextView) convertView.findViewById(R.id.element_user_company_text);
		
		final LinearLayout avatarLayout = (LinearLayout) convertView.findViewById(R.id.ll_img_left);
		// The avatar area stays hidden unless an image request is made and its listener fires, so
		// places with a timestamp of 0 or below show text only.
		avatarLayout.setVisibility(View.GONE);
		if(item.getTimestamp() > 0){
		int imgDpSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				   60, context.getResources().getDisplayMetrics());
		   // At a display density of 2.0, 60dp becomes 120 px, giving STATIC_PLACE + id +
		   // "/120x120.jpg".
		   String avatarUrl = Customization.STATIC_PLACE + item.getId() + "/" + imgDpSize + "x" + imgDpSize + ".jpg";
		   // The listener shows the avatar area whether the loaded image is the default one or
		   // not.
		   ImageManager.getInstance().getImage(imageView, avatarUrl, item.getTimestamp(), placeholder, true,new ImageManager.OnImageLoadedListener() {
			@Override
			public void onImageLoaded(boolean defaultImage) {
				Log.d("img", "onImageLoaded " + defaultImage);
				avatarLayout.setVisibility(View.VISIBLE);
			}
		});
		}

		nickname.setText(item.getName());
		desc.setVisibility(View.GONE);
		company.setText(item.getAddress());

	}

	/**
	 * This method sets list received as a parameter as places list
	 * 
	 * @param placesList
	 *            list of places
	 */
    public void setItems(List<Place> placesList) {
        // Copies the elements, so later changes to placesList reach the adapter only through
        // another setItems call.
        items.clear();
        items.addAll(placesList);
        selected = 0;
        notifyDataSetChanged();
    }
	
}
