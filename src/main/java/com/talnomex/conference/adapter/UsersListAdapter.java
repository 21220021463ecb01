/*
 * Lists people as tappable rows showing an avatar, a full name and optional position and company
 * lines. setListAdapter keeps a copy of the list with nulls removed. getView reuses convertView
 * through a ViewHolder and loads an avatar sized to 60dp. It hides empty text lines and picks a
 * top, middle, bottom or single-cell background from the row's position. Tapping a row either puts
 * a profile fragment in MainActivity's details pane or starts ProfileActivity with an "ID" extra.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Customization;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.ProfileActivity;
import com.talnomex.conference.fragment.ProfileFragment;
import com.talnomex.conference.model.Person;
import com.talnomex.webrtc2014.R;

import java.util.ArrayList;
import java.util.List;

public class UsersListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private BaseAdapter ownAdapter;
	private List<Person> listAdapter;
	private Resources res;
	private Context context;
	private int listType;
	private Bitmap placeholder;

	/**
	 * Starts with an empty list until setListAdapter is called.
	 */
	public UsersListAdapter(Context context) {

		mInflater = LayoutInflater.from(context);
		listAdapter = new ArrayList<Person>();
		res = context.getResources();
		this.context = context;
		ownAdapter = this;
		placeholder = BitmapFactory.decodeResource(res, R.drawable.user_picture_placeholder);
		this.listType = listType;

	}

	/**
	 * Null observers are ignored instead of being passed on to BaseAdapter.
	 */
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	public UsersListAdapter(Context context, List<Person> list) {

		res = context.getResources();
		// The list is copied with nulls removed. It must not be null, because setListAdapter
		// iterates over it.
		setListAdapter(list);
		mInflater = LayoutInflater.from(context);
		this.context = context;
		ownAdapter = this;
		placeholder = BitmapFactory.decodeResource(res, R.drawable.user_picture_placeholder);
		this.listType = listType;

	}

	public int getCount() {
		return getListAdapter().size();
	}

	public Person getItem(int position) {
		return listAdapter.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	private void changeBitmapColor(Bitmap sourceBitmap, ImageView image, int color) {
		// The copy is cropped one pixel narrower and shorter than the source, so a 100x100 source
		// gives 99x99. It is then shown in the image and drawn onto itself through a filter that
		// keeps the colours and adds full green.
		Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth() - 1, sourceBitmap.getHeight() - 1);
		Paint p = new Paint();
		// Tints the bitmap by adding green
		ColorFilter filter = new LightingColorFilter(0xFFFFFFFF, 0x00FF00);
		p.setColorFilter(filter);
		image.setImageBitmap(resultBitmap);
		Canvas canvas = new Canvas(resultBitmap);
		canvas.drawBitmap(resultBitmap, 0, 0, p);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View ret = convertView;
		ViewHolder holder = null;

		final Person temp = getListAdapter().get(position);

		if (getListAdapter().size() == 0) {
			ret = new TextView(mInflater.getContext());
		} else {
			// Views are inflated only when nothing can be reused. The arrow background colour is
			// set once per inflated view, from the action bar colour string parsed by
			// Color.parseColor.
			if (convertView == null) {
				ret = mInflater.inflate(R.layout.element_user_row_panelists, null);

				holder = new ViewHolder();
				holder.avatar = (ImageView) ret.findViewById(R.id.element_user_avatar_img_btn);
				holder.nickname = (TextView) ret.findViewById(R.id.element_user_nick_text);
				holder.desc = (TextView) ret.findViewById(R.id.element_user_desc_text);
				holder.desc2 = (TextView) ret.findViewById(R.id.element_user_desc_text_2);
				View arrowBg = ret.findViewById(R.id.arrow_bg);
				arrowBg.setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));
				ret.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (temp == null) {
				return ret;
			} else {
				// For example, at a density of 2.0, 60dp becomes 120px and the URL ends in
				// "/120x120.jpg".
				int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());
				String url = Customization.STATIC_USER + temp.getId() + "/" + px + "x" + px + ".jpg";
				ImageManager.getInstance().getImage(holder.avatar, url, temp.getImageTimestamp(), placeholder);
				holder.nickname.setText(temp.getFirstName() + " " + temp.getLastName());

				// Visibility is set in both branches because a reused row may still show the
				// previous person's state. The text is parsed as HTML.
				if (temp.getPosition().length() > 0) {
					holder.desc.setVisibility(View.VISIBLE);
					holder.desc.setText(Html.fromHtml(temp.getPosition()));
				} else {
					holder.desc.setVisibility(View.GONE);
				}

				if (temp.getCompany().length() > 0) {
					holder.desc2.setVisibility(View.VISIBLE);
					holder.desc2.setText(Html.fromHtml(temp.getCompany()));
				} else {
					holder.desc2.setVisibility(View.GONE);
				}

				// The listener is set again on every bind so that it captures the person currently
				// in this row.
				final RelativeLayout bg = (RelativeLayout) ret.findViewById(R.id.element_user_panelists_bg);
				bg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (context instanceof MainActivity) {
							MainActivity main = (MainActivity) context;
							if (main.contentDetails != null) {
								// When contentDetails is present, the profile goes into
								// content_main_details with the up arrow on and a "Profile" back
								// stack entry.
								ProfileFragment fragment = new ProfileFragment(temp.getId());

								main.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

								main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).addToBackStack("Profile")
										.commit();
							} else {
								Intent intent = new Intent(context, ProfileActivity.class);
								intent.putExtra("ID", temp.getId());
								// Category entries open no profile screen.
								if (!temp.isCategory()) {
									context.startActivity(intent);
								}
							}
						} else {
							Intent intent = new Intent(context, ProfileActivity.class);
							intent.putExtra("ID", temp.getId());
							if (!temp.isCategory()) {
								context.startActivity(intent);
							}
						}
					}
				});
				// The background depends on where the row sits. A single row gets the single-cell
				// shape, and with three rows, positions 0, 1 and 2 get top, middle and bottom.
				if (getCount() == 1) {
					bg.setBackgroundResource(R.drawable.selector_btn_cell_single);
				} else if (position == 0) {
					bg.setBackgroundResource(R.drawable.selector_btn_cell_top);
				} else if (position == getCount() - 1) {
					bg.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
				} else {
					bg.setBackgroundResource(R.drawable.selector_btn_cell_middle);
				}

				return ret;
			}
		}
		return ret;
	}

	static class ViewHolder {
		ImageView avatar;
		TextView nickname;
		TextView desc;
		TextView desc2;
	}

	// Stores a copy of the list without null entries
	public void setListAdapter(List<Person> listAdapter) {
		// Keeps its own copy without nulls, so [a,null,b] becomes [a,b] and later changes to the
		// caller's list do not reach the adapter. Observers are not notified.
		List<Person> withoutNull = new ArrayList<Person>();
		for (Person p : listAdapter) {
			if (p != null) {
				withoutNull.add(p);
			}
		}
		this.listAdapter = withoutNull;
	}

	public List<Person> getListAdapter() {
		return listAdapter;
	}

}
