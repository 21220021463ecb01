/*
 * Shows forum topics and opens the chosen one either in MainActivity's detail pane or in
 * ForumTopicActivity. Row highlighting follows two fields. selectedId is a request, set through
 * checkAndSetId, to select a topic by id. selected is the position last opened in the pane. When
 * getView binds the row whose id matches selectedId on an xlarge layout, it opens that topic and
 * turns the id-based selection into a position-based one. setItems replaces the rows and fills the
 * detail pane with the first topic, or with a NextFragment when the list is empty.
 * setItemsNoSelect and addItems only change the rows.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.talnomex.conference.activity.ForumTopicActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.fragment.ForumTopicFragment;
import com.talnomex.conference.fragment.NextFragment;
import com.talnomex.conference.model.ForumTopic;
import com.talnomex.webrtc2014.R;

import java.util.ArrayList;
import java.util.List;

public class ForumTopicsListAdapter extends BaseAdapter {
	List<ForumTopic> items = new ArrayList<ForumTopic>();
    public boolean xlarge = false;
    int selected = 0;
    /**
     * -1 means highlight the position in selected; -2 means highlight nothing; a non-negative
     * value is a topic id still waiting to be selected.
     */
    int selectedId = -1;
    LayoutInflater mInflater;
    Context context;
    private Resources res;
    private Bitmap placeholder;
    
    /**
     * Public; holds the topic fragment most recently placed in the detail pane by a click, by
     * getView or by setItems.
     */
    public ForumTopicFragment fragment;
    
    public ForumTopicsListAdapter(Context ctx) {
    	super();
        mInflater = LayoutInflater.from(ctx);
        this.context = ctx;
        selected = 0;
        res = context.getResources();
        placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(res, R.drawable.user_picture_placeholder));
    }
    public void checkAndSetId(int id) {
    	Log.d("checkandsetid", id+"");
    	selectedId = id;
    	notifyDataSetChanged();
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
		
		final ForumTopic item = items.get(pos);
		// A new row is bound by inflateAndSetItem and then, since its tag is false, bound again by
		// setItem; recycled rows are only rebound.
		if (convertView == null) {
	    	convertView = inflateAndSetItem(convertView, item);
		}
    	if (convertView.getTag() != null) {
    		if ((boolean) convertView.getTag()) {
    			convertView = inflateAndSetItem(convertView, item);
    		} else {
        		setItem(convertView, item);
    		}
        }
    	convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Start forum topic activity
				if (context instanceof MainActivity) {
					MainActivity main = (MainActivity) context;
					// Two-pane layout: a click switches to position-based selection, redraws the
					// highlight, then swaps the topic into the detail pane without adding it to
					// the back stack.
					if (main.contentDetails != null) {
						selectedId = -1;
						selected = pos;
						notifyDataSetChanged();
						
						fragment = new ForumTopicFragment(item.getTitle(), item.getId(), true, 0, -1, true);
				    	FragmentManager fragmentManager = main.getSupportFragmentManager();
				    	fragmentManager.beginTransaction().replace(R.id.content_main_details, fragment).commit();
				    	main.setForumTitle(item.getTitle());
					} else {
						// Single-pane layout: the topic id and title travel as intent extras
						// instead.
						Intent intent = new Intent(context, ForumTopicActivity.class);
						intent.putExtra("id", item.getId());
						intent.putExtra("name", item.getTitle());
						intent.putExtra("from_list", true);
						intent.putExtra("enabled", true);
						intent.putExtra("image_timestamp", 0);
						
						context.startActivity(intent);
					}

				}
			}
		});
    	Log.d("selectedId", selectedId+"");
    	// Example: with selectedId -1 and selected 0, the state after construction, row 0 is
    	// highlighted on xlarge; after checkAndSetId(-2) no row is highlighted.
    	if (selectedId < 0) {
    		if (selectedId == -2) {
    			convertView.setBackgroundResource(R.drawable.selector_background);
    		} else	if (selected == pos && xlarge == true) {
				convertView.setBackgroundColor(context.getResources().getColor(R.color.light_grey_selector));
	    	} else {
	    		convertView.setBackgroundResource(R.drawable.selector_background);
	    	}
    	} else if (selectedId == item.getId() && xlarge == true) {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.light_grey_selector));
			if (context instanceof MainActivity) {
				MainActivity main = (MainActivity) context;
				if (main.contentDetails != null) {
					selectedId = -1;
					selected = pos;
					notifyDataSetChanged();
					
					fragment = new ForumTopicFragment(item.getTitle(), item.getId(), true, 0, -1, true);
			    	FragmentManager fragmentManager = main.getSupportFragmentManager();
			    	fragmentManager.beginTransaction().replace(R.id.content_main_details, fragment).commit();
			    	main.setForumTitle(item.getTitle());
				}

			}
    	} else {
    		convertView.setBackgroundResource(R.drawable.selector_background);
    	}

		return convertView;
	}

    private View inflateAndSetItem(View convertView, ForumTopic item) {
    	convertView = mInflater.inflate(R.layout.element_forum_topic_row, null);
    	convertView.setTag(false);
		setItem(convertView, item);
		return convertView;
    }
    
    private void setItem(View convertView, ForumTopic item) {
    	ImageView icon = (ImageView) convertView.findViewById(R.id.element_forum_topic_avatar);
    	TextView author = (TextView) convertView.findViewById(R.id.element_forum_topic_author);
    	TextView time = (TextView) convertView.findViewById(R.id.element_forum_topic_time);
    	TextView replies = (TextView) convertView.findViewById(R.id.element_forum_topic_replies);
    	TextView users = (TextView) convertView.findViewById(R.id.element_forum_topic_users);
    	TextView title = (TextView) convertView.findViewById(R.id.element_forum_topic_title);
    	
    	// Calculate the small dimenstion for picture
    	int smallDimensionD = 50;
    	// 50 dp in pixels for this density, e.g. 100 at density 2.0, sets the author avatar size
    	// requested in the URL.
    	int smallDimension = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, smallDimensionD, res.getDisplayMetrics());
    	String url = Customization.STATIC_USER + item.getAuthor().getId() + "/" + smallDimension + "x" + smallDimension + ".jpg";
    	ImageManager.getInstance().getImage(icon, url, item.getAuthor().getImageTimestamp(), placeholder, true);
    	
    	author.setText(item.getAuthor().getFirstName() + " " + item.getAuthor().getLastName());
    	// The seconds-ago value is narrowed to int before it is formatted.
    	time.setText(Calculation.changeSecondsToDate((int) item.getSecondsAgo(), context));
    	
    	title.setText(Html.fromHtml(item.getTitle()));
    	// Counts are turned into strings because setText with a plain int would look up a string
    	// resource id.
    	replies.setText(item.getReplies() + "");
    	users.setText(item.getUsers() + "");
    	
    }
    public void setItems(List<ForumTopic> items) {
	    this.items.clear();
	    this.items.addAll(items);
	    // The pane will show the first topic, so the position highlight resets to 0; selectedId is
	    // left as it was.
	    selected = 0;
		if (context instanceof MainActivity) {
			MainActivity main = (MainActivity) context;
			if (this.items.size() > 0) {
				if (main.contentDetails != null) {
					fragment = new ForumTopicFragment(this.items.get(0).getTitle(), this.items.get(0).getId(), true, 0, -1, true);
			    	FragmentManager fragmentManager = main.getSupportFragmentManager();
			    	fragmentManager.beginTransaction().replace(R.id.content_main_details, fragment).commit();
			    	main.setForumTitle(this.items.get(0).getTitle());
				} 

			} else {
				if (main.contentDetails != null) {
					// This local variable shadows the fragment field, which keeps pointing at the
					// previous topic fragment.
					Fragment fragment = new NextFragment();
			    	FragmentManager fragmentManager = main.getSupportFragmentManager();
			    	fragmentManager.beginTransaction().replace(R.id.content_main_details, fragment).commit();
				}
			}
		}
		notifyDataSetChanged();
	}
    /**
     * Same replacement as setItems, but the detail pane and selected are left unchanged.
     */
    public void setItemsNoSelect(List<ForumTopic> items) {
	    this.items.clear();
	    this.items.addAll(items);
	    notifyDataSetChanged();
	}
    /**
     * Appends after the current rows without touching the selection or the detail pane.
     */
    public void addItems(List<ForumTopic> items) {
	    this.items.addAll(items);
	    notifyDataSetChanged();
	}
}
