/*
 * Turns one day's flat session list into a two-level schedule for an ExpandableListView and draws
 * its rows. setItems walks the sessions in order, opening a time-slot header whenever the start or
 * end hour and minute change, and under each header gathers sessions of the same category id into
 * one group; the resulting items list is what every group and child lookup indexes. getGroupView
 * picks one of three row kinds for each entry: header, multi-session group with an expand arrow,
 * or a single session shown directly, while getChildView draws the sessions inside an expanded
 * group. A tap goes through onItemClick, which either swaps the details pane or opens a separate
 * screen, and selectedId together with xlarge drives the highlight of the open session.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.SessionActivity;
import com.talnomex.conference.fragment.SessionFragment;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionCategory;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.webrtc2014.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ScheduleExpandableListAdapter extends BaseExpandableListAdapter {
	/**
	 * Rebuilt by setItems: each slot header is followed by that slot's groups, and each entry is
	 * one group position, so indexes here equal group positions of the list.
	 */
	List<SessionCategory> items = new ArrayList<SessionCategory>();
	LayoutInflater mInflater;
	Context context;
	/**
	 * When true, every row also shows its start time in the device's time style.
	 */
	boolean isFavourite=false;
	/**
	 * Id of the session drawn as selected; -1 means none. It only has a visible effect while
	 * xlarge is true.
	 */
	public int selectedId=-1;
	/**
	 * Set by the pager when the activity has a details pane; turns on the grey highlight for
	 * selectedId.
	 */
	public boolean xlarge = false;
	/**
	 * Supplied through setList; onItemClick uses it to save the scroll position before leaving the
	 * screen, and skips saving while it is null.
	 */
	private ExpandableListView mList;
	
	public ScheduleExpandableListAdapter(Context ctx, boolean isFavourite) {
		mInflater = LayoutInflater.from(ctx);
		this.context = ctx;
		this.isFavourite=isFavourite;
	}
	/**
	 * Same as the first constructor, but preselects the session with the given id.
	 */
	public ScheduleExpandableListAdapter(Context ctx, boolean isFavourite, int id) {
		mInflater = LayoutInflater.from(ctx);
		this.context = ctx;
		this.isFavourite=isFavourite;
		this.selectedId=id;
	}
	
	public void setSelectedItemId(int id){
		this.selectedId=id;
	}	
	
	/**
	 * Returns the group position holding the session with this id, skipping sessions flagged as
	 * categories, or -1 when no group has it.
	 */
	public int getItemGroup(int id){
		for (int i=0; i<getGroupCount(); i++){
			for (Session s: ((SessionCategory)getGroup(i)).getSessions()){
				if (!s.isCategory()){
					if (s.getId()==id){
						return i;
					}
				}
			}
		}
		return -1;
	}
	
	/**
	 * Finds the first slot header whose start lies after now and returns the position just before
	 * it, usually the last group of the current slot. Example: items [header 9:00, group A, header
	 * 11:00, group B] at 10:00 gives 2 - 1 = 1. Returns 0 when the first future header is at 0 or
	 * no header lies in the future.
	 */
	public int getActualListElement(){
		Calendar c = Calendar.getInstance();
		for (int i=0; i<items.size(); i++){
			if (items.get(i).isCategory() && items.get(i).getStartDate().after(c.getTime())){
				if (i>0){
					i--;
				}
				return i;
			}
		}
		return 0;
	}
	
	// view tags: 1 = day header, 2 = category group, 3 = single session row
	private View inflateAndSetCategory(View convertView, SessionCategory listText) {
		// The passed view is ignored; a fresh row is inflated each time and tagged so recycling
		// can recognise its kind later.
		convertView=mInflater.inflate(R.layout.element_schedule_row_day, null);
		convertView.setTag(1);
		setCategory(convertView, listText);
		return convertView;
	}
	
	private View inflateAndSetItem(View convertView, Session item) {
		convertView=mInflater.inflate(R.layout.element_schedule_row, null);
		convertView.setTag(3);
		setItem(convertView, item);
		return convertView;
	}
	
	private View inflateAndSetGroup(View convertView, SessionCategory item, boolean isExpanded) {
		// Group rows share the single-session layout; setGroup hides the parts a group does not
		// use and shows the arrow.
		convertView=mInflater.inflate(R.layout.element_schedule_row, null);
		convertView.setTag(2);
		setGroup(convertView, item, isExpanded);
		return convertView;
	}
	
	
	private void setItem(View convertView, Session item) {
		ImageView icon=(ImageView)convertView.findViewById(R.id.element_schedule_row_icon);
		TextView subtitle=(TextView)convertView.findViewById(R.id.element_schedule_row_subtitle);
		TextView place=(TextView)convertView.findViewById(R.id.element_schedule_row_place);
		TextView title=(TextView)convertView.findViewById(R.id.element_schedule_row_title);
		TextView hour=(TextView)convertView.findViewById(R.id.element_schedule_row_hour);
		ImageView arrow=(ImageView)convertView.findViewById(R.id.element_schedule_row_arrow);
		// The arrow belongs only to multi-session groups; hiding it matters when a reused row last
		// showed a group.
		arrow.setVisibility(View.GONE);
				
		// With a category id below 0 the colour strip is left as the layout or a reused row has
		// it.
		if (item.getCategoryId()>-1){
			ImageView colorCategoryView = (ImageView)convertView.findViewById(R.id.element_schedule_row_color);
			colorCategoryView.setBackgroundColor(ActionBarUtil.getColorCategory(item.getCategoryId()).getColor());
		}
		
		if (isFavourite){
			hour.setVisibility(View.VISIBLE);
		} else {
			hour.setVisibility(View.GONE);
		}
		
		if (isFavourite){
			// The format follows the device's 12/24-hour setting, so the same start can read 9:00
			// or 9:00 AM.
			DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(App.getContext());
			hour.setText(dateFormat.format(item.getStartDate()));
		}
		
		if (SessionFactory.isSessionFavourite(item)){
			icon.setImageResource(R.drawable.favorite_session);
		} else {
			icon.setImageResource(R.drawable.favorite_session_empty);
		}	
		
		// getSubtitle and getAddress must not return null; an empty string hides the line instead
		// of leaving a blank gap.
		if (!item.getSubtitle().equalsIgnoreCase("")){
			subtitle.setVisibility(View.VISIBLE);
			subtitle.setText(Html.fromHtml(item.getSubtitle()));
		} else {
			subtitle.setVisibility(View.GONE);
		}
		
		if (!item.getAddress().equalsIgnoreCase("")){
			place.setVisibility(View.VISIBLE);
			place.setText(item.getAddress());
		} else {
			place.setVisibility(View.GONE);
		}
		
		// Title and subtitle may carry HTML markup, which fromHtml renders; the address is shown
		// as plain text.
		title.setText(Html.fromHtml(item.getTitle()));
		
		
	}
	
	private void setGroup(View convertView, SessionCategory item, boolean isExpanded) {
		ImageView icon=(ImageView)convertView.findViewById(R.id.element_schedule_row_icon);
		TextView subtitle=(TextView)convertView.findViewById(R.id.element_schedule_row_subtitle);
		TextView title=(TextView)convertView.findViewById(R.id.element_schedule_row_title);
		TextView place=(TextView)convertView.findViewById(R.id.element_schedule_row_place);
		TextView hour=(TextView)convertView.findViewById(R.id.element_schedule_row_hour);
		ImageView arrow=(ImageView)convertView.findViewById(R.id.element_schedule_row_arrow);
		arrow.setVisibility(View.VISIBLE);
	
		// The arrow shows what a tap would do: collapse when open, expand when closed.
		if (isExpanded){					
			arrow.setImageResource(R.drawable.navigation_collapse);		
		}
		else {
			arrow.setImageResource(R.drawable.navigation_expand);			
		}	
		
		
		// A group row hides the favourite icon, subtitle and place, so the subtitle branch below
		// only sets text on a hidden view.
		icon.setVisibility(View.GONE);
		subtitle.setVisibility(View.GONE);
		place.setVisibility(View.GONE);
		
				
		if (item.getCategoryId()>-1){
			ImageView colorCategoryView = (ImageView)convertView.findViewById(R.id.element_schedule_row_color);
			colorCategoryView.setBackgroundColor(ActionBarUtil.getColorCategory(item.getCategoryId()).getColor());
		}
		
		if (isFavourite){
			hour.setVisibility(View.VISIBLE);
		} else {
			hour.setVisibility(View.GONE);
		}
		if (isFavourite){
			DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(App.getContext());
			hour.setText(dateFormat.format(item.getStartDate()));
		}
			
		if (!item.getSubtitle().equalsIgnoreCase("")){
			subtitle.setText(Html.fromHtml(item.getSubtitle()));
		} else {
			subtitle.setVisibility(View.GONE);
		}
		
		// The title is the category name stored in preferences under COLOR_CAT_NAME_ plus the id,
		// then the session count; category 2 with 3 sessions shows the name stored for key
		// COLOR_CAT_NAME_2 followed by (3).
		title.setText(Html.fromHtml(PreferencesUtil.getString("COLOR_CAT_NAME_"  + item.getCategoryId())) + " ("+ item.getSessions().size() + ")");
	}
	
	
	
	private void setCategory(View convertView, SessionCategory listText) {
		TextView category =(TextView)convertView.findViewById(R.id.element_schedule_row_day_title);
		category.setText(listText.getTitle());
	}
	
	/**
	 * Sessions are taken in the given order, so only neighbouring sessions with equal times share
	 * a slot. Example: A 9:00-10:00 cat 1, B 9:00-10:00 cat 1, C 9:00-10:00 cat 2, D 10:30-11:00
	 * cat 1 yields header 9:00 - 10:00, group [A, B], group [C], header 10:30 - 11:00, group [D].
	 * A null or empty list leaves items empty, and the list is still told to redraw.
	 */
	public void setItems(List<Session> items){
		this.items.clear();
		List<Session> listItems= items;
		DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(App.getContext());
		if (listItems!=null && listItems.size()>0){
			
			// cal and calEnd hold the times of the current slot; calEnd is null while the slot has
			// no end time.
			Calendar cal = Calendar.getInstance();
			Calendar calEnd = Calendar.getInstance();
			cal.setTime(listItems.get(0).getStartDate());
			if (listItems.get(0).getEndDate()!=null){
				calEnd.setTime(listItems.get(0).getEndDate());
			} else {
				calEnd=null;
			}
			
			SessionCategory category = new SessionCategory();
			if (listItems.get(0).getEndDate()!=null){
				category.setTitle(dateFormat.format(listItems.get(0).getStartDate()) + " - " + dateFormat.format(listItems.get(0).getEndDate())); 
			}
			else{
				category.setTitle(dateFormat.format(listItems.get(0).getStartDate())); 
			}
			category.setStartDate(listItems.get(0).getStartDate());
			if (listItems.get(0).getEndDate()!=null){
				category.setEndDate(listItems.get(0).getEndDate());
			}
			category.setCategory(true);
			this.items.add(category);
			List<SessionCategory> listSessionInTime = new ArrayList<SessionCategory>();
			List<Session> listHelp = new ArrayList<Session>();
			listHelp.add(listItems.get(0));
			// The first session opens the first group without a category check; later sessions
			// join it only if their category id is equal and 0 or more.
			listSessionInTime.add(new SessionCategory(listItems.get(0).getCategoryId(), "", "", listItems.get(0).getStartDate(), listItems.get(0).getEndDate(), false, listHelp));
			for (int i=1; i<listItems.size(); i++){
				
				Calendar itemcal = Calendar.getInstance();
				Calendar itemcalEnd = Calendar.getInstance();
				itemcal.setTime(listItems.get(i).getStartDate());
				if (listItems.get(i).getEndDate()!=null && calEnd!=null){
					itemcalEnd.setTime(listItems.get(i).getEndDate());
					// Only Calendar.HOUR and MINUTE are compared, so the day is not part of the
					// slot key.
					if(itemcal.get(Calendar.HOUR)!=cal.get(Calendar.HOUR) || itemcal.get(Calendar.MINUTE)!=cal.get(Calendar.MINUTE) || itemcalEnd.get(Calendar.HOUR)!=calEnd.get(Calendar.HOUR) || itemcalEnd.get(Calendar.MINUTE)!=calEnd.get(Calendar.MINUTE)){

						// The finished slot's groups are appended only when the next slot starts,
						// which keeps them directly after their own header.
						this.items.addAll(listSessionInTime);
						cal = itemcal;
						calEnd = itemcalEnd;
						SessionCategory category2 = new SessionCategory();
						category2.setTitle(dateFormat.format(listItems.get(i).getStartDate()) +" - "+ dateFormat.format(listItems.get(i).getEndDate()));
						category2.setStartDate(listItems.get(i).getStartDate());
						category2.setEndDate(listItems.get(i).getEndDate());
						category2.setCategory(true);
						this.items.add(category2);	
						
						// Fresh list for the new slot; the old list's groups are already copied
						// into items.
						listSessionInTime = new ArrayList<SessionCategory>();
					}
				} else {
					// Taken when either end time is missing. A slot that had an end time is always
					// closed here, and a session with an end time that follows an open-ended slot
					// joins that slot when its start hour and minute match.
					if(itemcal.get(Calendar.HOUR)!=cal.get(Calendar.HOUR) || itemcal.get(Calendar.MINUTE)!=cal.get(Calendar.MINUTE) || 0!=0 || calEnd!=null){
						this.items.addAll(listSessionInTime);
						cal = itemcal;
						calEnd=null;
						SessionCategory category2 = new SessionCategory();
						category2.setTitle(dateFormat.format(listItems.get(i).getStartDate()));
						category2.setStartDate(listItems.get(i).getStartDate());
						category2.setCategory(true);
						this.items.add(category2);
						listSessionInTime = new ArrayList<SessionCategory>();
					}
				}				
				boolean found = false;				
				for(SessionCategory sc: listSessionInTime){
					// Sessions with a category id below 0 never merge, so each gets its own group
					// and is shown as a single-session row.
					if(sc.getCategoryId()==listItems.get(i).getCategoryId() && listItems.get(i).getCategoryId()>-1){
						sc.getSessions().add(listItems.get(i));
						found = true;
						break;
					}
				}
				if(!found){
					List<Session> list = new ArrayList<Session>();
					list.add(listItems.get(i));
					listSessionInTime.add(new SessionCategory(listItems.get(i).getCategoryId(), "", "", listItems.get(i).getStartDate(), listItems.get(i).getEndDate(), false, list));
				}
			}
			// Flushes the groups of the last slot, which no later time change would add.
			this.items.addAll(listSessionInTime);	
			
		}
		notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return items.get(groupPosition).getSessions().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions and hasStableIds is false, so they change whenever setItems
		// rebuilds the list.
		return childPosition;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		
		final Session item = items.get(groupPosition).getSessions().get(childPosition);
		// A null view is inflated and bound here, then bound again by the tag check below because
		// it carries tag 3; a reused view of another kind is replaced.
		if(convertView==null){
			convertView=inflateAndSetItem(convertView, item);
		}
		if (convertView.getTag()!=null){
			if ((Integer)convertView.getTag()!=3){
				convertView=inflateAndSetItem(convertView, item);
			} else{
				setItem(convertView, item);
			}
		}
		
		// The listener is attached on every bind, replacing the one for the session a reused row
		// showed before.
		if(!item.isCategory()){
			convertView.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					onItemClick(item);
				}
			});
		}
		
		// The grey highlight appears only in two-pane mode for the selected id; other rows get the
		// pressable background back, which clears a highlight left on a reused view.
		if(!item.isCategory() && item.getId()==selectedId && xlarge){ 
			convertView.setBackgroundColor(context.getResources().getColor(R.color.light_grey_selector));
		} else if (!item.isCategory()){
			convertView.setBackgroundResource(R.drawable.selector_background);
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		
		return items.get(groupPosition).getSessions().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return items.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		
		return items.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// isItem records that the row shows one session directly, so the highlight check below can
		// compare that session with selectedId.
		SessionCategory item = items.get(groupPosition);
		boolean isItem = false;
		
		if(convertView==null){
			if(item.isCategory()){
				convertView=inflateAndSetCategory(convertView, item);
			}
			else if(item.getSessions().size()>1){
				convertView=inflateAndSetGroup(convertView, item, isExpanded);
			}
			else if(item.getSessions().size()==1){
				convertView=inflateAndSetItem(convertView, item.getSessions().get(0));
				isItem = true;
			} 
		}
		
		// After this step the tag matches the kind of entry: 1 for a header, 2 for a group of two
		// or more sessions, 3 for exactly one.
		if (convertView.getTag()!=null){
			if ((Integer)convertView.getTag()!=1 && item.isCategory()){
				convertView=inflateAndSetCategory(convertView, item);
			}
			else if ((Integer)convertView.getTag()!=2 && item.getSessions().size()>1 && !item.isCategory()){
				convertView=inflateAndSetGroup(convertView, item, isExpanded);
			} 
			else if ((Integer)convertView.getTag()!=3 && item.getSessions().size()==1 && !item.isCategory()){
				convertView=inflateAndSetItem(convertView, item.getSessions().get(0));
				isItem= true;
			} 
			else if (item.isCategory()) {
				setCategory(convertView, item);
			}
			else if (item.getSessions().size()>1){
				setGroup(convertView, item, isExpanded);
			} 
			else if (item.getSessions().size()==1){
				setItem(convertView, item.getSessions().get(0));
				isItem=true;
		 	}
			
		}
		
		// Headers with tag 1 are refreshed in place; group and single-session rows are inflated
		// again here, so those views are not reused across calls.
		if((Integer)convertView.getTag()!=1){
			if(item.isCategory()){
				convertView=inflateAndSetCategory(convertView, item);
			}
			else if(item.getSessions().size()>1){
				convertView=inflateAndSetGroup(convertView, item, isExpanded);
			}
			else if(item.getSessions().size()==1){
				convertView=inflateAndSetItem(convertView, item.getSessions().get(0));
				isItem=true;
			}
		} else {
			if (item.isCategory()) {
				setCategory(convertView, item);
			}
			else if (item.getSessions().size()>1){
				setGroup(convertView, item, isExpanded);
			} 
			else if (item.getSessions().size()==1){
				setItem(convertView, item.getSessions().get(0));
				isItem=true;
		 	}
		}
		
		
		
		if(isItem && item.getSessions().get(0).getId()==selectedId && xlarge){ 
			convertView.setBackgroundColor(context.getResources().getColor(R.color.light_grey_selector));
		} else if (!item.isCategory()){
			convertView.setBackgroundResource(R.drawable.selector_background);
		}
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children do not take list selection; taps reach onItemClick through the listener set on
		// each child row.
		return false;
	}
	
	/**
	 * Does nothing unless the context is MainActivity. With a details pane, the session fragment
	 * replaces the pane and the list is redrawn to move the highlight; otherwise the scroll
	 * position and session id go to preferences and SessionActivity opens with the id under ID.
	 */
	public void onItemClick(Session item){
		if(context instanceof MainActivity){
			MainActivity main = (MainActivity)context;
			if(main.contentDetails!=null){
				//tablet
				SessionFragment fragment = new SessionFragment(item.getId());
				main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
				selectedId = item.getId(); 
				 notifyDataSetChanged();
			} else {
				//smartphone
				if(mList!=null){
					// The first visible position and the pixel offset of its top let the list
					// return to the same spot; a list with no visible child saves top 0.
					int index = mList.getFirstVisiblePosition();
					View v = mList.getChildAt(0);
					int top = (v == null) ? 0 : v.getTop();
					PreferencesUtil.putInt("LAST_INDEX", index);
					PreferencesUtil.putInt("LAST_TOP", top);
					PreferencesUtil.putInt("LAST_SESSION_ID", item.getId());
				}
				Intent intent = new Intent(context, SessionActivity.class);
				intent.putExtra("ID", item.getId());
				context.startActivity(intent);
			}

		}
		
	}
	
	/**
	 * Unlike getItemGroup, this counts every entry and matches sessions whether or not they are
	 * flagged as categories; returns -1 when absent.
	 */
	public int getPositionById(int id){
		int i = 0;
		for(SessionCategory sc: items){
			for (Session e: sc.getSessions()){
				if(e.getId()==id){
					return i;
				}
			}
			i++;
		}
		return -1;
	}
	
	public void setList(ExpandableListView list){
		this.mList=list;
	}
	
	
	
}
