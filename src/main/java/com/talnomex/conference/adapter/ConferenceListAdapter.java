/*
 * Lists ConfigEvent entries as rows showing an icon loaded through ImageManager, the event title,
 * and a subtitle made of the place plus the formatted start date. Tapping a row writes that
 * event's settings (social links, menu elements, place groups, pages, color categories, id, token,
 * API version, titles and colors) into PreferencesUtil, then starts SplashActivity with a usepin
 * extra and finishes the host Activity. Rows are recycled through a ViewHolder kept as the view
 * tag, and its event field is rebound on every getView so the click handler reads the event the
 * row currently shows. setListAdapter drops null entries before storing the list.
 */
package com.talnomex.conference.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.activity.SplashActivity;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.conference.model.ConfigEvent;
import com.talnomex.conference.model.MenuElement;
import com.talnomex.conference.model.Page;
import com.talnomex.webrtc2014.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ConferenceListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<ConfigEvent> listAdapter;
	private Resources res;
	private Context context;
	private Bitmap placeholder;
	private BaseAdapter ownAdapter;
	private int listType;

	/**
	 * DataSetObservable rejects a null observer with an exception, so this guard turns a null
	 * unregister into a no-op.
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Null observers are skipped
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	public ConferenceListAdapter(Context context) {
		this.mInflater = LayoutInflater.from(context);
		this.listAdapter = new ArrayList<ConfigEvent>();
		res = context.getResources();
		this.context = context;
		this.ownAdapter = this;
		placeholder = BitmapFactory.decodeResource(res,
				R.drawable.user_picture_placeholder);
		this.listType = listType;
	}

	/**
	 * conference is iterated by setListAdapter, so it must not be null; the stored list is a
	 * filtered copy, not the caller's list.
	 */
	public ConferenceListAdapter(Context context, List<ConfigEvent> conference) {
		res = context.getResources();
		this.setListAdapter(conference);
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.ownAdapter = this;
		placeholder = BitmapFactory.decodeResource(res,
				R.drawable.user_picture_placeholder);
		this.listType = listType;
	}

	public int getCount() {
		return this.getListAdapter().size();
	}

	public ConfigEvent getItem(int position) {
		return this.listAdapter.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		// The pattern uses the default locale's full month name, so a start date on the fifth of
		// March 2014 formats as "05 March 2014" in English.
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");
		ViewHolder holder;
		View view;
		final ConfigEvent temp = this.getListAdapter().get(
				position);

		// if there are no events to show, prepare an empty view
		if (this.getListAdapter().size() == 0) {

			holder = null;
			TextView empty = new TextView(this.mInflater.getContext());
			view = empty;

			// if there are values to be set
		} else {

			// if there is no view to reuse, prepare new holder
			if (convertView == null) {
				// Only a missing convertView gets a new row, holder and click listener; recycled
				// rows keep the listener attached here.
				convertView = this.mInflater.inflate(
						R.layout.element_conference_row, null);
				holder = new ViewHolder();
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The row may have been recycled: the event is the one it was bound to last.
						ConfigEvent temp = ((ViewHolder) arg0.getTag()).event;
						PreferencesUtil.putString("TWEET_TAG", temp.getTwitterTag());
						PreferencesUtil.putString("FACEBOOK_URL", temp.getFacebookUrl());
						PreferencesUtil.putString("STARPIN_URL", temp.getStarpinUrl());
						PreferencesUtil.putString("TWITTER_URL", temp.getTwitterUrl());
						PreferencesUtil.putInt("EVENT_TYPE", temp.getEventType());
						
						// Lists are flattened as a count key plus indexed keys: two menu elements
						// write MENU_ELEMENT_COUNT=2, then MENU_ELEMENT_ID_0/NAME_0 and
						// MENU_ELEMENT_ID_1/NAME_1.
						PreferencesUtil.putInt("MENU_ELEMENT_COUNT", temp.getMenuElements().size());
						for (int a=0; a < temp.getMenuElements().size(); a++) {
							MenuElement el = temp.getMenuElements().get(a);
							PreferencesUtil.putInt("MENU_ELEMENT_ID_" + a, el.getId());
							PreferencesUtil.putString("MENU_ELEMENT_NAME_" + a, el.getName());
						}
						
						PreferencesUtil.putInt("PLACE_GROUP_COUNT", temp.getPlacesGroups().size());
						for (int a=0; a < temp.getPlacesGroups().size(); a++) {
							MenuElement el = temp.getPlacesGroups().get(a);
							PreferencesUtil.putInt("PLACE_GROUP_ID_" + a, el.getId());
							PreferencesUtil.putString("PLACE_GROUP_NAME_" + a, el.getName());
						}
						
						PreferencesUtil.putInt("PAGE_COUNT", temp.getPages().size());
						for (int a=0; a < temp.getPages().size(); a++) {
							Page el = temp.getPages().get(a);
							PreferencesUtil.putInt("PAGE_ID_" + a, el.getId());
							PreferencesUtil.putString("PAGE_NAME_" + a, el.getName());
						}
						
						// Category ids are stored by position, but names and colors are keyed by
						// the category id: a category with id 7 at position 0 writes
						// COLOR_CAT_ID_0=7, COLOR_CAT_NAME_7 and COLOR_CAT_COLOR_7. The count is
						// written after the loop from the counter.
						int a = 0;
						for (ColorCategory el : temp.getCategories()) {
							PreferencesUtil.putInt("COLOR_CAT_ID_" + a, el.getId());
							PreferencesUtil.putString("COLOR_CAT_NAME_" + el.getId(), el.getName());
							PreferencesUtil.putInt("COLOR_CAT_COLOR_" + el.getId(), el.getColor());
							a++;
						}
						PreferencesUtil.putInt("COLOR_CAT_COUNT", a);
						
						PreferencesUtil.putBoolean("SEPARATE_PEOPLE", true);
						// Event type 2 turns ASK_THE_SPEAKER off; every other type turns it on.
						if (temp.getEventType() == 2) {
							PreferencesUtil.putBoolean("ASK_THE_SPEAKER", false);
						} else {
							PreferencesUtil.putBoolean("ASK_THE_SPEAKER", true);
						}

						PreferencesUtil.putInt("EVENT_ID", temp.getId());
						PreferencesUtil.putString("EVENT_TOKEN", temp.getToken());
						PreferencesUtil.putString("API_VERSION", temp.getApiVersion());
						System.err.println("asd api " + temp.getApiVersion());
						PreferencesUtil.putString("TITLE", temp.getTitle());
						SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");
						String mySubtitle = temp.getPlace();
						// Same subtitle rule as the row text: the place alone when there is no
						// start date, otherwise the place, a comma and the formatted date.
						if (temp.getStartDate() != null)
							mySubtitle += ", " + sdf.format(temp.getStartDate());
						PreferencesUtil.putString("SUBTITLE", mySubtitle);
						PreferencesUtil.putInt("COLOR", temp.getColor());
						PreferencesUtil.putString("MENU_TITLE", temp.getMenuTitle());
						PreferencesUtil.putInt("MENU_ICON_TIMESTAMP", temp.getIconTimestamp());
						// The context is later cast to Activity for finish, so the adapter must be
						// built with an Activity context or the tap throws a ClassCastException.
						Intent intent = new Intent(context, SplashActivity.class);
						intent.putExtra("usepin", temp.isUsePin());
						context.startActivity(intent);
						((Activity) context).finish();
					}
				});
				holder.avatar = (ImageButton) convertView
						.findViewById(R.id.element_conference_img_btn);
				holder.title = (TextView) convertView
						.findViewById(R.id.element_conference_title);
				holder.subtitle = (TextView) convertView
						.findViewById(R.id.element_conference_subtitle);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (temp == null)
				return convertView;

			// Storing the event on the holder before binding is what lets the listener, created
			// once per inflated row, act on this position's event after recycling.
			holder.event = temp;
			final TextView title = holder.title;
			final TextView subtitle = holder.subtitle;

			String imgurl = "http://img.events.example/menuicon/" + temp.getId() + "/1/150.jpg";
			final ImageButton avatar = holder.avatar;
			// The URL is built from the event id and handed to ImageManager together with the icon
			// timestamp and the placeholder bitmap.
			int timestamp = temp.getIconTimestamp();
			ImageManager.getInstance().getImage(avatar, imgurl, timestamp,
					placeholder);

			title.setText(temp.getTitle());

			String mySubtitle = temp.getPlace();
			if (temp.getStartDate() != null)
				mySubtitle += ", " + sdf.format(temp.getStartDate());
			subtitle.setText(mySubtitle);
			view = convertView;
		}

		return view;

	}

	/**
	 * Builds a new list without nulls, so [a, null, b] becomes [a, b]. It does not notify
	 * observers, so a caller changing the list of a bound adapter must call notifyDataSetChanged
	 * itself.
	 */
	public void setListAdapter(List<ConfigEvent> list) {
		List<ConfigEvent> myList = new ArrayList<ConfigEvent>();
		for (ConfigEvent p : list) {
			if (p != null)
				myList.add(p);
		}
		this.listAdapter = myList;
	}

	public List<ConfigEvent> getListAdapter() {
		return listAdapter;
	}

	/**
	 * Caches the row's child views and the event last bound to it, so rebinding needs no
	 * findViewById calls.
	 */
	static class ViewHolder {
		ImageButton avatar;
		TextView title;
		TextView subtitle;
		ConfigEvent event;
	}

}
