/*
 * Builds a list of event places, one inflated row per place from App.getEventInfo(), with a
 * rounded thumbnail when an image is available and a button that hands the place to the
 * communication interface. onCreateView inflates the layout and decodes the shared placeholder
 * bitmap before initGui finds the views and initSessionGui fills the rows, so that order has to
 * hold. The fragment also holds a broadcast receiver. For private messages (type 1) or news (type
 * 3) it shows a notification bar inside the same layout, and a NotificationHandler hides that bar
 * again five seconds later.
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
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.imageasync.ImageManager.OnImageLoadedListener;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.fragment.EventPlacesMapFragment.PlacesMapCommunicationInterface;
import com.talnomex.conference.model.Place;
import com.talnomex.webrtc2014.R;

public class EventPlacesListFragment extends SherlockFragment{
	
	 ViewGroup placeList;
	 LayoutInflater inflater;
	 private TextView text;
	private Bitmap placeholder;
	 private Resources res;
	 
		/**
		 * Set through setCommInterface; it has to be set before any row button is tapped, because
		 * the click handler calls it directly.
		 */
		private  PlacesMapCommunicationInterface comm;

		View main;
	public EventPlacesListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		main = inflater.inflate(R.layout.event_info_list, container, false);
		
		res = getResources();
		// Decoded and rounded once per view creation, then shared as the placeholder by every
		// row's asynchronous image load, so it must exist before initGui runs.
		placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(res, R.drawable.user_picture_placeholder));
		initGui();
		return main;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();

		super.onCreate(savedInstanceState);
	}
	
	private void initGui(){
		text =(TextView) main.findViewById(R.id.event_info_directions_text);
		placeList =(ViewGroup) main.findViewById(R.id.places_list_container);
		inflater = LayoutInflater.from(getActivity());

		initSessionGui();
		
	}
	


	
	private void initSessionGui() {
		
		final ImageManager imgMan = ImageManager.getInstance();

    	// Clears earlier rows so that rebuilding the list does not duplicate them.
    	placeList.removeAllViews();
	   
	    for (final Place place : App.getEventInfo().getPlaces()) {
	    	final View view = inflater.inflate(R.layout.element_directions_row, null);
	    	// The avatar area starts hidden and is shown only once a real image is on screen.
	    	view.findViewById(R.id.element_contacts_row_avatar_layout).setVisibility(View.GONE); 

	    	final ImageView iv =(ImageView) view.findViewById(R.id.photo_container); 
			
	    	// Places with a timestamp of 0 or less skip the image lookup entirely, and their
	    	// avatar stays hidden.
	    	if(place.getTimestamp() > 0){
				// The cache key joins the image URL's hash with the timestamp as text; for
				// example, hash 12345 and timestamp 678 give "12345678", so a new timestamp
				// produces a new key.
				String hashId = String.valueOf(place.getImgUrl().hashCode())+String.valueOf(place.getTimestamp());
				Bitmap savedBmp = imgMan.getSavedBitmap(hashId);
				if (savedBmp != null){
					iv.setImageBitmap(ImageUtil.getRoundedSquareBitmap(savedBmp));
					view.findViewById(R.id.element_contacts_row_avatar_layout).setVisibility(View.VISIBLE); 
				}
				else {
					// Converts 60dp to pixels; on a screen with density 2.0 this gives 120, so the
					// URL ends in "/120x120.jpg".
					int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0F, getActivity().getResources().getDisplayMetrics());
					String url=Customization.STATIC_PLACE+ place.getId() +"/"+ px + "x" + px+".jpg";
					// Loads asynchronously with the rounded placeholder; the callback shows the
					// avatar only when the real image arrived rather than the placeholder.
					imgMan.getImage(iv, url, place.getTimestamp(), placeholder, true, new OnImageLoadedListener() {
						
						public void onImageLoaded(boolean placeholderLoaded) {
							if (!placeholderLoaded){
								view.findViewById(R.id.element_contacts_row_avatar_layout).setVisibility(View.VISIBLE); 
							}
						}
					});
				}
	    	} 
	    	
			Button btn = (Button)view.findViewById(R.id.element_directions_row_btn);
			TextView txt = (TextView)view.findViewById(R.id.element_directions_row_title);
	    	// Each listener captures its own row's place through the final loop variable.
	    	btn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					comm.onPlaceChosen(place);
				}
			});
	    	txt.setText(place.getName());
	    	btn.setText(place.getAddress());
	    	placeList.addView(view);
	    	
	    }
	    
	}

	public void setCommInterface(PlacesMapCommunicationInterface mPlacesMapComm) {
		Log.d("COMM", "setCommInterface "+(mPlacesMapComm != null));
		comm = mPlacesMapComm;
		
	}
    
	private final BroadcastReceiver mHandleMessageReceiver =
		    new BroadcastReceiver() {
		    @Override
		    public void onReceive(final Context context, Intent intent) {
		       // The two branches below handle types 1 and 3; any other type value matches neither
		       // branch, so no view is changed.
		       int type = intent.getExtras().getInt("type");
			// type 1: private message, type 3: news
			if(type == 1){
			       final String newMessage = intent.getExtras().getString("message");
			       final int personId = intent.getExtras().getInt("id");
			       final String personName = intent.getExtras().getString("name");
			       final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
			       String msgBody = intent.getExtras().getString("body");
			       // Both branches reuse this one bar, and every new broadcast replaces its click
			       // listener and texts.
			       final LinearLayout notificationBtn =(LinearLayout)main.findViewById(R.id.button_notification_ll);
			       TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
			       TextView notifBody =(TextView) main.findViewById(R.id.button_notification_body);
			       notificationBtn.setOnClickListener(new OnClickListener() {
					
					public void onClick(View arg0) {
						// Opens the private conversation for the sender, passing id, name and
						// image timestamp, and hides the bar first.
						Intent notificationIntent = new Intent( context, PrivateConversationActivity.class);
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
			       notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
			       // A new Handler is made for each broadcast, bound to the receiving thread's
			       // looper, and it hides the bar 5000 ms later.
			       NotificationHandler noteHandler = new NotificationHandler(notificationBtn);
			       noteHandler.sendMessageDelayed(new Message(), 5000);
			    }
			if(type == 3){
			       final String newMessage = intent.getExtras().getString("message");
			       final LinearLayout notificationBtn =(LinearLayout)main.findViewById(R.id.button_notification_ll);
			       TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
			       TextView notifBody =(TextView) main.findViewById(R.id.button_notification_body);
			       notificationBtn.setOnClickListener(new OnClickListener() {
					
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent( context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
			       // News uses a fixed header from resources, and the broadcast message becomes
			       // the body.
			       notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
			       notifBody.setText(newMessage);
			       notificationBtn.setVisibility(View.VISIBLE);
			       notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
			       NotificationHandler noteHandler = new NotificationHandler(notificationBtn);
			       noteHandler.sendMessageDelayed(new Message(), 5000);
			    }
		    }
		};
		
		/**
		 * Hides the view it was given whenever any message arrives; the message content is
		 * ignored.
		 */
		public class NotificationHandler extends Handler{
			View v;
			public NotificationHandler(View v){
				this.v=v;
			}
			
			@Override
			public void handleMessage(Message msg) {
				v.setVisibility(View.GONE);
			}
		}
}
