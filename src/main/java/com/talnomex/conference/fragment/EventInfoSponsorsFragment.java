/*
 * Shows the event's sponsors as groups, each group a list of sponsors, through a
 * SponsorsListAdapter that initGui builds. onCreate decodes a placeholder bitmap. onCreateView
 * then inflates the layout and runs initGui, which reloads the event info from file if needed and
 * keeps only the group chosen by setGroupId. initSessionGui builds header and row views straight
 * into leadList, loading each avatar at its laid-out size. The broadcast receiver shows and
 * auto-hides the same chat and news banner as the details screen.
 */
package com.talnomex.conference.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.adapter.SponsorsListAdapter;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.util.ArrayList;
import java.util.List;

public class EventInfoSponsorsFragment extends SherlockFragment {
	/**
	 * Root of the inflated layout, read by the receiver to find the banner views.
	 */
	View main;
	TextView text;
	ViewGroup leadList;
	ViewGroup coList;
	LayoutInflater inflater;
	/**
	 * -1 keeps every sponsor; any value of 0 or more keeps only sponsors whose getGroupParam()
	 * equals it.
	 */
	int groupId = -1;
	
	private Resources res;
	private Bitmap placeholder;
	
	/**
	 * Only initGui reads this, so it must be called before the view is created; it is not saved in
	 * the arguments, so a re-created fragment falls back to -1.
	 */
	public void setGroupId(int groupId){
		this.groupId = groupId;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		main = inflater.inflate(R.layout.event_info_sponsors, container, false);
		initGui();
		return main;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		res = getResources();
	    // Placeholder passed with each avatar request in initSessionGui.
	    placeholder = BitmapFactory.decodeResource(res, R.drawable.schedule_star_empty);  
	}

    
	private void initGui() {
		// The display metrics are passed to the adapter.
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		ListView sessionList = (ListView) main.findViewById(R.id.schedule_list);
		// A null divider with zero height removes the separators between rows.
		sessionList.setDivider(null);
		sessionList.setDividerHeight(0);
	
		// Our predefined custom adapter
		SponsorsListAdapter adapter = new SponsorsListAdapter(
			getActivity(), false,
			metrics, true, true);
		
		// This local name hides the field main for the rest of the method; the cast requires the
		// host activity to be a MainActivity.
		MainActivity main = (MainActivity) getActivity();
		// A non-null contentDetails on the activity switches the adapter's xlarge flag on.
		if(main.contentDetails != null){
			adapter.xlarge = true;
		}
		
		adapter.setMainActivity((MainActivity) getActivity());
		sessionList.setAdapter(adapter);

		// After the system ended the app, the event info comes back from its cached file.
		if (App.getEventInfo() == null)
			new JSonParser().getEventInfoFromFile();
		// Forming a list of sponsor groups, keeping only the selected group when groupId is set
		List<List<Sponsor>> list = new ArrayList<List<Sponsor>>();
		// Each source group gets its own new list. With groupId 2 and groups [[a(2), b(3)],
		// [c(3)]], the loop keeps a, leaves the second list empty, and passes [[a]] to the
		// adapter.
		for (int i = 0; i < App.getEventInfo().getLeadSponsors().size(); i++) {
			List<Sponsor> l = new ArrayList<Sponsor>();
			for (int j = 0; j < App.getEventInfo().getLeadSponsors().get(i).size(); j++) {

				if(groupId>=0){
					
					if (App.getEventInfo().getLeadSponsors().get(i).get(j)
							.getGroupParam() == groupId) {
						Log.d("SPONSOR",groupId +" add "+App.getEventInfo().getLeadSponsors().get(i).get(j).getId());
						l.add(App.getEventInfo().getLeadSponsors().get(i).get(j));
					}
				}else{
					l.add(App.getEventInfo().getLeadSponsors().get(i).get(j));
					Log.d("SPONSOR",groupId +" add "+App.getEventInfo().getLeadSponsors().get(i).get(j).getId());
				}
			}
			// Empty groups are dropped, so the adapter only receives groups with at least one
			// sponsor.
			if(l.size()>0) list.add(l);
		}
		adapter.setItems(list);

		// Set here for initSessionGui, which inflates headers and rows with it.
		inflater = LayoutInflater.from(getActivity());

	}
	
	/**
	 * Requires leadList to reference a view group. Each group's header takes its title from the
	 * group's first sponsor, so groups must not be empty; the sponsor rows follow under each
	 * header.
	 */
	private void initSessionGui() {
		
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		//LEAD
		leadList.removeAllViews();
		for(final List<Sponsor> sponsorList : App.getEventInfo().getLeadSponsors()){
			
			if(sponsorList.size()<0){
				break;
			}
			
			View sponsorHeader = inflater.inflate(R	.layout.sponsors_header, null);
			TextView sponsorHeaderTv = (TextView) sponsorHeader
					.findViewById(R.id.sponsors_header_title);
			sponsorHeaderTv.setText(sponsorList.get(0).getGroupName());
			leadList.addView(sponsorHeader);
			
			for(final Sponsor sponsor : sponsorList){
				View view = inflater.inflate(R.layout.element_sponsors_row, null);
				
				final ImageButton avatar = (ImageButton) view.findViewById(R.id.element_sponsors_row_image);
				final ViewTreeObserver vto = avatar.getViewTreeObserver();
				@SuppressWarnings("deprecation")
				//Get image from server
				ViewTreeObserver.OnGlobalLayoutListener lay = new ViewTreeObserver.OnGlobalLayoutListener () {
					public void onGlobalLayout() {
						// Reading the size at first global layout gives the button's real
						// dimensions; a 120 by 80 button for sponsor 7 requests STATIC_SPONSOR +
						// "7/120x80.jpg".
						String fullUrl =  Customization.STATIC_SPONSOR+sponsor.getId()+"/"+(avatar.getWidth())+"x"+(avatar.getHeight())+".jpg";
						ImageManager.getInstance().getImage(avatar, fullUrl,1, placeholder);
						  	
						
						// Removes the listener after the first pass so later layouts don't request
						// the image again; removal happens only while the captured observer is
						// alive, since a dead one throws IllegalStateException.
						if(vto.isAlive()){
							vto.removeGlobalOnLayoutListener(this);
						}
					}
				};
				vto.addOnGlobalLayoutListener(lay);	
				leadList.addView(view);
			}
		}


	}
	
	/**
	 * Hides its view on any message; the receiver posts one with a 5000 ms delay.
	 */
	public class NotificationHandler extends Handler {
    	
    	View v;
    	
    	public NotificationHandler(View v){
    		this.v = v;
    	}
    	@Override 
    	public void handleMessage(Message msg) {
    		v.setVisibility(View.GONE);
    	}
	};
	    
    
    /**
     * Acts on the "type" extra: 1 shows a chat banner that opens the sender's conversation, 3
     * shows a news banner that opens the news screen, and other values are ignored; it needs main
     * to be inflated.
     */
    private final BroadcastReceiver mHandleMessageReceiver =
    new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
        	int type = intent.getExtras().getInt("type");
        	
        	if(type == 1){//chat
	            String newMessage = intent.getExtras().getString("message");
	            final int personId = intent.getExtras().getInt("id");
	            final String personName = intent.getExtras().getString("name");
	            final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
	            String msgBody =  intent.getExtras().getString("body");
	            
	            final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
	            TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
	            TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
	            
	            // Replaced on each broadcast, so a tap always acts on the latest message.
	            notificationBtn.setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View arg0) {
	    				Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
	    				notificationIntent.putExtra("id", personId);
	    				notificationIntent.putExtra("name", personName);
	    				notificationIntent.putExtra("image_timestamp", imageTimestamp);
	    		
	    				notificationBtn.setVisibility(View.GONE);
	    				startActivity(notificationIntent);
	    			
	    			}
	    		});
	            
	            notifTitle.setText(newMessage);
	            notifBody.setText(msgBody);
	            notificationBtn.setVisibility(View.VISIBLE);
	            
	            Animation anim = AnimationUtils.loadAnimation(context, R.anim.notification);
	            notificationBtn.startAnimation(anim);
	            
	            // A new handler per broadcast; earlier pending hides are not cancelled, so the
	            // first one due hides the banner.
	            NotificationHandler hand = new NotificationHandler(notificationBtn);
	            
	    		Message msg = new Message();
	    		hand.sendMessageDelayed(msg, 5000);
        	}else if(type ==3){//news 
        		String newMessage = intent.getExtras().getString("message");
        		final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
	            TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
	            TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
	            
	            notificationBtn.setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View arg0) {
	    				Intent notificationIntent = new Intent(context, NewsActivity.class);
	    			
	    				notificationBtn.setVisibility(View.GONE);
	    				startActivity(notificationIntent);
	    			
	    			}
	    		});
	            
	            // The news banner's title comes from a string resource, and its body is the
	            // message extra.
	            notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
	            notifBody.setText(newMessage);
	            notificationBtn.setVisibility(View.VISIBLE);
	            
	            Animation anim = AnimationUtils.loadAnimation(context, R.anim.notification);
	            notificationBtn.startAnimation(anim);
	            
	            NotificationHandler hand = new NotificationHandler(notificationBtn);
	            
	    		Message msg = new Message();
	    		hand.sendMessageDelayed(msg, 5000);
        	}
        }
    };
}
