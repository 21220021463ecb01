/*
 * Builds the flat row list for a schedule ListView, mixing synthetic header Sessions (marked with
 * setCategory(true)) in between the real sessions. setItems groups its input into these headers:
 * by calendar day in favourite mode, and by start and end time slot otherwise. getView inflates
 * one of two row layouts and tags each view true for header or false for session, so recycled
 * views of the wrong kind are re-inflated. Clicking a session row either loads a SessionFragment
 * into MainActivity's details pane or starts SessionActivity. The selectedId and xlarge fields
 * control which row is drawn highlighted.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.SessionActivity;
import com.talnomex.conference.fragment.SessionFragment;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.webrtc2014.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Adapter for the list of sessions. Deals with either rows for the days
 * or a session line.
 *
 */
public class ScheduleListAdapter extends BaseAdapter {

	/**
	 * Holds headers and sessions in display order; setItems clears and rebuilds it, and positions
	 * from getView and getItem index into it.
	 */
	List<Session> items = new ArrayList<Session>();
	LayoutInflater mInflater;
	Context context;
	/**
	 * Fixed at construction; it selects day grouping in setItems and turns on the start-time label
	 * in setItem.
	 */
	boolean isFavourite = false;
	// Selection state used on large layouts
	public int selectedId = -1;
	/**
	 * Set by callers; the selected row is only highlighted while this is true.
	 */
	public boolean xlarge = false;

	public ScheduleListAdapter(Context ctx, boolean isFavourite) {
		mInflater = LayoutInflater.from(ctx);
		this.context = ctx;
		this.isFavourite = isFavourite;
	}

	public ScheduleListAdapter(Context ctx, boolean isFavourite, int id) {
		mInflater = LayoutInflater.from(ctx);
		this.context = ctx;
		this.isFavourite = isFavourite;
		this.selectedId = id;
	}

	public void setSelectedItemId(int id) {
		this.selectedId = id;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	/**
	 * Finds the first header whose start is after now and returns the row just before it, which is
	 * the last row of the previous group. For example, with headers at 0 and 5 and only header 5
	 * in the future, it returns 4. If header 0 is already in the future it returns 0, and it also
	 * returns 0 when no header is in the future.
	 */
	public int getActualListElement() {
		Calendar c = Calendar.getInstance();
		for (int x = 0; x < items.size(); x++) {
			if (items.get(x).isCategory()) {
				if (items.get(x).getStartDate().after(c.getTime())) {
					if (x > 0) {
						return --x;
					} else {
						return x;
					}
				}
			}
		}
		return 0;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		final Session item = items.get(pos);

		if (convertView == null) {
			if (item.isCategory()) {
				convertView = inflateAndSetCategory(convertView, item);
			} else {
				convertView = inflateAndSetItem(convertView, item);
			}
		}

		// Tag true marks the header layout and false the session layout; a recycled view whose
		// layout matches the row is rebound, otherwise it is inflated again.
		if (convertView.getTag() != null) {
			if ((Boolean) convertView.getTag() == true) {
				if (item.isCategory()) {
					setCategory(convertView, item);
				} else {
					convertView = inflateAndSetItem(convertView, item);
				}
			} else {
				if (item.isCategory()) {
					convertView = inflateAndSetCategory(convertView, item);
				} else {
					setItem(convertView, item);
				}
			}
		}

		// Handle selection in Large devices
		if (selectedId == item.getId() && xlarge && !item.isCategory()) {
			// Only a non-header row on a large layout can be highlighted; other session rows are
			// reset to the selector so a recycled view does not keep the grey.
			convertView.setBackgroundColor(
					context.getResources().getColor(R.color.light_grey_selector));
		} else if (!item.isCategory()) {
			convertView.setBackgroundResource(R.drawable.selector_background);
		}

		// Handle click events
		if (!item.isCategory()) {
			// Headers get no listener, so only session rows react to taps.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When the context is not a MainActivity the click does nothing.
					if (context instanceof MainActivity) {
					    MainActivity main = ((MainActivity) context);
					    // A non-null contentDetails means a two-pane layout: the fragment replaces
					    // the details pane, and the data set is refreshed so the highlight moves
					    // to this row.
					    if (main.contentDetails != null) {
					        SessionFragment fragment = new SessionFragment(item.getId());
					        main.getSupportFragmentManager().beginTransaction().
					            replace(R.id.content_main_details, fragment).commit();
					        selectedId = item.getId();
					        notifyDataSetChanged();
					    } else {
					        // In a single-pane layout the session id is passed to SessionActivity
					        // under the extra "ID".
					        Intent intent = new Intent(context, SessionActivity.class);
					        intent.putExtra("ID", item.getId());
					        context.startActivity(intent);
					    }
					}
				}
			});
		}
		return convertView;
	}

	private View inflateAndSetCategory(View convertView, Session listText) {
		// Inflated without a parent; the tag set next is what getView checks on reuse.
		convertView = mInflater.inflate(R.layout.element_schedule_row_day, null);
		convertView.setTag(true);
		setCategory(convertView, listText);
		return convertView;
	}

	private View inflateAndSetItem(View convertView, Session item) {
		convertView = mInflater.inflate(R.layout.element_schedule_row, null);
		convertView.setTag(false);
		setItem(convertView, item);
		return convertView;
	}

	private void setItem(View convertView, Session item) {

		ImageView icon = (ImageView) convertView.findViewById(R.id.element_schedule_row_icon);
		TextView subtitle = (TextView) convertView.findViewById(R.id.element_schedule_row_subtitle);
		TextView place = (TextView) convertView.findViewById(R.id.element_schedule_row_place);
		TextView title = (TextView) convertView.findViewById(R.id.element_schedule_row_title);
		TextView hour = (TextView) convertView.findViewById(R.id.element_schedule_row_hour);

		// The colour strip is only painted for a category id of 0 or more; otherwise the view's
		// existing background is left untouched.
		if(item.getCategoryId()>-1){
			ImageView colorCategoryView = (ImageView) convertView.findViewById(R.id.element_schedule_row_color);	
			colorCategoryView.setBackgroundColor(ActionBarUtil.getColorCategory(item.getCategoryId()).getColor());
		}

		// The start time appears only in favourite mode, where headers carry the day rather than
		// the time slot.
		if(isFavourite){
			hour.setVisibility(View.VISIBLE);
		} else {
			hour.setVisibility(View.GONE);
		}
		if(isFavourite){
			java.text.DateFormat dateFormat = android.text.format.DateFormat
					.getTimeFormat(App.getContext());
			hour.setText(dateFormat.format(item.getStartDate()));
		}

		if (SessionFactory.isSessionFavourite(item)) {
			icon.setImageResource(R.drawable.favorite_session);
		} else {
			icon.setImageResource(R.drawable.favorite_session_empty);
		}

		// An empty subtitle or address hides its view; subtitle and title are parsed as HTML,
		// while the address is set as plain text.
		if (item.getSubtitle().equalsIgnoreCase("")) { 
			subtitle.setVisibility(View.GONE);
		} else { 
			subtitle.setVisibility(View.VISIBLE);
			subtitle.setText(Html.fromHtml(item.getSubtitle())); 
		}
		if (item.getAddress().equalsIgnoreCase("")) { 
			place.setVisibility(View.GONE);
		} else { 
			place.setVisibility(View.VISIBLE);
			place.setText(item.getAddress());
		}
		title.setText(Html.fromHtml(item.getTitle())); 
	}

	private void setCategory(View convertView, Session listText) {
		TextView category = (TextView) convertView.findViewById(R.id.element_schedule_row_day_title);
		category.setText(listText.getTitle());
	}

	/**
	 * Consecutive sessions are compared with each other, so the input is expected in start-date
	 * order. A null or empty list leaves the adapter empty, and it is still notified.
	 */
	public void setItems(List<Session> items) {
		this.items.clear();
		List<Session> it = new ArrayList<Session>();
		if (isFavourite) {
			it = items;
			// Favourite mode adds a day header whenever the day of month or the month changes. For
			// example, two sessions on the 3rd followed by one on the 4th give [header 3rd, s1,
			// s2, header 4th, s3].
			SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, d MMMM"); 
			if (it != null && it.size() > 0) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(it.get(0).getStartDate());
				Session category = new Session();
				category.setTitle(dateFormat.format(it.get(0).getStartDate()));
				category.setStartDate(it.get(0).getStartDate());
				if (it.get(0).getEndDate() != null)
					category.setEndDate(it.get(0).getEndDate());
				category.setCategory(true);
				this.items.add(category);
				this.items.add(it.get(0));
				for (int i = 1; i < it.size(); i++) {
					Calendar itemcal = Calendar.getInstance();
					itemcal.setTime(it.get(i).getStartDate());
					if (itemcal.get(Calendar.DAY_OF_MONTH)!=cal.get(Calendar.DAY_OF_MONTH)
							|| itemcal.get(Calendar.MONTH)!=cal.get(Calendar.MONTH)) {
						// New Category
						cal = itemcal;
						category = new Session();
						category.setTitle(dateFormat.format(it.get(i).getStartDate()));
						category.setStartDate(it.get(i).getStartDate());
						if (it.get(i).getEndDate() != null)
							category.setEndDate(it.get(i).getEndDate());
						category.setCategory(true);
						this.items.add(category);
					}
					this.items.add(it.get(i));
				}
			}

		} else {
			// Other mode adds a header per time slot, with the title "start - end", or just
			// "start" when there is no end date.
			it = items;
			java.text.DateFormat dateFormat = android.text.format.DateFormat
					.getTimeFormat(App.getContext());
			if (it != null && it.size() > 0) {
				Calendar cal = Calendar.getInstance();
				Calendar calEnd = Calendar.getInstance();
				cal.setTime(it.get(0).getStartDate());
				if (it.get(0).getEndDate() != null) {
					calEnd.setTime(it.get(0).getEndDate());
				} else {
					// A null calEnd marks the current slot as having no end time.
					calEnd = null;
				}

				Session category = new Session();
				if (it.get(0).getEndDate() != null)
					category.setTitle(dateFormat.format(it.get(0).getStartDate()) + " - "
							+ dateFormat.format(it.get(0).getEndDate()));
				else
					category.setTitle(dateFormat.format(it.get(0).getStartDate()));
				category.setStartDate(it.get(0).getStartDate());
				if (it.get(0).getEndDate() != null)
					category.setEndDate(it.get(0).getEndDate());
				category.setCategory(true);
				this.items.add(category);
				this.items.add(it.get(0));
				for (int i = 1; i < it.size(); i++) {
					Calendar itemcal = Calendar.getInstance();
					Calendar itemcalEnd = Calendar.getInstance();
					itemcal.setTime(it.get(i).getStartDate());
					if (it.get(i).getEndDate() != null) {
						itemcalEnd.setTime(it.get(i).getEndDate());
						// A session with an end date starts a new slot when its start or end hour
						// or minute differs, or when the current slot had no end. For example,
						// 10:00-11:00 followed by 10:00-11:30 gives two headers.
						if (itemcal.get(Calendar.HOUR)!=cal.get(Calendar.HOUR)
								|| itemcal.get(Calendar.MINUTE)!=cal.get(Calendar.MINUTE)
								|| calEnd == null
								|| itemcalEnd.get(Calendar.HOUR)!=calEnd.get(Calendar.HOUR)
								|| itemcalEnd.get(Calendar.MINUTE)!=calEnd.get(Calendar.MINUTE)) {
							// New Category
							cal = itemcal;
							calEnd = itemcalEnd;
							category = new Session();
							category.setTitle(dateFormat.format(it.get(i).getStartDate())
									+ " - " + dateFormat.format(it.get(i).getEndDate()));
							category.setStartDate(it.get(i).getStartDate());
							category.setEndDate(it.get(i).getEndDate());
							category.setCategory(true);
							this.items.add(category);
						}

					} else if (itemcal.get(Calendar.HOUR)!=cal.get(Calendar.HOUR)
							|| itemcal.get(Calendar.MINUTE)!=cal.get(Calendar.MINUTE)
							|| 0!=0 || calEnd != null) {
						// New Category
						cal = itemcal;
						calEnd = null;
						category = new Session();
						category.setTitle(dateFormat.format(it.get(i).getStartDate()));
						category.setStartDate(it.get(i).getStartDate());
						category.setCategory(true);
						this.items.add(category);
					}
					this.items.add(it.get(i));
				}
			}
		}
		notifyDataSetChanged();
	}

}
