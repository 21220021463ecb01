/*
 * Shows one conference session, chosen by the "ID" extra, as a list whose header holds the session
 * details and whose rows are its speakers, with a footer link to the session's web page. onCreate
 * finds the session and its speakers, then initGui builds the header and footer and calls
 * initSessionGui, which fills them and wires the buttons. The favourite button posts to the
 * session service, and WebServiceCallback writes the server's answer back through SessionFactory.
 * While the activity lives, a broadcast receiver shows a temporary banner for incoming private
 * messages and news, which NotificationHandler hides again after five seconds.
 */
package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.slidingmenu.lib.SlidingMenu;
import com.talnomex.conference.App;
import com.talnomex.conference.adapter.UsersListAdapter;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class SessionActivity extends SherlockActivity {
	
	private ListView listView;
	private UsersListAdapter adapter;
	/**
	 * Filled in onCreate from the session's speaker ids; the adapter, the empty-list checks and
	 * the row click handler all read this same list, so its order is the row order.
	 */
	private List<Person> panelist =  new ArrayList<Person>();
	private ImageView isFavouriteImg;
	private TextView info;
	private ImageView categoryColor;
	private View categoryDot;
	private TextView category;
	private TextView subtitle;
	private Button addFavouritesBtn;
	private Button addCalendarBtn;
	private TextView address;
	private TextView title;
	private Context con;
	private TextView panelistText;
	/**
	 * Stays null when no session list entry matches sessionId; every later UI step reads it.
	 */
	private Session session;
	private int sessionId;
	View topLine;
	private String url;
	/**
	 * Set when a retry from the error dialog starts and cleared when an error arrives, so repeated
	 * taps on one dialog send only one retry.
	 */
	private boolean loading;
	private LinearLayout wwwBtn;
    private TextView wwwBtnTxt;
    private IcsAdapterView.OnItemSelectedListener itemSelectedListener;
    private Fragment mContent;
    protected ListFragment mFrag;
    public SlidingMenu sm;
	
    
    /**
     * Both message types reuse the same banner views: each broadcast replaces the banner's text
     * and click target, shows it with an animation and schedules it to be hidden 5000 ms later.
     */
    private final BroadcastReceiver mHandleMessageReceiver =
	    new BroadcastReceiver() {
	        @Override
	        public void onReceive(final Context context, Intent intent) {
	            		 
	        	final int type = intent
	        			.getExtras()
	        			.getInt("type");
	        	
	        	// 1: private message, 3: news
	        	if (type == 1) {
	        		 
	    	        		 
    	        	final String newMessage= intent
    	        			.getExtras()
    	        			.getString("message");
    	        	final int id= intent
    	        			.getExtras()
    	        			.getInt("id");
    	        	
    	        	final String name= intent
    	        			.getExtras()
    	        			.getString("name");
    	        	
    	        	final int imageTimestamp= intent
    	        			.getExtras()
    	        			.getInt("image_timestamp");
    	        	
    	        	final String msgBody = intent.getExtras().getString("body");
    	        	
    	        	// The views come from the activity layout, so this works only while the
    	        	// activity's content view is set.
    	        	final LinearLayout notificationBtn = (LinearLayout)findViewById(R.id.button_notification_ll);
    	        	TextView notifTitle =  (TextView)findViewById(R.id.button_notification_title);
    	        	TextView notifBody =  (TextView)findViewById(R.id.button_notification_body);
    	        	
    	        	notificationBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							// intent on xlarge device require another activity
							if (Util.isIfXlarge()) {
								Intent notificationIntent = new Intent(context, MainActivity.class);
								notificationIntent.putExtra("id_notification", id);
								notificationIntent.setFlags(  
										Intent.FLAG_ACTIVITY_CLEAR_TOP);
								SessionActivity.this.startActivity(notificationIntent);
								
							} else {
								Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
								notificationIntent.putExtra("id", id);
								notificationIntent.putExtra("name", name);
                            	notificationIntent.putExtra("image_timestamp", imageTimestamp); 
                            	notificationBtn.setVisibility(View.GONE);
                            	SessionActivity.this.startActivity(notificationIntent);
							}
                            
						}
					});
    	            	
    	            notifTitle.setText(newMessage);
    	            notifBody.setText(msgBody);
    	            notificationBtn.setVisibility(View.VISIBLE);
    	        	Animation animation = AnimationUtils.loadAnimation(context, R.anim.notification);
    	        	notificationBtn.startAnimation(animation);
    	        	  
    	        	// The message carries no data; only its delivery time matters, and the handler
    	        	// hides whichever view it was built with.
    	        	Message msg = new Message(); 
    	        	new NotificationHandler(notificationBtn).sendMessageDelayed(msg, 5000); 
    	            
    	        	 
	        		  	        		  		
	        	} else if (type == 3) {
	        		final String newMessage= intent
	    	        			.getExtras()
	    	        			.getString("message");
	        		final LinearLayout notificationBtn = (LinearLayout)findViewById(R.id.button_notification_ll);
    	        	TextView notifTitle =  (TextView)findViewById(R.id.button_notification_title);
    	        	TextView notifBody =  (TextView)findViewById(R.id.button_notification_body);
    	        	
    	        	notificationBtn.setOnClickListener(new View.OnClickListener() {
    					
    					@Override
    					public void onClick(View arg0) {
    						Intent notificationIntent = new Intent(context, NewsActivity.class);
    						notificationBtn.setVisibility(View.GONE);
    						SessionActivity.this.startActivity(notificationIntent);
    					}
    				});
        	            	
        	            // News banners use a fixed header string as the title and put the news
        	            // text in the body, unlike private messages, which carry both.
        	            notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
        	            notifBody.setText(newMessage);
        	            
        	            notificationBtn.setVisibility(View.VISIBLE);
        	        	Animation animation = AnimationUtils.loadAnimation(context, R.anim.notification);
        	        	notificationBtn.startAnimation(animation);
        	        	  
        	        	Message msg = new Message(); 
        	        	new NotificationHandler(notificationBtn).sendMessageDelayed(msg, 5000); 
	        	}
	        	 
	        }	 		
	};
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only large screens may rotate; all others stay in portrait.
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// The theme is applied before super.onCreate and setContentView so that the inflated views
		// and action bar pick it up.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.session);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.info_title);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		
		con = this;
		// only senders holding the app's signature permission (the app itself) reach the banner
		registerReceiver(mHandleMessageReceiver,
                new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), com.talnomex.webrtc2014.Manifest.permission.C2D_MESSAGE, null);
		// -1 marks a missing extra, and in that case no lookup is done.
		sessionId = getIntent().getIntExtra("ID", -1);
	
		// find session; after the system ended the app, from the cached schedule
		if (sessionId != -1) {
			// The session list is held in App; when it is empty, the parser reloads it from the
			// saved file before the search.
			if (App.getSessionList() == null)
				new JSonParser().getSessionListFromFile();
			for (Session ses : App.getSessionList()) {
				if (ses.getId() == sessionId) {
					session = ses;
					// find speaker
					for (int i = 0;i < ses.getSpeakersIds().size(); i++) {
						// Speaker ids with no entry in the person map are skipped, so the speaker
						// list can be shorter than the session's id list.
						Person p = App.getPersonMap().get(ses.getSpeakersIds().get(i));
						if (p != null) {
							panelist.add(p);
						}
						
					}
				}
			
			}
			
			
		}
		// Runs after the lookup because the GUI reads session and panelist.
		initGui();
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Session View");
	}
	
	@Override
	protected  void onStart()
	{
	    super.onStart();
	    // Flurry initialization
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	  
	@Override
	protected void onStop()
	{
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	   
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Both the platform home id and the sliding menu library's home id close the screen; false
	    // is returned in every case.
	    switch (item.getItemId()) {
	        case android.R.id.home:
	                finish();
	                break;
	        case com.slidingmenu.lib.R.id.abs__home: 
                finish();
                 break;
	        
	    }
	    return false;
	}
	
	
	
	/**
	 * Header and footer are added before initSessionGui sets the adapter, the order older ListView
	 * versions require for header and footer views.
	 */
	private void initGui() {
		// SetListView
		listView = (ListView)findViewById(R.id.listview);
		
		LayoutInflater inflater = getLayoutInflater();
		ViewGroup mTop = (ViewGroup)inflater.inflate(R.layout.session_header, listView, false);
		listView.addHeaderView(mTop, null, false);
		topLine = mTop.findViewById(R.id.top_line);
		
		// backround
		String colorAlpha = Customization.getActionbarBackground().replaceAll("#", "");
		
		if (colorAlpha.length() > 6) {
			colorAlpha = colorAlpha.substring(colorAlpha.length() - 6);
		}
		colorAlpha = "#3E"+colorAlpha;
		
		mTop.findViewById(R.id.session_alpha_color).setBackgroundColor(Color.parseColor(colorAlpha));
		
		ViewGroup mBottom = (ViewGroup)inflater.inflate(R.layout.session_footer, listView, false);
		listView.addFooterView(mBottom, null, false);
		
		title = (TextView)mTop.findViewById(R.id.session_name);
		subtitle = (TextView)mTop.findViewById(R.id.session_address);		
		category = (TextView)mTop.findViewById(R.id.session_category);		
		categoryColor = (ImageView)mTop.findViewById(R.id.session_category_color);
		categoryDot = mTop.findViewById(R.id.category_dot);	
		address = (TextView)mTop.findViewById(R.id.session_description);
		
		info = (TextView)mTop.findViewById(R.id.session_info);
		
		panelistText  = (TextView)mTop.findViewById(R.id.session_section_panelist);
		panelistText.setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		panelistText.setText(StringManager.getString(this, "panelists"));
		
		wwwBtn = (LinearLayout)mBottom.findViewById(R.id.session_btn_www);
		wwwBtnTxt = (TextView)mBottom.findViewById(R.id.session_btn_www_txt);
		
		final TextView wwwBtnTxtColor = (TextView)mBottom.findViewById(R.id.session_btn_www_txt_color);
		wwwBtnTxtColor.setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		
		addFavouritesBtn = (Button)mTop.findViewById(R.id.session_btn_add_favourites);
		addCalendarBtn = (Button)mTop.findViewById(R.id.session_btn_add_calendar);
		isFavouriteImg = (ImageView)mTop.findViewById(R.id.session_favorite);
		
		// For session id 42 this gives SESSION_SERVICE + "/42/favourite"; the same address is used
		// for the first post and for retries.
		url = NetworkUtils.SESSION_SERVICE+"/"+sessionId+"/favourite"; 
		initSessionGui();
		
		// The adapter is created inside initSessionGui, so this check has to follow that call;
		// with no speakers, the separator line above the list is hidden.
		if (adapter.getCount() == 0) {
			topLine.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The star image and the button label both follow SessionFactory's stored state, and this is
	 * called again after each server reply.
	 */
	private void checkSessionFavourite() {
		if (SessionFactory.isSessionFavourite(session)) {
			isFavouriteImg.setVisibility(View.VISIBLE);
			addFavouritesBtn.setText(getResources().getString(R.string.btn_remove_from_favourites));
		} else {
			isFavouriteImg.setVisibility(View.INVISIBLE);
			addFavouritesBtn.setText(getResources().getString(R.string.btn_add_to_favourites));
		}
	}
	
	private void initSessionGui() {
		title.setText(session.getTitle());
	
		// The link footer appears only when the session has a web address; with speakers present,
		// it switches to the single-cell background.
		if (!session.getWww().equalsIgnoreCase("")) {
			 wwwBtn.setVisibility(View.VISIBLE);	
	         wwwBtnTxt.setText(session.getWww());
	         Log.d("WWW", session.getWww());
	         
	         if (session.getSpeakersIds().size() > 0) {
		         wwwBtn.setBackgroundResource(R.drawable.selector_btn_cell_single);
	         }
	            
		    wwwBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						String url = session.getWww();
						if (!url.startsWith("http://") && !url.startsWith("https://"))
						    url = "http://" + url;
						
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
										.parse(url));
						startActivity(browserIntent);
					} catch (final Exception e) {
						Log.e("com.talnomex.conference","Error",e);
					} 
				}
			});
	            
		} else {
			 wwwBtn.setVisibility(View.GONE);
		}
		// Empty subtitle, address or info strings hide their views with GONE, so the header closes
		// up around them.
		if (session.getSubtitle().equalsIgnoreCase("")) {
			subtitle.setVisibility(View.GONE);
		} else {
			subtitle.setText(session.getSubtitle());
		}
		if (session.getAddress().equalsIgnoreCase("")) {
			address.setVisibility(View.GONE);
		} else {
			address.setText(session.getAddress());
		}
		if (session.getInfo().equalsIgnoreCase("")) {
			info.setVisibility(View.GONE);
		} else {
			info.setText(session.getInfo());
		}
		// A negative category id means no category; the three category views are then made
		// INVISIBLE, which keeps their space in the layout.
		if (session.getCategoryId()>=0) {
			ColorCategory cc = ActionBarUtil.getColorCategory(session.getCategoryId());
			category.setText(Html.fromHtml(cc.getName()));
			categoryColor.setBackgroundColor(cc.getColor());
			
			// dot
			GradientDrawable draw = (GradientDrawable)categoryDot.getBackground();
			draw.setColor(cc.getColor());
		} else {
			category.setVisibility(View.INVISIBLE);		
			categoryColor.setVisibility(View.INVISIBLE);
			categoryDot.setVisibility(View.INVISIBLE);
		}
	
		checkSessionFavourite();
		
		// adapter
		adapter = new UsersListAdapter(this, panelist);
		listView.setAdapter(adapter);
	
		
		// The "panelists" heading is hidden when the session has no known speakers.
		if (panelist.size() == 0) {
			panelistText.setVisibility(View.GONE);
		}
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long arg3) {
				// the list's position counts the session header first
				position -= listView.getHeaderViewsCount();
				Intent intent = new Intent(con, ProfileActivity.class);
				intent.putExtra("ID", panelist.get(position).getId());
				if (!panelist.get(position).isCategory()) {
					con.startActivity(intent);	
				}
				
			}
		});
		
		addFavouritesBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Logged-in users post an empty body, and the server's reply decides the new
				// favourite state. Others get the login dialog and nothing is sent.
				if (Util.isLogged()) {
					WebServiceClient.doPost(url, new HashMap(), new WebServiceCallback(url));
				} else {
					WarningDialog.initLoginDialog(con);
				}
				
			}
		});

		addCalendarBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Calendar.getInstance();
				
				// create new event
				Intent intent = new Intent(Intent.ACTION_EDIT);
				// Opens the calendar's new-event editor with the start and end times in epoch
				// milliseconds. The end time is added only when the session has one.
				intent.setType("vnd.android.cursor.item/event");
				intent.putExtra("beginTime", session.getStartDate().getTime());
				intent.putExtra("allDay", false);
				intent.putExtra("eventLocation", session.getAddress());

				if (session.getEndDate() != null)
					intent.putExtra("endTime", session.getEndDate().getTime());
				intent.putExtra("title", session.getTitle());
				intent.putExtra("description", session.getSubtitle());
				
				// Checking resolveActivity first means a device with no calendar app shows a toast
				// instead of failing to start the activity.
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivity(intent);
				} else {
					Toast.makeText(SessionActivity.this, getResources().getString(R.string.no_calendar_app), Toast.LENGTH_SHORT).show();
				}
			}
		}) ;
	}
		
	@Override
	protected void onDestroy() {
		// unregisterReceiver throws if the receiver is no longer registered; that exception is
		// ignored so that super.onDestroy still runs.
		try {
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
            
        }
	    super.onDestroy();
	   
	}
	
	 /**
	  * Built on the main thread inside onReceive, so it posts to the main looper and can change
	  * the view directly. Each banner gets its own handler instance.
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
		
		
			
	/**
	 * Holds its own copy of the request address so that the retry from the error dialog can post
	 * again with a new callback of the same kind.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;
	
		public WebServiceCallback(String url) {
			this.url = url;
		}
		
		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			int favourite = parser.getFavouriteResponse(response);
			// -1 is the parser's error result: the server's error message is shown as a toast, and
			// the stored favourite state and the UI stay unchanged.
			if (favourite == -1) {
				// an error reply leaves the favourite as it was
				Toast.makeText(con, parser.getError(response).getMessage(), Toast.LENGTH_SHORT).show();
				return;
			}
			boolean fav = false;
			// Only 1 counts as a favourite; any other non-error value, such as 0, stores the
			// session as not favourite.
			if (favourite == 1) {
				fav = true;
			} else {
				fav = false;
			}
			SessionFactory.setSessionFavourite(session, fav);
			checkSessionFavourite();
		}
		
		@Override
		public void onError(Exception exception) {
			loading = false;
			if (exception instanceof Exception) {
				// The dialog is shown first and then filled with the title, the connection error
				// text and the Reload and Cancel labels.
				final WarningDialog dialog = new WarningDialog(con, "Error", true, true);
    			dialog.show();
    			dialog.setTitle(getString(R.string.error));
    			dialog.setInfoText(getString(R.string.internet_connection_error));
    			dialog.setOkButtonText(getString(R.string.reload));
    			dialog.setCancelButtonText(getString(R.string.cancel));
    			dialog.setOkButtonOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					if (loading == false) {
    						loading = true;
    						WebServiceClient.doPost(url, new HashMap(), new WebServiceCallback(url));
    						dialog.dismiss();
    					}
    				}
    				
    			});
		}
	
		}
		
	}
	
}
