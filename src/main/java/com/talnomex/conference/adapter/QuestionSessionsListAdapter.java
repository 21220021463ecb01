/*
 * Shows sessions grouped under three header rows, now, recently ended and soon, and opens the
 * question screen or the poll screen for a tapped session depending on isPoll. setItems sorts the
 * incoming sessions by comparing their start and end with the current time, keeps only the groups
 * that have sessions, and moves a selection at 0 past leading headers. getView reuses convertView
 * when its tag shows it is the right kind of row, true for a header and false for a session, and
 * inflates a new row otherwise. The selected position is static, so all instances share it, and in
 * a two-pane MainActivity a tap swaps the detail fragment and redraws to move the highlight.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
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
import com.talnomex.conference.activity.SessionPollActivity;
import com.talnomex.conference.activity.SessionQuestionsActivity;
import com.talnomex.conference.fragment.SessionPollFragment;
import com.talnomex.conference.fragment.SessionQuestionsFragment;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.webrtc2014.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Custom adapter for Sessions list
 * 
 */
public class QuestionSessionsListAdapter extends BaseAdapter {
	/**
	 * Static, so every instance reads and writes the same value. It indexes items and survives
	 * setItems unless it falls outside the new list or is 0, so after a reload it may point at a
	 * header row.
	 */
	public static int selected = 0;
	/**
	 * Last fragment placed into content_main_details by a tap; stays null until the first two-pane
	 * tap.
	 */
	public Fragment  fragment;
	/**
	 * Mixed list of header rows, whose isCategory is true, and sessions; filled only by setItems.
	 */
	public List<Session> items = new ArrayList<Session>();
	LayoutInflater mInflater;
	Context context;
	/**
	 * When true, every session row shows its start time.
	 */
	boolean isFavourite = false;
	/**
	 * When true, taps open poll screens and the question count is hidden.
	 */
	boolean isPoll = false;
    public boolean xlarge = false;

	public QuestionSessionsListAdapter(Context ctx, boolean isFavorite) {
		mInflater = LayoutInflater.from(ctx);
		context = ctx;
		this.isFavourite = isFavorite;
	}
	
	public QuestionSessionsListAdapter(Context ctx, boolean isFavorite, boolean isPolls) {
		mInflater = LayoutInflater.from(ctx);
		context = ctx;
		this.isFavourite = isFavorite;
		this.isPoll = isPolls;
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
	public View getView(final int pos,  View convertView, ViewGroup parent) {
		final Session item = items.get(pos);
		
		  // A missing view is inflated as the kind the item needs; the tag check below still runs
		  // on it and binds it a second time.
		  if (convertView == null) {
			  if (item.isCategory()){
				  convertView = inflateAndSetCategory(convertView, item);
			  }else{
				  convertView = inflateAndSetItem(convertView, item);
			  }
		  }
		  
		  if (convertView.getTag() != null) {

              // A true tag means a header view, which is rebound for a header and replaced by a
              // new session row otherwise; a false tag is handled the other way round.
              if ((Boolean) convertView.getTag()) {
            	  if (item.isCategory()){
            		  setCategory(convertView, item);
            	  }else{
            		  convertView = inflateAndSetItem(convertView, item);
            	  }
              } else {
            	  if (item.isCategory()){
            		  convertView = inflateAndSetCategory(convertView, item);
            	  }else{
            		  setItem(convertView, item);
            	  }
              }
          }

		  // Headers get no click listener and keep the background from their own layout.
		  if (!item.isCategory()) {
			  convertView.setOnClickListener(new View.OnClickListener() {

				  @Override
				  public void onClick(View v) {
					  if (context instanceof MainActivity) {
						  MainActivity main = (MainActivity) context;
						  if (!isPoll) {
							// contentDetails not null means the two-pane layout, where the detail
							// pane is replaced in place; otherwise a separate activity is started
							// and selected is left unchanged.
							if (main.contentDetails != null) {
								selected = pos;
								fragment = new  SessionQuestionsFragment(item.getId(), item.getTitle());
								main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
								// Redraws so the highlight moves to the tapped row.
								notifyDataSetChanged();
							} else {
								Intent intent = new Intent(context, SessionQuestionsActivity.class);
								intent.putExtra("id", item.getId());
								intent.putExtra("name", (item.getTitle()));
								context.startActivity(intent);	
							}
						}else{
							// Same two-pane choice as the question branch, using the poll fragment
							// and poll activity.
							if (main.contentDetails != null) {
								selected = pos;
								fragment = new  SessionPollFragment(item.getId(),item.getTitle());
								main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
								notifyDataSetChanged();
							} else {
								Intent intent = new Intent(context, SessionPollActivity.class);
								intent.putExtra("id", item.getId());
								intent.putExtra("name", (item.getTitle()));
								context.startActivity(intent);	
							}
						}
					  }


				  }
			  });
			
			if ( selected == pos && xlarge){
				convertView.setBackgroundColor(context.getResources().getColor(R.color.light_grey_selector));
			}else{
				convertView.setBackgroundResource(R.drawable.selector_background);
			}
		}
		
		return convertView;
	}

	private View inflateAndSetCategory(View convertView, Session listText) {
		View view = mInflater.inflate(R.layout.element_schedule_row_day, null);
		// true marks a header row for the tag check in getView.
		view.setTag(true);
		setCategory(view, listText);
		return view;
	}

	private View inflateAndSetItem(View convertView, Session item) {
		View view = mInflater.inflate(R.layout.element_schedule_row, null);
		// false marks a session row for the tag check in getView.
		view.setTag(false);
		setItem(view, item);
		return view;
	}

	private void setItem(View convertView, Session item) {
		final ImageView imageView = (ImageView) convertView
				.findViewById(R.id.element_schedule_row_icon);

		TextView subtitle = (TextView) convertView
				.findViewById(R.id.element_schedule_row_subtitle);
		TextView place = (TextView) convertView
				.findViewById(R.id.element_schedule_row_place);
		TextView title = (TextView) convertView
				.findViewById(R.id.element_schedule_row_title);
		TextView hour = (TextView) convertView
				.findViewById(R.id.element_schedule_row_hour);
		TextView questions = (TextView) convertView
				.findViewById(R.id.element_schedule_row_questions);
		
		// The colour strip is set only for category ids of 0 or more.
		if(item.getCategoryId()>-1){
			ImageView colorCategoryView= (ImageView) convertView.findViewById(R.id.element_schedule_row_color);
			colorCategoryView.setBackgroundColor(ActionBarUtil.getColorCategory(item.getCategoryId()).getColor());
		}
		if (isFavourite) {
			hour.setVisibility(View.VISIBLE);
		} else {
			hour.setVisibility(View.GONE);
		}
		if (isFavourite){
			// Uses the device's 12-hour or 24-hour time setting, read through the app context.
			DateFormat format = android.text.format.DateFormat.getTimeFormat(App.getContext());
			hour.setText(format.format(item.getStartDate()));
		}
		
		title.setSingleLine(false);
		subtitle.setSingleLine(false);
		// The icon reflects the session's favourite state on every bind, whether or not the
		// adapter is in favourite mode.
		if (SessionFactory.isSessionFavourite(item)) {
			imageView.setImageResource(R.drawable.favorite_session);
		} else {
			imageView.setImageResource(R.drawable.favorite_session_empty);
		}
		title.setText(item.getTitle());
		// An empty subtitle hides the line; any other value is rendered as HTML.
		if (item.getSubtitle().equalsIgnoreCase("")) {
			subtitle.setVisibility(View.GONE);
		} else{
			subtitle.setVisibility(View.VISIBLE);
			subtitle.setText(Html.fromHtml(item.getSubtitle()));
		}

		if (item.getAddress().equalsIgnoreCase(""))
			place.setVisibility(View.GONE);
		else {
			place.setVisibility(View.VISIBLE);
			place.setText(item.getAddress());
		}

		// Polls hide the question count, but its text is still set below.
		if (isPoll) {
			questions.setVisibility(View.GONE);
			} else {
				questions.setVisibility(View.VISIBLE);
			}
		
		// Exactly 1 picks the singular string; any other count, for example 0 or 5, uses
		// question_count_more.
		if (item.getQuestions() == 1){
			questions.setText(Html.fromHtml("<b>" + item.getQuestions() + "</b> ") + context.getResources().getString(R.string.question_count_one));
		}else{
			questions.setText(Html.fromHtml("<b>" + item.getQuestions() + "</b> ")+ context.getResources().getString(R.string.question_count_more));
		}

	}

	private void setCategory(View convertView, Session listText) {
		TextView category = (TextView) convertView
				.findViewById(R.id.element_schedule_row_day_title);
		category.setText(listText.getTitle());
	}

    /**
     * Skips header rows; returns null when the list holds only headers or nothing.
     */
    public Session getFirstSession() {
        if (items != null && items.size() > 0) {
            for (Session session : items) {
                if (!session.isCategory()) {
                    return session;
                }
            }
        }
        return null;
    }

	/**
	 * Returns whatever row selected points at, header or session, and null for an empty list;
	 * selected must be below items.size().
	 */
	public Session getSelectedSession() {

		if (items != null && items.size() > 0) {
			return items.get(selected);
		}
		return null;

	}

	public boolean setItems(List<Session> itemss) {
		// Emptied first, so a null or empty input leaves the adapter with no rows, not even
		// headers.
		items.clear();
		List<Session> eventListNow = new ArrayList<Session>();
		List<Session> eventListNotFuture = new ArrayList<Session>();
		List<Session> eventListFuture = new ArrayList<Session>();
		// Each bucket starts with its own header row, so a size of 1 later means the bucket
		// received no sessions.
		Session categoryNew = new Session();
		categoryNew.setTitle(context.getString(R.string.now));
		categoryNew.setCategory(true);
		eventListNow.add(categoryNew);
		Session categoryEnded = new Session();
		categoryEnded.setTitle(context.getString(R.string.recently_ended));
		categoryEnded.setCategory(true);
		eventListNotFuture.add(categoryEnded);
		Session categoryFuture = new Session();
		categoryFuture.setTitle(context.getString(R.string.soon));
		categoryFuture.setCategory(true);
		eventListFuture.add(categoryFuture);
		if (itemss != null && itemss.size() > 0) {

			// Only this calendar's instant is used, and the Date comparisons below do not depend
			// on its time zone.
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+1:00"));
			

            for (int i = 0; i < itemss.size(); i++) {
				Calendar itemcalStart = Calendar.getInstance();
				Calendar itemcalEnd = Calendar.getInstance();
				itemcalStart.setTime(itemss.get(i).getStartDate());
				// Without an end date, a session is treated as lasting until 23:59 of its start
				// day in the device's default time zone.
				if(itemss.get(i).getEndDate()!=null){
					itemcalEnd.setTime(itemss.get(i).getEndDate());
				}else{
					itemcalEnd.setTime(itemss.get(i).getStartDate());
					itemcalEnd.set(Calendar.HOUR_OF_DAY, 23);
					itemcalEnd.set(Calendar.MINUTE, 59);
				}
				// Now when start <= now < end, ended when now >= end, and soon otherwise; for a
				// 10:00 to 11:00 session, 10:30 gives now, 11:00 gives ended and 9:00 gives soon.
				if (!itemcalStart.getTime().after(cal.getTime()) && cal.getTime().before(itemcalEnd.getTime())) {
					eventListNow.add(itemss.get(i));
				} else if (!cal.getTime().before(itemcalEnd.getTime())) {
					eventListNotFuture.add(itemss.get(i));
				} else {
					eventListFuture.add(itemss.get(i));
				}

			}

			// Groups are added in the order now, recently ended, soon, each only if it holds at
			// least one session besides its header.
			if (eventListNow.size() > 1) {
				items.addAll(eventListNow);
			}
			if (eventListNotFuture.size() > 1) {
				items.addAll(eventListNotFuture);
			}
			if (eventListFuture.size() > 1) {
				items.addAll(eventListFuture);
			}
		}

		// A selection past the end of the new list starts again at 0. Only a selection at 0 is
		// moved: leading header rows are skipped so the first session is selected, e.g. index 1
		// when the list opens with one header.
		if(selected >= items.size()) selected = 0;
		if(selected == 0){
			for(Session session : items){
				if (session.isCategory()) selected ++;
				else break;
			}
		}
		// Notify the list that data has been changed
		notifyDataSetChanged();
		// true when at least one group was added.
		if(items.size() > 0){
			return true;
		}else{
			return false;
		}
	}

}
