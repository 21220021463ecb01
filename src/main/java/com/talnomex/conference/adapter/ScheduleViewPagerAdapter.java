/*
 * Pages a ViewPager through lists of sessions, one page per inner list, with each page an
 * ExpandableListView driven by a ScheduleExpandableListAdapter. instantiateItem builds each page,
 * records its list in lists by page position, and restores a saved scroll offset from preferences.
 * Later calls such as setActualListElement, refreshFav, getSelectedOnList and saveListPosition
 * look pages up in that map, so they need a page that has already been instantiated. Per-page
 * scroll offsets are kept in mStoredPositions and mStoredTops. getItemPosition makes every data
 * change rebuild all pages.
 */
package com.talnomex.conference.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Util;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionCategory;
import com.talnomex.webrtc2014.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@SuppressLint("NewApi")
public class ScheduleViewPagerAdapter extends PagerAdapter {

	/**
	 * Each inner list is one page; getPageTitle and getActualElement read element 0, so every
	 * inner list must be non-empty.
	 */
	List<List<Session>> listPager;
	List<Session> listFavouritesPager;
	Context context;
	LayoutInflater mInflater;
	/**
	 * First visible index and top offset per page, indexed by page position; instantiateItem pads
	 * them so destroyItem and saveListPosition can call set.
	 */
	ArrayList<Integer> mStoredPositions = new ArrayList<Integer>();
	ArrayList<Integer> mStoredTops = new ArrayList<Integer>();
	private int mCount = 5;
	/**
	 * Page position to its list; an entry is replaced when that page is instantiated again.
	 */
	HashMap<Integer, ExpandableListView> lists = new HashMap<Integer, ExpandableListView>();
	boolean isFavouriteList;

	/**
	 * Starts with three empty pages.
	 */
	public ScheduleViewPagerAdapter(Context con) {
		this.context = con;
		this.listPager = new ArrayList<List<Session>>();
		List<Session> l1 = new ArrayList<Session>();
		List<Session> l2 = new ArrayList<Session>();
		List<Session> l3 = new ArrayList<Session>();
		listPager.add(l1);
		listPager.add(l2);
		listPager.add(l3);
	}

	public ScheduleViewPagerAdapter(Context con, List<List<Session>> listPager) {
		this.context = con;
		this.listPager = listPager;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// The page title is the first session's start date, with weekday, day and month name in
		// the default locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, d MMMM");
		Calendar c = Calendar.getInstance();
		c.setTime(listPager.get(position).get(0).getStartDate());
		Log.d("STARTDATE", c.get(Calendar.DAY_OF_MONTH) + "");
		return dateFormat.format(listPager.get(position).get(0).getStartDate());
	}

	@Override
	public int getCount() {
		return listPager.size();
	}

	/**
	 * Counts outside 1 to 10 are ignored.
	 */
	public void setCount(int count) {
		if (count > 0 && count <= 10) {
			mCount = count;
			notifyDataSetChanged();
		}
	}

	public int getActualElement() {
		Calendar c = Calendar.getInstance();
		for (int i = 0; i < listPager.size(); i++){
			// getDay on Date returns the day of the week, so a page matches when its year, month
			// and weekday equal today's; 0 is returned if none match.
			Date d = listPager.get(i).get(0).getStartDate();
			if (d.getYear() == c.getTime().getYear() && 
					d.getMonth() == c.getTime().getMonth() && 
					d.getDay() == c.getTime().getDay())
				return i;
		}
		return 0;
	}

	public void setActualListElement(int act) {
		
		// API 11 and above scroll smoothly, while older versions jump; both scroll only when the
		// adapter has groups.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			if(this.lists.get(act).getExpandableListAdapter().getGroupCount()>0)
				this.lists.get(act).smoothScrollToPositionFromTop(((ScheduleExpandableListAdapter)this.lists.get(act).getExpandableListAdapter()).getActualListElement(),0);
		}
		else{
			if(this.lists.get(act).getExpandableListAdapter().getGroupCount()>0)
				this.lists.get(act).setSelectionFromTop(((ScheduleExpandableListAdapter)this.lists.get(act).getExpandableListAdapter()).getActualListElement(),0);
		}
	}

	public void refreshFav(int act) {
		((ScheduleExpandableListAdapter) this.lists.get(act).getExpandableListAdapter())
				.notifyDataSetChanged();
	}
	
	public int getSelectedOnList(int act) {
		return ((ScheduleExpandableListAdapter) this.lists.get(act).getExpandableListAdapter()).selectedId;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		// Saves the page's scroll state before the ViewPager removes its view.
		ExpandableListView list = (ExpandableListView) ((View) object).findViewById(R.id.schedule_list);
		int index = list.getFirstVisiblePosition();
		View v = list.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		mStoredPositions.set(position, index);
		mStoredTops.set(position, top);

		((ViewPager) container).removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == (View) object;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		LayoutInflater inflater = (LayoutInflater) container.getContext().
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.schedule_new_expandable, null);
		final ExpandableListView list = (ExpandableListView) v.findViewById(R.id.schedule_list);
		list.setChildDivider(context.getResources().getDrawable(R.color.light_grey));

		// Pads both stored lists with zeros up to this position so later set calls at this index
		// succeed.
		if (mStoredPositions.size() <= position) {
			for (int i = mStoredPositions.size(); i <= position; i++) {
				mStoredPositions.add(0);
				mStoredTops.add(0);
			}
		}
		this.lists.put(position, list);
		View legendDivider = v.findViewById(R.id.legend_divider);
		TextView legend = (TextView) v.findViewById(R.id.legend);
		legendDivider.setVisibility(View.GONE);
		legend.setVisibility(View.GONE);
		{
			final ScheduleExpandableListAdapter adapter = 
					new ScheduleExpandableListAdapter(context, false);
			// The context must be a MainActivity; a details pane switches the adapter to
			// large-layout selection.
			MainActivity main = ((MainActivity) context);
            if (main.contentDetails != null) {
                adapter.xlarge = true;
            }
			list.setAdapter(adapter);
			adapter.setList(list);
			// A group holding exactly one session opens it directly and consumes the click so it
			// does not expand; larger groups expand as usual.
			list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					SessionCategory sc = (SessionCategory) adapter.getGroup(groupPosition);
					if (sc.getSessions().size() == 1) {
						adapter.onItemClick(sc.getSessions().get(0));
						return true;
					}
					return false;
				}
			});
			adapter.setItems(listPager.get(position));
			// Preselects the first non-header session; on large devices its group is expanded if
			// it holds more than one session.
			int sessionId = -1;
			for (Session s : listPager.get(position)) {
				if (!s.isCategory()) {
					sessionId = s.getId();
					break;
				}
			}
			adapter.setSelectedItemId(sessionId);
			int groupNr = adapter.getItemGroup(sessionId);
			if (Util.isIfXlarge() && groupNr >= 0 &&
					((SessionCategory) adapter.getGroup(groupNr)).getSessions().size() > 1) {
				list.expandGroup(groupNr);
			}
			adapter.notifyDataSetChanged();
		}
		((ViewPager) container).addView(v, 0);

		// Restore the last saved list position
		int latelySelectedId = PreferencesUtil.getInt("LAST_SESSION_ID");
		int latelySelected = ((ScheduleExpandableListAdapter) list.getExpandableListAdapter()).getPositionById(latelySelectedId);

		if(latelySelected != -1){
			int lastIndex = PreferencesUtil.getInt("LAST_INDEX");
			int lastTop = PreferencesUtil.getInt("LAST_TOP");
			list.setSelectionFromTop(lastIndex,lastTop);
		}
		return v;
	}
	public void saveListPosition(int listPos) {
		ExpandableListView listView = lists.get(listPos);
		if (listView != null){
			int index = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();
			// When the first child is partly scrolled off, the next child is used as the anchor
			// instead. For example, index 4 at top -30 with the second child at top 50 stores 5
			// and 50.
			if(top<0 && listView.getChildAt(1)!=null){
				index++;
				top = listView.getChildAt(1).getTop();
				
			}
			mStoredPositions.set(listPos, index);
			mStoredTops.set(listPos, top);
		}
	}
	 @Override
	 public int getItemPosition(Object object) {
		  // POSITION_NONE makes the ViewPager destroy and recreate every page on
		  // notifyDataSetChanged.
		  return POSITION_NONE;
	 }

	/**
	 * Replaces the pages without notifying; callers must call notifyDataSetChanged for the pager
	 * to update.
	 */
	public void setData(List<List<Session>> sortSession) {
		this.listPager = sortSession;
		
	}
}
