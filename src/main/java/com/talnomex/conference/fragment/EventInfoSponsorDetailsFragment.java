/*
 * Builds a detail screen for one sponsor, found by id among the event info's grouped lead
 * sponsors, and turns each non-empty contact field into a row whose button hands off to another
 * app. The sponsor is matched either in the id constructor or, if still null, in onCreate from the
 * "sponsor_id" argument, and it must be set before onCreateView, because initGui and
 * initSessionGui read it throughout. initGui sets infoList and inflater. initSessionGui then
 * queues the avatar download for the first layout pass and fills in the description and rows. A
 * broadcast receiver works on the inflated view: it shows a chat or news banner and has
 * NotificationHandler hide it five seconds later.
 */
package com.talnomex.conference.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.util.List;

/**
 * Shows one sponsor's avatar, description and a tappable row for each of website, e-mail and
 * phone. The sponsor is looked up in the constructor, or in onCreate when the system re-creates
 * the fragment.
 */
public class EventInfoSponsorDetailsFragment extends SherlockFragment {
	/**
	 * Root of the inflated layout, set in onCreateView; initSessionGui and the receiver find child
	 * views through it, so both need onCreateView to have run first.
	 */
	View main;
	TextView text;
	ViewGroup infoList;
	LayoutInflater inflater;
	/**
	 * Matched sponsor; every group is scanned without stopping, so if ids repeat, the last match
	 * in iteration order is kept.
	 */
	Sponsor sponsor;
	/**
	 * Also stored in the argument bundle, which is what lets a re-created fragment find the
	 * sponsor again.
	 */
	int sponsorId;
	
	private Resources res;
	/**
	 * Decoded once in onCreate and handed to the avatar request in initSessionGui.
	 */
	private Bitmap placeholder;

	
	/**
	 * For the system, which re-creates the fragment with this constructor; onCreate then looks up
	 * the sponsor by the id kept in the arguments, in the cached event info if the app was ended.
	 */
	public EventInfoSponsorDetailsFragment(){
	}
	
	/**
	 * Needs App.getEventInfo() to be non-null here, since unlike onCreate it does not reload from
	 * file; if no sponsor matches, sponsor stays null and onCreate searches again.
	 */
	public EventInfoSponsorDetailsFragment(int sid){
		sponsorId = sid;
		Bundle args = new Bundle();
		args.putInt("sponsor_id", sid);
		setArguments(args);
		for(List<Sponsor> listSponsor : App.getEventInfo().getLeadSponsors()){
			for(Sponsor s : listSponsor){
				if(s.getId() == sponsorId)	sponsor = s;
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		main = inflater.inflate(R.layout.event_info_sponsor_details, container, false);
		initGui();
		return main;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		// Null after re-creation through the no-arg constructor, or when the constructor found no
		// match.
		if(sponsor == null){
			sponsorId = getArguments().getInt("sponsor_id");
			// The loop below relies on this parse leaving App.getEventInfo() non-null.
			if(App.getEventInfo() == null)
				new JSonParser().getEventInfoFromFile();
			for(List<Sponsor> listSponsor : App.getEventInfo().getLeadSponsors()){
				for(Sponsor s : listSponsor){
					if(s.getId() == sponsorId)	sponsor = s;
				}
			}
		}
		res = getResources();
	    // onCreate runs before onCreateView, so the bitmap exists by the time the layout listener
	    // fires.
	    placeholder = BitmapFactory.decodeResource(res, R.drawable.user_picture_placeholder);
	    
	    // Logged on every onCreate, so a re-created fragment counts as another page view.
	    FlurryAgent.onPageView();
	    FlurryAgent.logEvent("Event info sponsor details view");
	}

    
	/**
	 * infoList must be assigned before initSessionGui, which clears and fills it.
	 */
	private void initGui() {
		infoList = (ViewGroup) main.findViewById(R.id.event_info_sponsor_details_list);
		inflater = LayoutInflater.from(getActivity());
		initSessionGui();

	}
	
	private void initSessionGui() {
	
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		
		final ImageButton avatar = (ImageButton) main.findViewById(R.id.event_info_sponsor_details_avatar);
		final ViewTreeObserver vto = avatar.getViewTreeObserver();
		@SuppressWarnings("deprecation")
		//Get image from server
		ViewTreeObserver.OnGlobalLayoutListener lay = new ViewTreeObserver.OnGlobalLayoutListener () {
			public void onGlobalLayout() {
				String fullUrl =  Customization.STATIC_SPONSOR+sponsor.getId()+"/"+("500")+".jpg";
				ImageManager.getInstance().getImage(avatar, fullUrl,sponsor.getTimestamp(), placeholder,true, 5.0f);
				  	
				
				// The observer fetched before the button was attached dies when it attaches, so the
				// listener is removed from the button's current one. Removing a listener from an
				// observer that is no longer alive throws IllegalStateException, hence the check.
				if(avatar.getViewTreeObserver().isAlive()){
					avatar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		};
		vto.addOnGlobalLayoutListener(lay);	
		
		
		TextView description = (TextView) main.findViewById(R.id.event_info_sponsor_details_info);
		// sponsor must be non-null from here on, since its getters are called directly below.
		Log.d("NULL","(sponsor == null) "+(sponsor == null));
		Log.d("NULL","(sponsor.desc == null) "+(sponsor.getDescription() == null));
		description.setText(sponsor.getDescription());
		
		// Clearing first keeps a repeat call from stacking duplicate rows.
		infoList.removeAllViews();
		//WEBSITE
		if(sponsor.getUrl().length()>0){
			// Inflated with a null parent, so the row root's layout_* attributes are not applied
			// until addView gives it default params.
			View view = inflater.inflate(R.layout.element_sponsor_details_row, null);		
			TextView title = (TextView)  view.findViewById(R.id.element_sponsor_details_row_title);
			title.setText("Website");
			
			Button text  = (Button)  view.findViewById(R.id.element_sponsor_details_row_btn);
			text.setText(sponsor.getUrl());
			
			
			
			text.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Any exception thrown while starting the browser, such as no app handling the
					// URI, is logged rather than crashing the tap.
					try {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW);
						browserIntent.setData(Uri.parse(sponsor.getUrl()));
						startActivity(browserIntent);
					
						
					} catch (Exception e) {
						Log.e("com.talnomex.conference","Error",e );
					}
					
				}
			});
			infoList.addView(view);
		}
		
		//EMAIL
		if(sponsor.getEmail().length()>0){
			View view = inflater.inflate(R.layout.element_sponsor_details_row, null);		
			TextView title = (TextView)  view.findViewById(R.id.element_sponsor_details_row_title);
			title.setText("E-mail");
		
			Button text  = (Button)  view.findViewById(R.id.element_sponsor_details_row_btn);
			text.setText(sponsor.getEmail());
				
			
			text.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						// EXTRA_EMAIL takes a String array of recipients; with type text/plain,
						// the chooser can offer any app that accepts plain-text sends.
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { sponsor.getEmail() });
						emailIntent.setType("text/plain");
						startActivity(emailIntent);	
					} catch (Exception e) {
						Log.e("com.talnomex.conference","Error",e );
					}
					
				}
			});
			
			infoList.addView(view);
		}
		
		//PHONE
		if(sponsor.getPhone().length()>0){
			View view = inflater.inflate(R.layout.element_sponsor_details_row, null);		
			TextView title = (TextView)  view.findViewById(R.id.element_sponsor_details_row_title);
			title.setText("Phone");
			
			Button text  = (Button)  view.findViewById(R.id.element_sponsor_details_row_btn);
			text.setText(sponsor.getPhone());
			
			
			text.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						// Keeps only the digits, so "+1 (555) 010-2000" becomes "15550102000"; the
						// plus sign and punctuation are dropped.
						String num="";
						for(int i=0;i<sponsor.getPhone().length();i++){
							if(Character.isDigit(sponsor.getPhone().charAt(i))){
								num+=sponsor.getPhone().charAt(i);
							}
						}
						System.err.println(num);
						// ACTION_DIAL opens the dialer with the number filled in but does not
						// place the call.
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:"+(num.trim())));
						startActivity(intent);
						
					} catch (Exception e) {
						Log.e("com.talnomex.conference","Error",e );
					}
					
				}
			});
			infoList.addView(view);
		}
	}

	/**
	 * Acts on the "type" extra: 1 shows a chat banner, 3 shows a news banner, and any other value
	 * is ignored; getExtras() must be non-null, and main must already be inflated.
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
			            
			            // The listener is replaced on each broadcast, so tapping the banner opens
			            // the conversation from the latest chat message.
			            notificationBtn.setOnClickListener(new View.OnClickListener() {
			    			
			    			@Override
			    			public void onClick(View arg0) {
			    				// The id, name and image timestamp from the broadcast are passed
			    				// on so that the conversation screen can open with that person.
			    				Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
			    				notificationIntent.putExtra("id", personId);
			    				notificationIntent.putExtra("name", personName);
			    				notificationIntent.putExtra("image_timestamp", imageTimestamp);
			    		
			    				// Hidden before the activity starts, so the banner is gone when
			    				// the user comes back.
			    				notificationBtn.setVisibility(View.GONE);
			    				startActivity(notificationIntent);
			    			
			    			}
			    		});
			            
			            notifTitle.setText(newMessage);
			            notifBody.setText(msgBody);
			            notificationBtn.setVisibility(View.VISIBLE);
			            
			            Animation anim = AnimationUtils.loadAnimation(context, R.anim.notification);
			            notificationBtn.startAnimation(anim);
			            
			            // A Handler binds to the looper of the thread that creates it, here the
			            // one running onReceive. Each broadcast schedules its own hide, and
			            // pending ones are not cancelled, so the banner disappears when the
			            // earliest pending message fires.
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
			            
			            // The news title comes from a string resource, and the broadcast's message
			            // becomes the body.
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
		    
	/**
	 * Hides the view it was given on any message, without reading the message's contents.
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
}
