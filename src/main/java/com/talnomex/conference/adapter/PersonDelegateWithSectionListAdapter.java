/*
 * Backs a list of conference people that shows either speakers, grouped under optional section
 * headers, or attendees, and opens a profile for a tapped row. setItems splits the given people by
 * type and rebuilds the adapter's own list. When MainActivity has a details pane, setItems also
 * shows the first real person there, and it points selected at that row. getView inflates and
 * binds each row and highlights the selected one when xlarge is set. A tap either swaps a
 * ProfileFragment into the details pane or starts ProfileActivity; attendees are passed through
 * the static attendee fields and speakers by id.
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

import com.jalvito.util.Customization;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.ProfileActivity;
import com.talnomex.conference.fragment.ProfileFragment;
import com.talnomex.conference.model.Person;
import com.talnomex.webrtc2014.R;

import java.util.ArrayList;
import java.util.List;

public class PersonDelegateWithSectionListAdapter extends BaseAdapter {
	
	/**
	 * Rows in display order, header rows included. setItems rebuilds this list by copying the
	 * caller's people into it, so the caller's list itself is not kept.
	 */
	List<Person> items = new ArrayList<Person>();
	
	LayoutInflater mInflater;
	Context context;
	
	boolean isFavourite = false;
	
	/**
	 * Mode set by the last setItems call: true lists speakers and opens them by id, false lists
	 * attendees and hands them over through the static attendee fields.
	 */
	boolean isSpeakers = false;
	
	/**
	 * Position of the highlighted row. setItems places it on the first non-header row, and a tap
	 * moves it to the tapped position.
	 */
	int selected = 0;
	
	/**
	 * When true, the selected row gets the light grey background; it is set from outside the
	 * adapter.
	 */
	public boolean xlarge = false;
	
	public PersonDelegateWithSectionListAdapter(Context ctx) {
		mInflater = LayoutInflater.from(ctx);
		context = ctx;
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

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        final Person item = items.get(pos);
        View view;
        
        if (item.isCategory()) {
            view = inflateAndSetCategory(convertView, item);
        } else {
            view = inflateAndSetItem(convertView, item);
        }
        
        // Header rows get no click listener and keep their own background.
        if (!item.isCategory()) {
	        view.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					// Recorded before navigating, so the highlight follows the tap once the list
					// is redrawn.
					selected = pos;
					Intent intent = new Intent(context, ProfileActivity.class);
					// Attendees are passed as the object itself through the static field with ID
					// -5; speakers are passed by their own id.
					if(!isSpeakers){
						intent.putExtra("ID", -5);
						ProfileActivity.attendee = item;
					}
					else{
						intent.putExtra("ID", item.getId());
					}
					// Outside MainActivity nothing is opened and the tap only updates selected.
					// With a details pane, the profile replaces the pane's content and
					// notifyDataSetChanged repaints the highlight. Without a pane, ProfileActivity
					// is started with the intent built above.
					if(context instanceof MainActivity){
						MainActivity main = (MainActivity)context;
						if(main.contentDetails != null){
							if(!isSpeakers){
								ProfileFragment.attendee = item;
								ProfileFragment fragment = new ProfileFragment(-5);
								main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
							}
							else{
								ProfileFragment fragment = new ProfileFragment(item.getId());
								main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
							}
							notifyDataSetChanged();
						}
						else {
							context.startActivity(intent);
						}
					}
				}
			});
        }
        
        // Example: with xlarge true and selected 1, row 1 is grey and every other person row uses
        // the selector background.
        if (!item.isCategory() && pos == selected && xlarge) {
        	view.setBackgroundColor(context.getResources().getColor(R.color.light_grey_selector));
        }
        else if (!item.isCategory()) {
        	view.setBackgroundResource(R.drawable.selector_background);
        }
        
        return view;
    }
    
    /**
     * Always inflates a fresh header layout; the true tag marks the view as a header row.
     */
    private View inflateAndSetCategory(View convertView, final Person listText) {
        View view = mInflater.inflate(R.layout.element_schedule_row_day, null);
        view.setTag(true);
        setCategory(view, listText);
        return view;
    }
    
    
    private View inflateAndSetItem(View convertView, Person item) {
    	View view;
        view = mInflater.inflate(R.layout.element_user_section_row, null);
        view.setTag(false);
        setItem(view, item);
        return view;
    }
    
    /**
     * The avatar is always the app icon. Position and company are parsed as HTML before display.
     */
    private void setItem(View convertView, Person item){
  	
    	ImageView avatar = (ImageView)convertView.findViewById(R.id.element_user_avatar_img_btn);
   	 	TextView nickname = (TextView)convertView.findViewById(R.id.element_user_nick_text);
   	 	TextView desc = (TextView)convertView.findViewById(R.id.element_user_desc_text);
   	 	TextView company = (TextView)convertView.findViewById(R.id.element_user_company_text);
   	 	
   	 	avatar.setImageResource(R.drawable.app_icon);
   	 	nickname.setText(item.getFirstName()+" "+item.getLastName());
   	 	desc.setText(Html.fromHtml(item.getPosition()));
   	 	company.setText(Html.fromHtml(item.getCompany()));
    }
    
    /**
     * Both speaker types get the same speakers string; any other type leaves the layout's text
     * unchanged.
     */
    private void setCategory(View convertView, final Person listText) {
    	TextView category = (TextView)convertView.findViewById(R.id.element_schedule_row_day_title);
    	
		if(listText.getType() == Person.PersonTypeSpeakerFeatured){
    		category.setText(context.getResources().getString(R.string.speakers)); 
    	}
    	if(listText.getType() == Person.PersonTypeSpeaker){
    		category.setText(context.getResources().getString(R.string.speakers)); 
    	}
    	
    }
    
    /**
     * Example: speakers true, event type not 2, and one featured speaker, two speakers and one
     * attendee give: featured header, featured speaker, speakers header, two speakers. The
     * attendee is dropped. With speakers false, only the attendee remains.
     */
    public void setItems(List<Person> items, boolean isSpeakers) {
    	this.isSpeakers = isSpeakers;
    	this.items.clear();
    	
    	List<Person> featuredSpeakers = new ArrayList<Person>();
    	List<Person> speakers = new ArrayList<Person>();
    	List<Person> attendies = new ArrayList<Person>();
    	
    	for(Person p : items){
			if(p.getType() == Person.PersonTypeSpeakerFeatured){
				featuredSpeakers.add(p);
			}
			else if(p.getType() == Person.PersonTypeSpeaker){
				speakers.add(p);
			}
			else{
				attendies.add(p);
			}
    	}
    	
    	// An empty group adds neither a header nor rows, and event type 2 suppresses both headers.
    	if(isSpeakers){
    		if(featuredSpeakers.size() > 0){
    			if(Customization.getEVENT_TYPE() != 2){
    				this.items.add(new Person(1, "Featured speakers", Person.PersonTypeSpeakerFeatured, true));
    			}
    	    	this.items.addAll(featuredSpeakers);
        	}
        	if(speakers.size() > 0){
        		
        		if(Customization.getEVENT_TYPE() != 2){
        			this.items.add(new Person(1, "Speakers", Person.PersonTypeSpeaker, true));
        		}
    	    	this.items.addAll(speakers);
        	}
    	}
    	else{
    		this.items.addAll(attendies);
    	}
    	
    	// In the two-pane layout the first non-header row is shown in the details pane at once; if
    	// there is no such row, the pane is left as it is.
    	if(context instanceof MainActivity){
			MainActivity main = (MainActivity)context;
			if(main.contentDetails != null){
				if(!isSpeakers){
					boolean isSet = false;
					for(Person p : this.items){
						if(!p.isCategory()){
							ProfileFragment.attendee = p;
							isSet = true;
							break;
						}
					}
					if(isSet){
						ProfileFragment fragment = new ProfileFragment(-5);
						main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
					}
				}
				else{
					int personId = -1;
					for(Person p : this.items){
						if(!p.isCategory()){
							personId = p.getId();
							break;
						}
					}
					// personId stays -1 only when no person row was found, so an empty speaker
					// list commits no fragment.
					if(personId >= 0){
						ProfileFragment fragment = new ProfileFragment(personId);
						main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
					}
				}
			}
	    }
    	
    	// Counts the leading header rows so that selected lands on the first person: 1 with a
    	// featured header, 0 when headers are suppressed or the list is empty.
    	if(isSpeakers){
    		selected = 0;
    		for(Person p : this.items){
    			if(p.isCategory()){
    				selected++;
    			}
    			else break;
    		}
    	}
    	else {
    		selected = 0;
    	}
    	
    	// Redraws the list with the new rows and the new selection.
    	notifyDataSetChanged();
    }
    
    

    
}
