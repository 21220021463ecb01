/*
 * Builds the event's contact list from App's event info, one inflated row per contact, with an
 * avatar, name, optional description and email and phone buttons. onCreateView calls initGui,
 * which binds the views and then has initSessionGui fill the list. Tapping email starts a send
 * intent, and tapping phone opens the dialer with the digits of the number. A broadcast receiver
 * turns chat (type 1) and news (type 3) messages into a banner in the layout, and a
 * NotificationHandler hides it five seconds later. onResume sets the action bar to a plain title
 * with an up arrow.
 */
package com.talnomex.conference.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.Contact;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

public class EventInfoContactsFragment extends SherlockFragment{

	//base
	View main;
	
	//gui
	TextView text;
	
	//list
	ViewGroup placeList;	
	/**
	 * Replaced in initGui by an inflater for the host activity; the onCreateView parameter of the
	 * same name shadows this field.
	 */
	LayoutInflater inflater;

	/**
	 * Given to ImageManager as the avatar placeholder for every row.
	 */
	private Bitmap placeholder;

	private Resources res;
	
	/**
	 * Reads the banner views from main, so broadcasts can be handled only after onCreateView has
	 * run. Types other than 1 and 3 are ignored.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(final Context context, Intent intent) {
			int type = intent.getExtras().getInt("type");
			// 1: private chat message, 3: news
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				
				String msgBody = intent.getExtras().getString("body");
				
				final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
				
				// The listener is replaced on each broadcast, so the latest chat message decides
				// which conversation opens. The banner is hidden before the activity starts.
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
				
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				
				// Each broadcast posts its own five-second timer, and an older timer can hide a
				// newer banner early: one shown at 0 s and refilled at 3 s disappears at 5 s.
				NotificationHandler handler = new NotificationHandler(notificationBtn);
				Message msg = new Message();
				handler.sendMessageDelayed(msg, 5000);
			} else if(type == 3) {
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
				
				// News banners use a fixed header string and put the message in the body.
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				
				notificationBtn.setVisibility(View.VISIBLE);
				
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				
				NotificationHandler handler = new NotificationHandler(notificationBtn);
				Message msg = new Message();
				handler.sendMessageDelayed(msg, 5000);
			}
		}
	};
	
	
	
	@Override
	public void onResume() {
		// Turns off the custom action bar view, shows the title and enables the up arrow while
		// this screen is in front.
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
		getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		super.onResume();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		main = inflater.inflate(R.layout.event_info_contacts, container, false);
		initGui();
		
		return main;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
	}
	
	private void initGui() {
		
		text=(TextView) main.findViewById(R.id.event_info_contacts_text);
		
		//list
		placeList = (ViewGroup) main.findViewById(R.id.event_info_contacts_list);
		inflater=LayoutInflater.from(getActivity());
		
		initSessionGui();
	}
	
	private void initSessionGui(){
		// Clears earlier rows so that running this again does not duplicate contacts.
		placeList.removeAllViews();
		// After the system ended the app, the event info comes back from its cached file.
		if (App.getEventInfo() == null)
			new JSonParser().getEventInfoFromFile();
		for (final Contact contact : App.getEventInfo().getContacts()) {
			// Inflated with a null parent, so the row's root layout params from XML are dropped,
			// and addView later gives it default ones.
			View view = inflater.inflate(R.layout.element_contacts_row, null);
			
			Button email = (Button) view.findViewById(R.id.element_contacts_row_email);
			Button phone = (Button) view.findViewById(R.id.element_contacts_row_phone);
			TextView txt = (TextView) view.findViewById(R.id.element_contacts_row_title);
			

			ImageView avatar = (ImageView) view.findViewById(R.id.element_contacts_row_avatar);
			TextView desc=(TextView) view.findViewById(R.id.element_contacts_row_position);
			
			// Converts 50 dp to pixels. On a 2.0-density screen px is 100, and the URL ends in the
			// contact id followed by "/100x100.jpg".
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
			String url = Customization.STATIC_CONTACT + contact.getId() + "/" + px + "x" + px + ".jpg";
			// The contact's timestamp is passed along with the URL, so the image manager receives
			// both for the avatar request.
			ImageManager.getInstance().getImage(avatar, url, contact.getTimestamp(), placeholder, true);
			
            txt.setText(contact.getName());          
            // TextUtils.isEmpty treats null and "" alike, and either hides the description line.
            if(TextUtils.isEmpty(contact.getDescription())){
            	desc.setVisibility(View.GONE);
            }else{
            	desc.setVisibility(View.VISIBLE);
            	desc.setText(contact.getDescription());
            }
            boolean isEmail = false, isPhone = false;
            // getEmail and getPhone must not return null, since length() is called on them; an
            // empty string hides that button.
            if (contact.getEmail().length() > 0) {
            	isEmail = true;
            }
            if (contact.getPhone().length() > 0) {
            	isPhone = true;
            }
            // When only one button shows, it gets the single-cell background. When both show, they
            // keep the backgrounds from the layout.
            if (isEmail && !isPhone) {
            	email.setBackgroundResource(R.drawable.selector_btn_cell_single);
            }
            if (!isEmail && isPhone) {
            	phone.setBackgroundResource(R.drawable.selector_btn_cell_single);
            }
            if (isEmail) {
            	email.setVisibility(View.VISIBLE);
            	email.setText(contact.getEmail());
            } else {
            	email.setVisibility(View.GONE);
            }
            if (isPhone) {
            	phone.setText(contact.getPhone());
            	phone.setVisibility(View.VISIBLE);
            } else {
            	phone.setVisibility(View.GONE);
            }
            
			email.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						// EXTRA_EMAIL takes an array of recipient addresses; here it holds just
						// the contact's one.
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL , new String[] { contact.getEmail() });
		                emailIntent.setType("text/plain");
		                startActivity(emailIntent);
					} catch (Exception e) {
						Log.e("com.talnomex.conference", "Error", e);
					}
				}
			});
			
			phone.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						String number = "";
						// Keeps only digit characters: "+1 (555) 010-2030" becomes "15550102030",
						// so a leading plus sign is dropped as well.
						for (int i = 0; i < contact.getPhone().length(); i++) {
							if (Character.isDigit(contact.getPhone().charAt(i))) {
								number += contact.getPhone().charAt(i);
							}
						}
						System.err.println(number);
						// ACTION_DIAL opens the dialer with the number filled in but does not
						// place the call.
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:"+number.trim()));
						startActivity(intent);
					} catch (Exception e) {
						Log.e("com.talnomex.conference", "Error", e);
					}
				}
			});
			int left = (int) Calculation.convertDpToPixel(10, getActivity());
			int right = (int) Calculation.convertDpToPixel(10, getActivity());
			// Padding is set after any background change, because setting a background drawable
			// can replace the view's padding. This gives 10 dp left and right and none at top and
			// bottom.
			email.setPadding(left, 0, right, 0);
			phone.setPadding(left, 0, right, 0);
            
			placeList.addView(view);
		}
	}
	
	/**
	 * Hides the view it was built with when any message arrives. It delivers on the thread that
	 * created it, which here is the one running onReceive.
	 */
	public class NotificationHandler extends Handler {
		
		View v;
		
		public NotificationHandler(View v) {
			this.v = v;
		}
		
		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}
	}
	
}
