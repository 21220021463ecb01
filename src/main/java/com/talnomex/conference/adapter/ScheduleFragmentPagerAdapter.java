/*
 * Backs a ViewPager of schedule days: each page index selects one session list from listPager and
 * is shown by an AdapterContent fragment. When a page builds its view, it creates a
 * ScheduleExpandableListAdapter over that day's sessions and stores its list in lists under the
 * page index. setActualListElement, refreshFav and getSelectedOnList look pages up in that map, so
 * the page at that index must have built its view first.
 */
package com.talnomex.conference.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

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
public class ScheduleFragmentPagerAdapter extends FragmentPagerAdapter {
	private int mCount = 5;
	/**
	 * One session list per page; its size is the page count.
	 */
	List<List<Session>> listPager;
	Context context;
	boolean isFavouriteList;
	List<Session> listFavouritesPager;
	LayoutInflater mInflater;
	/**
	 * Filled by AdapterContent.onCreateView; holds the last list built for each page index.
	 */
	HashMap<Integer, ExpandableListView> lists = new HashMap<Integer, ExpandableListView>();
	
	
	/**
	 * Starts with three empty pages, which have no title and are skipped by getActualElement.
	 */
	public ScheduleFragmentPagerAdapter(Context con, FragmentManager fm) {
		super(fm);
		this.context=con;
		listPager= new ArrayList<List<Session>>();
		List<Session> items1= new ArrayList<Session>();
		List<Session> items2= new ArrayList<Session>();
		List<Session> items3= new ArrayList<Session>();
		
		listPager.add(items1);
		listPager.add(items2);
		listPager.add(items3);
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, d MMM");
		// The title is the first session's start as weekday name, day number and abbreviated
		// month; a page without sessions, as the first constructor seeds, has no title.
		if (listPager.get(position).isEmpty()) return "";
		return dateFormat.format(listPager.get(position).get(0).getStartDate());
		
	}
	

	public ScheduleFragmentPagerAdapter(Context con, List<List<Session>> listPager, FragmentManager fm) {
		super(fm);
		this.context=con;
		this.listPager = listPager;
		
	}

	@Override
	public int getCount() 
	{
		return listPager.size();
	}
	
	public void setCount(int count) 
	{
		if (count > 0 && count <= 10) {
			mCount = count;
			notifyDataSetChanged();
		}
	}


	/**
	 * Returns the page whose first session falls on today's date in local time, or 0 when none
	 * does. Pages without sessions are skipped.
	 */
	public int getActualElement(){
		Calendar c = Calendar.getInstance();
		for(int i=0; i<listPager.size(); i++){
			if (listPager.get(i).isEmpty()) continue;
			Date d = listPager.get(i).get(0).getStartDate();
			if(d.getYear()==c.getTime().getYear() && d.getMonth()==c.getTime().getMonth() && d.getDate()==c.getTime().getDate()){
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Scrolls page act to the position from getActualListElement, aligned to the top: smoothly on
	 * Honeycomb and later, as an instant jump before. An empty list is left alone.
	 */
	public void setActualListElement(int act){
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			if (lists.get(act).getExpandableListAdapter().getGroupCount()>0){
				lists.get(act).smoothScrollToPositionFromTop(
						((ScheduleExpandableListAdapter)lists.get(act).getExpandableListAdapter()).getActualListElement(), 0);	
			}
		} else {
			if(lists.get(act).getExpandableListAdapter().getGroupCount()>0){								
				lists.get(act).setSelectionFromTop(((ScheduleExpandableListAdapter)lists.get(act).getExpandableListAdapter()).getActualListElement(), 0);
			}
			
		}
	}
	
	/**
	 * Redraws the rows of page act so current favourite icons show; the groups are not rebuilt.
	 */
	public void refreshFav(int act){
		((ScheduleExpandableListAdapter)lists.get(act).getExpandableListAdapter()).notifyDataSetChanged();
	}
	
	public int getSelectedOnList(int act){
		return ((ScheduleExpandableListAdapter)lists.get(act).getExpandableListAdapter()).selectedId;
	}
	
	/**
	 * Only the position goes into the arguments; the fragment fetches its sessions from the pager
	 * when it builds its view, so a recreated fragment reads current data.
	 */
	@Override
	public Fragment getItem(int position) 
	{
		Fragment item = new AdapterContent();
		Bundle args = new Bundle();
		args.putInt("position", position);
		item.setArguments(args);
		return item;
	}
	
	
	
	// Public and static, so the system can recreate a page; its container is the pager, whose
	// adapter holds the day lists.
	public static class AdapterContent extends Fragment 
	{
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
		{
			// Relies on the container being the ViewPager this adapter is set on, and on the
			// context being MainActivity.
			ScheduleFragmentPagerAdapter pager = (ScheduleFragmentPagerAdapter) ((ViewPager) container).getAdapter();
			Context context = pager.context;
			View v = inflater.inflate(R.layout.schedule_new_expandable, null);
			ExpandableListView list = (ExpandableListView)v.findViewById(R.id.schedule_list);
			list.setChildDivider(context.getResources().getDrawable(R.color.light_grey));
			
			
			int position = getArguments().getInt("position");
			// Registering replaces any earlier list for this position.
			pager.lists.put(position, list);
			
			View legendDivider = v.findViewById(R.id.legend_divider);
			TextView legend = (TextView) v.findViewById(R.id.legend);
			
			legendDivider.setVisibility(View.GONE);
			legend.setVisibility(View.GONE);
	
			
			final ScheduleExpandableListAdapter adapter = new ScheduleExpandableListAdapter(context, false);
			MainActivity main = (MainActivity) context;
			
			// A details pane means two-pane mode, which turns on the selection highlight.
			if(main.contentDetails!=null){
				adapter.xlarge = true;
			}
			list.setAdapter(adapter);
			
			list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			    @Override
			    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			    	SessionCategory sc = (SessionCategory)adapter.getGroup(groupPosition);
			    	// A single-session group opens its session and consumes the tap so nothing
			    	// expands; larger groups return false so the list toggles them.
			    	if (sc.getSessions().size()==1){
			    		adapter.onItemClick(sc.getSessions().get(0));
			    		return true;			
			    	}
			        return false;
			    }
				});
			
			adapter.setItems(pager.listPager.get(position));
			
			// Preselects the day's first non-category session, or -1 when there is none.
			int sessionId = -1;
			for(Session s: pager.listPager.get(position)){
				if(!s.isCategory()){
					sessionId=s.getId();
					break;
				}
			}
			adapter.setSelectedItemId(sessionId);
			
			int groupNr = adapter.getItemGroup(sessionId);
			// On extra-large screens the preselected session's group is expanded when it holds
			// more than one session, so its row is visible.
			if(Util.isIfXlarge() && groupNr>=0 && ((SessionCategory)adapter.getGroup(groupNr)).getSessions().size()>1){
				list.expandGroup(groupNr);
			}
			adapter.notifyDataSetChanged();
			
			return v;
		}
	}
}
