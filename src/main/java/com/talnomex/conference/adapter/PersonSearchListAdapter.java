/*
 * Shows people as rows with remotely loaded avatars and, on tap, opens a private conversation with
 * that person. setItems copies the given list as it is. getView reuses a recycled view when its
 * header-or-person tag matches the row and inflates a new one otherwise. Depending on the flag
 * given at construction, a tap either replaces MainActivity's details pane with a
 * PrivateConversationFragment and records the recipient on the activity, or starts
 * PrivateConversationActivity and finishes the hosting PrivateMessageRecipientActivity.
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
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.activity.PrivateMessageRecipientActivity;
import com.talnomex.conference.fragment.PrivateConversationFragment;
import com.talnomex.conference.model.Person;
import com.talnomex.webrtc2014.R;

import java.util.ArrayList;
import java.util.List;

public class PersonSearchListAdapter extends BaseAdapter {
	
	List<Person> items = new ArrayList<Person>();
	
	LayoutInflater mInflater;
	Context context;
	/**
	 * Chooses the tap behaviour. True requires the context to be a MainActivity and false requires
	 * a PrivateMessageRecipientActivity; otherwise the casts in the listener throw
	 * ClassCastException.
	 */
	boolean fromFragment = false;
	
	boolean isFavourite = false;
	
	/**
	 * Rounded-square placeholder decoded once in the constructor and passed to ImageManager for
	 * every avatar.
	 */
	private Bitmap placeholder;
	
	public PersonSearchListAdapter(Context ctx) {
		mInflater = LayoutInflater.from(ctx);
		context = ctx;
		
		placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(ctx.getResources(),R.drawable.user_picture_placeholder));
	}
	
	public PersonSearchListAdapter(Context ctx, boolean fromF) {
		mInflater = LayoutInflater.from(ctx);
		context = ctx;
		placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(ctx.getResources(),R.drawable.user_picture_placeholder));
		fromFragment = fromF;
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
    public View getView(int pos, View convertView, ViewGroup parent) {
        final Person item = items.get(pos);
        
        // A null convertView is inflated for this row's kind, and the tag check below then binds
        // it again.
        if (convertView == null) {
           
            if (item.isCategory()) {
                convertView = inflateAndSetCategory(convertView, item);
            } else {
                convertView = inflateAndSetItem(convertView, item);
            }
        }
        // The tag tells which layout the view holds: true for a header, false for a person. A
        // matching view is rebound in place. A mismatched view is replaced by a freshly inflated
        // one, since the two layouts have different child views. A view with no tag is returned
        // without rebinding.
        if (convertView.getTag() != null) {
            if ((Boolean) convertView.getTag()) {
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
        
        if (!item.isCategory()) {
	        convertView.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					// Both branches pass the full name, id, image timestamp and the person's
					// private-message setting.
					if(fromFragment){
						//from fragment
						MainActivity main = (MainActivity)context;
						PrivateConversationFragment fragment = new PrivateConversationFragment(item.getFirstName() + " " + item.getLastName(),item.getId(),true,item.getImageTimestamp(),-1,item.isPrivateMsgPublic());
						main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
						//set data
						main.setMessageUserName(item.getFirstName() + " " + item.getLastName());
						main.setMessageUserId(item.getId());
					}
					else{
						Intent intent = new Intent(context, PrivateConversationActivity.class);
						intent.putExtra("id", item.getId());
						intent.putExtra("name", item.getFirstName()+" "+item.getLastName());
						intent.putExtra("from_list", false);
						intent.putExtra("enabled", item.isPrivateMsgPublic());
						intent.putExtra("image_timestamp", item.getImageTimestamp());
						
						context.startActivity(intent);
						// Finishing the recipient picker removes it from the back stack, so
						// pressing back in the conversation does not return to the picker.
						PrivateMessageRecipientActivity activity = (PrivateMessageRecipientActivity)context;
						activity.finish();
					}
				}
			});
        }
        
        return convertView;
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
    
    private void setItem(View convertView, Person item){
  	
    	ImageView avatar = (ImageView)convertView.findViewById(R.id.element_user_avatar_img_btn);
   	 	TextView nickname = (TextView)convertView.findViewById(R.id.element_user_nick_text);
   	 	TextView desc = (TextView)convertView.findViewById(R.id.element_user_desc_text);
   	 	TextView company = (TextView)convertView.findViewById(R.id.element_user_company_text);
   	 	
   	 	Resources res = context.getResources();
   	 	
   	 	// 60dp is converted to pixels and truncated, e.g. 120 at density 2.0 or 90 at 1.5. The
   	 	// same number is used for both width and height in the request.
   	 	int imageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, res.getDisplayMetrics());
   	 	// Example: id 42 at density 2.0 gives STATIC_USER followed by 42/120x120.jpg.
   	 	String imageUrl = new StringBuilder().append(Customization.STATIC_USER)
				.append(item.getId()).append("/")
				.append(imageSize).append("x")
				.append(imageSize).append(".jpg").toString();
   	 	
   	 	// The person's image timestamp is handed to ImageManager together with the URL.
   	 	ImageManager.getInstance().getImage(avatar, imageUrl, item.getImageTimestamp(), placeholder, true);
   	 	
   	 	nickname.setText(item.getFirstName()+" "+item.getLastName());
   	 	// Unlike company, the description is shown as plain text without HTML parsing.
   	 	desc.setText(item.getDesc());
   	 	company.setText(Html.fromHtml(item.getCompany()));
    }
    
    /**
     * Header titles are fixed English strings; types other than the two speaker types keep the
     * layout's text.
     */
    private void setCategory(View convertView, final Person listText) {
    	TextView category = (TextView)convertView.findViewById(R.id.element_schedule_row_day_title);
    	
		if(listText.getType() == Person.PersonTypeSpeakerFeatured){
    		category.setText("Featured speakers"); 
    	}
    	if(listText.getType() == Person.PersonTypeSpeaker){
    		category.setText("Speakers"); 
    	}
    	
    }
    
    /**
     * Rows are copied in the given order with no grouping, so any header rows must already be in
     * the list.
     */
    public void setItems(List<Person> items) {
    	this.items.clear();
    	this.items.addAll(items);
    	
    	notifyDataSetChanged();
    }
    

    
}
