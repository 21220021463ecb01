/*
 * Feeds a ListView with people, grouped into sections when showing speakers. setItems splits the
 * given list by person type and rebuilds the rows. In speaker mode it adds a header row before the
 * featured speakers and before the ordinary speakers unless the event type is 2. In attendee mode
 * only non-speakers remain and there are no headers. getView inflates a header or a person row for
 * each position. Person rows get a click handler that shows the profile either in MainActivity's
 * detail pane or in a separate ProfileActivity. The isSpeakers flag set by setItems decides both
 * which rows exist and how a clicked profile is identified.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentManager;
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

public class EventInfoPersonWithSectionListAdapter extends BaseAdapter {
	/**
	 * Rows shown, header rows included, rebuilt by setItems; list positions index straight into
	 * it, and getItemId returns the position itself.
	 */
	List<Person> items = new ArrayList<Person>();
	boolean isFavourite = false;
	/**
	 * Set only by setItems; when false, a click passes the ID -5 and hands the Person over through
	 * static fields instead of by id.
	 */
	boolean isSpeakers = false; 
    // Boolean for tablets
    public boolean xlarge = false;

    LayoutInflater mInflater;
    Context context;
    private Bitmap placeholder;
    
    public EventInfoPersonWithSectionListAdapter(Context ctx) {
    	super();
        mInflater = LayoutInflater.from(ctx);
        this.context = ctx;
        
        // Decoded and rounded once here so every avatar request is given the same placeholder
        // bitmap.
        placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.user_picture_placeholder));
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int pos) {
        return items.get(pos);
    }

    public long getItemId(int pos) {
        return pos;
    }

    /**
     * A new row is inflated for every position, so convertView is never reused; header rows get no
     * click listener.
     */
    public View getView(final int pos, View convertView, ViewGroup parent) {
    	final Person item = items.get(pos);
    	if (item.isCategory()) {
    		convertView = inflateAndSetCategory(convertView, item);
    	} else {
    		convertView = inflateAndSetItem(convertView, item);
    	}

        if (!item.isCategory()) {
	    	convertView.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			// Start profile
	    			Intent intent = new Intent(context, ProfileActivity.class);
	    			// Attendees are identified by ID -5 plus the Person in a static field;
	    			// speakers are identified by their id alone.
	    			if (isSpeakers == false) {
	    				intent.putExtra("ID", -5);
	    				ProfileActivity.attendee = item;
	    			} else {
	    				intent.putExtra("ID", item.getId());
	    			}
	    			
	    			// On MainActivity with a detail pane (contentDetails present) the profile
	    			// replaces that pane and goes on the back stack; otherwise the profile
	    			// activity is started with the intent built above.
	    			if (context instanceof MainActivity) {
	    				MainActivity main = (MainActivity) context;
	    				if (main.contentDetails != null) {
	    					if (isSpeakers == false) {
		    					ProfileFragment.attendee = item;
		    					ProfileFragment fragment = new ProfileFragment(-5);
		                    	FragmentManager fragmentManager = main.getSupportFragmentManager();
		                    	fragmentManager.beginTransaction().replace(R.id.content_main_details, fragment).addToBackStack("CategorySpeaker").commit();
	    					} else {
		                    	ProfileFragment fragment = new ProfileFragment(item.getId());
		                    	FragmentManager fragmentManager = main.getSupportFragmentManager();
		                    	fragmentManager.beginTransaction().replace(R.id.content_main_details, fragment).addToBackStack("CategorySpeaker").commit();
	    					}
	    					notifyDataSetChanged();
	    				} else {
	    					context.startActivity(intent);
	    				}
	    			} else {
	    				context.startActivity(intent);
	    			}

	    		}
	    	});
        }
        return convertView;
    }
    
    private View inflateAndSetCategory(View convertView, Person listText) {
    	convertView = mInflater.inflate(R.layout.element_schedule_row_day, null);
    	convertView.setTag(true);
		setCategory(convertView, listText);
    	return convertView;
    }

	private View inflateAndSetItem(View convertView, Person item) {
    	convertView = mInflater.inflate(R.layout.element_user_section_row, null);
    	convertView.setTag(false);
		setItem(convertView, item);
		return convertView;
    }
    
    private void setItem(View convertView, Person item) {
    	ImageView useravatar = (ImageView) convertView.findViewById(R.id.element_user_avatar_img_btn);
    	TextView name = (TextView) convertView.findViewById(R.id.element_user_nick_text);
    	TextView position = (TextView) convertView.findViewById(R.id.element_user_desc_text);
    	TextView company = (TextView) convertView.findViewById(R.id.element_user_company_text);
    	
    	// Calculate the small dimenstion for picture
    	int smallDimensionD = 60;
    	// 60 dp converted to pixels for the screen density, e.g. 120 at density 2.0, gives a URL
    	// ending in /<id>/120x120.jpg; the person's image timestamp is passed along with it.
    	int smallDimension = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, smallDimensionD, context.getResources().getDisplayMetrics());
    	String url = Customization.STATIC_USER + item.getId() + "/" + smallDimension + "x" + smallDimension + ".jpg";
    	ImageManager.getInstance().getImage(useravatar, url, item.getImageTimestamp(), placeholder, true);
    	
	    name.setText(item.getFirstName() + " " + item.getLastName());
	    // Position and company are parsed as HTML so markup or entities in them render as
	    // formatted text.
	    position.setText(Html.fromHtml(item.getPosition()));
	    company.setText(Html.fromHtml(item.getCompany()));
	    
    }

    private void setCategory(View convertView, Person listText) {
		
	    TextView name = (TextView) convertView.findViewById(R.id.element_schedule_row_day_title);
	    // Both speaker header types get the same string resource; a header of any other type keeps
	    // the layout's default title.
	    if (listText.getType() == Person.PersonTypeSpeakerFeatured) {
	    	name.setText(context.getResources().getString(R.string.speakers_name));
	    }
	    if (listText.getType() == Person.PersonTypeSpeaker) {
	    	name.setText(context.getResources().getString(R.string.speakers_name));
	    }
	}
    
	public void setItems(List<Person> items, boolean isSpeakers) {
		this.isSpeakers = isSpeakers;
		this.items.clear();
		
		List<Person> featured = new ArrayList<Person>();
		List<Person> speakers = new ArrayList<Person>();
		List<Person> attendees = new ArrayList<Person>();
		
		// Anyone who is neither a featured speaker nor a speaker counts as an attendee.
		for(Person p: items) {
			if (p.getType() == Person.PersonTypeSpeakerFeatured) {
				featured.add(p);
			} else if (p.getType() == Person.PersonTypeSpeaker) {
				speakers.add(p);
			} else {
				attendees.add(p);
			}
		}
		// Speaker mode puts featured speakers first, then speakers. Each group gets a header row
		// only when it is non-empty and the event type is not 2. Attendee mode drops every
		// speaker.
		if (isSpeakers == true) {
			if (featured.size() > 0) {
				if (Customization.getEVENT_TYPE() != 2) {
					this.items.add(new Person(1, "Featured speakers", Person.PersonTypeSpeakerFeatured, true));
				}
				this.items.addAll(featured);
			}
			if (speakers.size() > 0) {
				if (Customization.getEVENT_TYPE() != 2) {
					this.items.add(new Person(1, "Speakers", Person.PersonTypeSpeaker, true));
				}
				this.items.addAll(speakers);
			}
		} else {
			this.items.addAll(attendees);
		}

		notifyDataSetChanged();
	}
}
