/*
 * Backs the people list for speakers or attendees and shows each person with a remotely loaded
 * avatar, name, position and company. setItems filters the people by mode and groups speakers
 * after optional headers. When MainActivity has a details pane, setItems shows the first person
 * there, and it sets selected to that row. getView inflates every row anew, highlights the
 * selected one when xlarge is set, and wires taps to either a ProfileFragment in the details pane
 * or ProfileActivity. The context must be a MainActivity for setItems, because it is cast without
 * a check.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.ProfileActivity;
import com.talnomex.conference.fragment.ProfileFragment;
import com.talnomex.conference.model.Person;
import com.talnomex.webrtc2014.R;

import java.util.ArrayList;
import java.util.List;

public class PersonWithSectionListAdapter extends BaseAdapter {
	
	/**
	 * Display rows, header rows included. setItems clears this list and refills it from the
	 * caller's people, so the caller's list is not kept.
	 */
	List<Person> items = new ArrayList<Person>();
	
	LayoutInflater mInflater;
	Context context;
	
	boolean isFavourite = false;
	
	/**
	 * True opens profiles by person id; false passes the person object through the static attendee
	 * fields with ID -5.
	 */
	boolean isSpeakers = false;
	
	/**
	 * Index of the highlighted row. setItems sets it past the leading headers, and taps update it.
	 */
	int selected = 0;
	
	/**
	 * Rounded-square placeholder decoded once and passed to ImageManager for every avatar.
	 */
	private Bitmap placeholder;
	
	/**
	 * Enables the grey highlight of the selected row; assigned by the owner of the adapter.
	 */
	public boolean xlarge = false;
	
	public PersonWithSectionListAdapter(Context ctx) {
		mInflater = LayoutInflater.from(ctx);
		context = ctx;
		placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(ctx.getResources(),R.drawable.user_picture_placeholder));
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
        } 
        else {
            view = inflateAndSetItem(convertView, item);
        } 
        
        if (!item.isCategory()) {
	        view.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					// Stored before the pane is updated so that the following notifyDataSetChanged
					// moves the grey highlight here.
					selected = pos;
					Intent intent = new Intent(context, ProfileActivity.class);
					if(!isSpeakers){
						intent.putExtra("ID", -5);
						ProfileActivity.attendee = item;
					}
					else{
						intent.putExtra("ID", item.getId());
					}
					// If the context is not a MainActivity, nothing opens. A details pane gets the
					// new ProfileFragment; otherwise ProfileActivity starts. In both cases
					// attendees go through the static attendee field, which is set before
					// navigation.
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
        
        // Header rows are skipped. Example: xlarge false means every person row gets the selector
        // background even at the selected position.
        if (!item.isCategory() && pos == selected && xlarge) {
        	view.setBackgroundColor(context.getResources().getColor(R.color.light_grey_selector));
        }
        else if (!item.isCategory()) {
        	view.setBackgroundResource(R.drawable.selector_background);
        }
        
        return view;
    }
    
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
     * Binds one person row: the avatar request URL, the full name, and position and company parsed
     * as HTML.
     */
    private void setItem(View convertView, Person item){
  	
    	ImageView avatar = (ImageView)convertView.findViewById(R.id.element_user_avatar_img_btn);
   	 	TextView nickname = (TextView)convertView.findViewById(R.id.element_user_nick_text);
   	 	TextView desc = (TextView)convertView.findViewById(R.id.element_user_desc_text);
   	 	TextView company = (TextView)convertView.findViewById(R.id.element_user_company_text);
   	 	
   	 	Resources res = context.getResources();
   	 	
   	 	// 60dp converted to whole pixels by multiplying by display density and truncating, e.g.
   	 	// 180 at density 3.0.
   	 	int imageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, res.getDisplayMetrics());
   	 	// Example: id 7 at density 3.0 gives STATIC_USER followed by 7/180x180.jpg.
   	 	String imageUrl = new StringBuilder().append(Customization.STATIC_USER)
				.append(item.getId()).append("/")
				.append(imageSize).append("x")
				.append(imageSize).append(".jpg").toString();
   	 	
   	 	ImageManager.getInstance().getImage(avatar, imageUrl, item.getImageTimestamp(), placeholder, true);
   	 	
   	 	nickname.setText(item.getFirstName()+" "+item.getLastName());
   	 	desc.setText(Html.fromHtml(item.getPosition()));
   	 	company.setText(Html.fromHtml(item.getCompany()));
    }
    
    /**
     * Both speaker header types show the same speakers string; other types leave the title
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
     * Example: speakers false and input of two attendees and one speaker leave only the two
     * attendees, with no header and selected 0.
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
    	
    	// A group with no members adds no header. With event type 2 no headers are added, so
    	// speaker rows follow one another directly.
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
    	
    	// Unlike the other grouped list adapter, this is a direct cast, so a context of another
    	// type throws ClassCastException here.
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
				// A personId of -1 means every row was a header or the list was empty; in that
				// case the details pane is not replaced.
				if(personId >= 0){
					ProfileFragment fragment = new ProfileFragment(personId);
					main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
				}
			}
		}
    	
    	// Skips the leading headers, e.g. featured header first gives selected 1, while suppressed
    	// headers give 0.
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
    	
    	// Tells the list view to rebuild its rows from the new list and selection.
    	notifyDataSetChanged();
    }
    

    
}
