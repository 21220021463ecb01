/*
 * Shows one attendee's profile. onCreate reads the "ID" and "timestamp" extras and resolves the
 * Person, either from the static attendee field (ID -5) or from App's person map. It then picks
 * the normal or artist layout and, when a person was found, fills it through initGui and
 * initProfileGui. Skill tags are laid out in two passes: initTestTags puts every tag button into
 * one measuring row, and once the window gains focus and widths are real, onWindowFocusChanged
 * records them and initTags rewraps the buttons into rows. A broadcast receiver, registered in
 * onCreate and unregistered in onDestroy, shows a banner for incoming private messages and news
 * and hides it after five seconds.
 */
package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.slidingmenu.lib.SlidingMenu;
import com.talnomex.conference.App;
import com.talnomex.conference.fragment.PeopleFragment;
import com.talnomex.conference.model.Person;
import com.talnomex.webrtc2014.R;

import java.util.ArrayList;

public class ProfileActivity extends SherlockActivity {

    private TextView nick;
    private TextView desc;
    private LinearLayout emailBtn;
    private LinearLayout phoneBtn;
    private Button addContactBtn;
    private Button privateMsgBtn;
    private TextView emailTxt;
    private TextView phoneTxt;
    private ImageView avatarImgBtn;
    private TextView position;
    private TextView age;
    private TextView company;
    private LinearLayout msgContactBtns;
    LinearLayout llRowTest;
    Button btnTestSize;
    private LinearLayout llTags;
    /**
     * Taken from the "ID" extra, with -1 when it is missing; in that case person stays null and
     * none of the profile views are filled.
     */
    private int userId;
    private Person person;
    private Bitmap placeholder;
    /**
     * Passed to ImageManager along with the avatar URL; for ID -5 it comes from the attendee
     * instead of the intent.
     */
    private int userImageTimestamp;
    private TextView skillHeader;
    /**
     * onCreate sets this to false and initTags sets it to true, so the tag layout runs on the
     * first focus gain only and later focus changes skip it.
     */
    private boolean tagsisset = true;

    private boolean isArtist = false;

    /**
     * Must be assigned before this activity is started with ID -5, because onCreate calls
     * getImageTimestamp on it.
     */
    public static Person attendee;

    /**
     * Tag buttons in the order of person.getTags(); filled by initTestTags and moved into wrapped
     * rows by initTags.
     */
    ArrayList<Button> tagsList = new ArrayList<Button>();
    /**
     * maxSize is the width of llTags and sumSize the width of the measuring row, both in pixels;
     * both stay 0 until onWindowFocusChanged reads them after layout.
     */
    int maxSize = 0;
    int sumSize = 0;

    public SlidingMenu sm;
    private IcsAdapterView.OnItemSelectedListener itemSelectedListener;
    private Fragment mContent;
    protected ListFragment mFrag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	tagsisset=false;
    	// tagClick is static state shared with PeopleFragment; clearing it here means that only a
    	// tag tapped on this screen is left in it when the screen finishes.
    	PeopleFragment.tagClick = "";
        // Extra-large screens may rotate freely; all other devices are locked to portrait.
        if(Util.isIfXlarge()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ActionBarUtil.setTheme();

        // The theme is applied before super.onCreate and setContentView, so every view inflated
        // afterwards uses it.
        setTheme(ActionBarUtil.THEME);
        super.onCreate(savedInstanceState);
        userId = getIntent().getIntExtra("ID", -1);
        userImageTimestamp = getIntent().getIntExtra("timestamp", 0);
        if(userId != -1) {
        	
        	// -5 means the profile of the static attendee instead of a person from the map
        	if(userId == -5) {
        		person = attendee;
        		userImageTimestamp = person.getImageTimestamp();
        	} else {
        		person = App.getPersonMap().get(userId);
        		
        		// Only people from the map can be shown as artists; isArtist then selects the
        		// layout, the title and how the avatar is loaded.
        		if(Customization.getEVENT_TYPE() == 2) isArtist = true;
        	}
            
            
        }if(!isArtist) {
        	setContentView(R.layout.user_profile);
        }else {
        	setContentView(R.layout.user_profile_artist);
        }
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.profile_title);
        if(isArtist) {
        	getSupportActionBar().setTitle(R.string.artist_title);
        }
        ActionBarUtil.initActionBar(getSupportActionBar());

        getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
        getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

        // Only senders holding the C2D_MESSAGE permission can deliver this broadcast, and the null
        // scheduler makes onReceive run on the main thread, which the receiver needs because it
        // touches views and creates a Handler.
        registerReceiver(mHandleMessageReceiver, new IntentFilter(
                "com.talnomex.conference.DISPLAY_MESSAGE"), com.talnomex.webrtc2014.Manifest.permission.C2D_MESSAGE, null);

        // Decoded once and reused as the avatar placeholder, in rounded form for artists.
        placeholder = BitmapFactory.decodeResource(this.getResources(), R.drawable.empty_placeholder);

        // Without a person the profile views stay unfilled, but the tinted overlay and the
        // analytics calls below still run.
        if(person != null) {
            initGui();
        }
        // Semi-transparent variant of the action bar color
        String colorAlpha = Customization.getActionbarBackground().replaceAll("#", "");
        // Keeps only the last six hex digits, dropping any alpha already present; for example
        // "#FF336699" becomes "FF336699" and then "336699".
        if (colorAlpha.length() > 6) {
            colorAlpha = colorAlpha.substring(colorAlpha.length() - 6);
        }

        // Color.parseColor reads "#AARRGGBB", so 3E (62 of 255) makes the overlay about 24%
        // opaque; the example above gives "#3E336699".
        colorAlpha = "#3E" + colorAlpha;

        findViewById(R.id.user_profile_alpha_color).setBackgroundColor(Color.parseColor(colorAlpha));
        
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Profile view");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session opened here is closed in onStop, so the two calls stay paired
        // across the visible lifetime.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

    }

    @Override
    protected void onStop() {

        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Both the platform home id and the library's abs__home id finish the activity, so the up
        // arrow closes the screen on either action bar implementation.
        switch (item.getItemId()) {

            case android.R.id.home:
            	finish();
            	break;

            case com.slidingmenu.lib.R.id.abs__home:
            	finish();
            	break;

            default:

                break;
        }
        return false;
    }

    /**
     * Must run after setContentView, since it looks up views in the inflated layout, and only
     * while person is non-null.
     */
    private void initGui() {
        nick = (TextView)findViewById(R.id.user_profile_nick_text);
        desc = (TextView)findViewById(R.id.user_profile_desc_text);
        position = (TextView)findViewById(R.id.user_profile_position_text);
        age = (TextView)findViewById(R.id.user_profile_age);
        company = (TextView)findViewById(R.id.user_profile_company_text);
        
        emailBtn = (LinearLayout)findViewById(R.id.user_profile_email_btn);
        phoneBtn = (LinearLayout)findViewById(R.id.user_profile_phone_btn);
        emailTxt = (TextView)findViewById(R.id.user_profile_email_txt);
        phoneTxt = (TextView)findViewById(R.id.user_profile_phone_txt);

        ((TextView)findViewById(R.id.user_profile_email_txt_color)).setTextColor(Color.parseColor(Customization.getActionbarBackground()));
        ((TextView)findViewById(R.id.user_profile_phone_txt_color)).setTextColor(Color.parseColor(Customization.getActionbarBackground()));
        ((TextView)findViewById(R.id.user_profile_header_skills)).setTextColor(Color.parseColor(Customization.getActionbarBackground()));

        addContactBtn = (Button)findViewById(R.id.user_profile_add_contact_btn);
        privateMsgBtn = (Button)findViewById(R.id.user_profile_private_msg_btn);
        msgContactBtns = (LinearLayout)findViewById(R.id.profile_msg_contact_btns);
        avatarImgBtn = (ImageView)findViewById(R.id.user_profile_avatar_img_btn);
        llTags = (LinearLayout)findViewById(R.id.user_profile_ll_tags);
        llRowTest = (LinearLayout)findViewById(R.id.user_profile_ll_tags_row);
        skillHeader = (TextView)findViewById(R.id.user_profile_header_skills);
        
        // The tag buttons are only created here; wrapping them into rows waits until
        // onWindowFocusChanged, when their widths are known.
        initTestTags();
        
        System.err.println("person isprivatemsgpublic: " + person.isPrivateMsgPublic());
        // Controls the private message button from the person's own setting; speakers have it
        // hidden again in initProfileGui whatever this decides.
        if(!person.isPrivateMsgPublic())
        {
        	privateMsgBtn.setVisibility(View.GONE);
        } else {
        	privateMsgBtn.setVisibility(View.VISIBLE);
        }        
        
        initProfileGui();

    }

    // Adds all tag buttons to a single row so their widths can be measured
    private void initTestTags() {
    	
		// The skills header becomes visible only if at least one tag exists; with an empty list it
		// keeps the visibility set in the layout.
		for (String tag : person.getTags()) {
						
			skillHeader.setVisibility(View.VISIBLE);
    		
			final Button btn = new Button(this);
    		btn.setText(tag);
    		btn.setTextSize(14);
    		
    		GradientDrawable drawable = new GradientDrawable();
    		// Rounded outline with a 6dp radius and a 1dp grey stroke; no fill color is set, so
    		// the inside stays transparent.
    		drawable.setCornerRadius(Calculation.convertDpToPixel(6,this));
    		drawable.setStroke((int)(Calculation.convertDpToPixel(1,this)), Color.parseColor("#d3d3d3"));
    		
    		
    		btn.setTextColor(App.getContext().getResources().getColor(R.color.actiobar_dark_font));
    		int paddingDp = (int) Calculation.convertDpToPixel(4,this);
    		btn.setPadding(paddingDp, paddingDp, paddingDp, paddingDp);
    		btn.setBackground(drawable);
    		btn.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                	// The button's own text is the tag, so the value handed over is exactly the
                	// tag that was tapped.
                	PeopleFragment.tagClick = btn.getText().toString();
                	finish();
                }
    		});    		
    		
    		
    		
    		tagsList.add(btn);    		
    		// Fixed 32dp height and a 5dp margin on every side; the width wraps the text, and that
    		// is what initTags measures.
    		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) Calculation.convertDpToPixel(32, this));

    		int margin = (int) Calculation.convertDpToPixel(5, this);
    		lp.setMargins(margin,margin,margin,margin);
    		// All buttons go into a single row so that, after layout, getWidth returns each
    		// button's measured width.
    		llRowTest.addView(btn,lp);
    		
    	}
    }
    
    // Wraps the measured tag buttons into horizontal rows that fit the available width
    private void initTags() {
    	// Each button is charged its width plus 20dp (2 × 10dp, in pixels) when the code decides
    	// whether it still fits in the current row.
    	int margin =(int) (2* Calculation.convertDpToPixel(10, this.getApplication()));
    	// If either width is still 0, nothing is rearranged, but tagsisset is still set below, so
    	// this pass is not repeated.
    	if(maxSize>0 && sumSize>0) {
    		// The buttons leave the measuring row first because a View can have only one parent,
    		// and addView throws if the child is still attached.
    		llRowTest.removeAllViews();
    		llTags.removeAllViews();
    		int size = 0;
    		boolean isAdded = false;
    		LinearLayout ll = new LinearLayout(this);
    		ll.setOrientation(LinearLayout.HORIZONTAL);
    		for (Button b : tagsList)
    		{ 
    			// Example with maxSize 600, a 20px charge and widths 200, 250, 180: 220 < 600 adds
    			// the first (size 220), 490 < 600 adds the second (size 490), and 690 fails, so
    			// the third starts a new row with size 200.
    			if((b.getWidth()+margin+size) <maxSize) {    		
    				
    				ll.addView(b);
    				size = size+b.getWidth()+margin;
    				isAdded = false;
    			} else {
    				// The full row is attached to llTags, and the button that did not fit becomes
    				// the first button of a fresh row.
    				llTags.addView(ll);
    				size = 0;    				
    				ll = new LinearLayout(this);
    	    		ll.setOrientation(LinearLayout.HORIZONTAL);
    	    		ll.addView(b);
    				size = size+b.getWidth()+margin;
    				isAdded=false;
    			}    			
    		}
    		// After the loop the row in progress is still unattached, so it is appended here,
    		// including when it holds only the last button.
    		if(!isAdded) {
    			llTags.addView(ll);
    		}    	
    	}
    	tagsisset=true;
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
	    super.onWindowFocusChanged(hasFocus);
	    // Runs the tag wrap once, on the first focus gain, when layout has given the views real
	    // widths; llTags is null when no person was loaded, because initGui never ran.
	    if(!tagsisset)
	    {
		    	if(llTags!=null) {
		    		maxSize = llTags.getWidth();
				    sumSize = llRowTest.getWidth();
				    
				    initTags();
				}
	    }
	    
	}

    /**
     * Calls length() on position, company, email and phone, so it expects those fields to be
     * non-null strings.
     */
    private void initProfileGui() {

    	nick.setText(person.getFirstName() + " " + person.getLastName());
        desc.setText(person.getDesc());

        if(person.getPosition().length() > 0) {
        	System.err.println("asd position show");
        	// Position and company may contain HTML markup, which Html.fromHtml renders; an empty
        	// value hides the view instead.
        	position.setText(Html.fromHtml(person.getPosition()));
        } else {
        	position.setVisibility(View.GONE);
        	System.err.println("asd position hide");
        }
        
        // The age is shown only when it is positive; otherwise the view keeps the text from the
        // layout.
        if(person.getAge() > 0){
        	age.setText(String.valueOf(person.getAge())+" "+ getString(R.string.age_postfix));
        }
        
        if(person.getCompany().length() > 0) {
        	System.err.println("asd company show");
        	company.setText(Html.fromHtml(person.getCompany()));
        } else {
        	System.err.println("asd company hide");
        	company.setVisibility(View.GONE);
        }
      
        
        if(person.getEmail().length() > 0) {
        	emailTxt.setText(person.getEmail());
	        emailBtn.setOnClickListener(new View.OnClickListener() {
	
	            public void onClick(View arg0) {
	                try {            	
	                    // Sends a single address in the EXTRA_EMAIL array; any failure, such as no
	                    // app able to handle the intent, is only logged.
	                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { person.getEmail() });
	                    emailIntent.setType("plain/text");
	                    startActivity(emailIntent);
	                } catch (Exception e) {
	                    Log.e("com.talnomex.conference", "Error", e);
	
	                }
	            }
	        });
        } else {
        	emailBtn.setVisibility(View.GONE);
        }

        if(person.getPhone().length() > 0) {
        	// With the email row hidden, the phone row switches to a different background
        	// drawable.
        	if(person.getEmail().length() == 0) {
        		phoneBtn.setBackgroundResource(R.drawable.selector_btn_cell_both);
        	}
        	phoneTxt.setText(person.getPhone());
	        phoneBtn.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                try {
	
	                    String number = "";
	                    // Keeps only digit characters, so "+44 (20) 7946-0000" is dialed as
	                    // "442079460000".
	                    for(int i=0; i<person.getPhone().length(); i++) {
	                        if(Character.isDigit(person.getPhone().charAt(i))) {
	                            number += person.getPhone().charAt(i);
	                        }
	                    }
	                    Intent intent = new Intent(Intent.ACTION_DIAL);
	                    intent.setData(Uri.parse("tel:" + number.trim()));
	                    startActivity(intent);
	
	                } catch (Exception e) {
	                    Log.e("com.talnomex.conference", "Error", e);
	                }
	            }
	        });
        } else {
        	phoneBtn.setVisibility(View.GONE);
        }

        // Wired up even when the phone or email is empty; it passes the digit-only phone and turns
        // company and position into styled text for the contacts editor.
        addContactBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String number = "";
                for(int i=0; i<person.getPhone().length(); i++) {
                    if(Character.isDigit(person.getPhone().charAt(i))) {
                        number += person.getPhone().charAt(i);
                    }
                }
                Intent addContactIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, person.getFirstName() + " " + person.getLastName());
                addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, person.getEmail());
                addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                addContactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, Html.fromHtml(person.getCompany()));
                addContactIntent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, Html.fromHtml(person.getPosition()));
                startActivity(addContactIntent);
            }
        });

        // For speaker types every contact and message control is hidden, overriding the choices
        // made above.
        if(person.getType() == Person.PersonTypeSpeaker || person.getType() == Person.PersonTypeSpeakerFeatured) {
            addContactBtn.setVisibility(View.GONE);
            msgContactBtns.setVisibility(View.GONE);
            phoneBtn.setVisibility(View.GONE);
            emailBtn.setVisibility(View.GONE);
            privateMsgBtn.setVisibility(View.GONE);
        }

        if(isArtist) {
        	// The artist avatar first shows the rounded placeholder, then loads the real image
        	// once the view has a size.
        	avatarImgBtn.setImageBitmap(ImageUtil.getRoundedSquareBitmap(placeholder));
        	// Image size depends on the laid-out view, so load it after layout
        	avatarImgBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
    	        public void onGlobalLayout() { 
    	        	// The URL uses the laid-out size, so a 300x300 view requests STATIC_USER + id
    	        	// + "/300x300.jpg"; removing the listener afterwards makes the load happen
    	        	// only once.
    	        	String url = Customization.STATIC_USER + person.getId() + "/"+avatarImgBtn.getWidth()+"x"+avatarImgBtn.getHeight()+".jpg"; 
    	        	ImageManager.getInstance().getImage(avatarImgBtn, url, userImageTimestamp, ImageUtil.getRoundedSquareBitmap(placeholder), true);
    	        	avatarImgBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
    	        } 
        	});
        } else {
        	// 75dp converted to pixels; at density 2.0 this is 150, giving ".../150x150.jpg".
        	int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());
        	String url = Customization.STATIC_USER + person.getId() + "/" + px + "x" + px + ".jpg";
        	ImageManager.getInstance().getImage(avatarImgBtn, url, userImageTimestamp, placeholder, true);
        }

        privateMsgBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                    // Uses the same "id", "name" and "image_timestamp" extras that the
                    // notification banner passes to PrivateConversationActivity.
                    Intent intent = new Intent(ProfileActivity.this, PrivateConversationActivity.class);
                    intent.putExtra("id", person.getId());
                    intent.putExtra("name", person.getFirstName() + " " + person.getLastName());
                    intent.putExtra("image_timestamp", person.getImageTimestamp());
                    
                    startActivity(intent);

            }
        });


    }
    
    
    @Override
    protected void onDestroy() {
        try {
            // unregisterReceiver throws if the receiver is not registered; the exception is
            // ignored so super.onDestroy always runs.
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) { }
        super.onDestroy();
    }
    
    // Shows an in-app notification banner for private messages (type 1) and news (type 3)
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, Intent intent) {

                    // Only types 1 and 3 are handled; broadcasts of any other type are ignored.
                    int type = intent.getExtras().getInt("type");

                    if (type == 1) {

                        String newMessage = intent.getExtras().getString("message");

                        final int personId = intent.getExtras().getInt("id");
                        final String personName = intent.getExtras().getString("name");
                        final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
                        String msgBody = intent.getExtras().getString("body");

                        // The banner views are looked up in the current layout, so both the
                        // profile and artist layouts have to contain them.
                        final LinearLayout notificationBtn = (LinearLayout)findViewById(R.id.button_notification_ll);
                        final TextView notifTitle = (TextView)findViewById(R.id.button_notification_title);
                        TextView notifBody = (TextView)findViewById(R.id.button_notification_body);

                        notificationBtn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View arg0) {
                            	// On extra-large screens a tap returns to MainActivity with
                            	// CLEAR_TOP and the sender id; elsewhere it hides the banner and
                            	// opens the conversation directly.
                            	if(Util.isIfXlarge()) {
                    				Intent intent = new Intent(context, MainActivity.class);                				
                    				intent.putExtra("id_notification", personId);
                    				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    				startActivity(intent);
                    			} else {
                    				Intent notificationIntent = new Intent(context,PrivateConversationActivity.class);
                                    notificationIntent.putExtra("id", personId);
                                    notificationIntent.putExtra("name", personName);
                                    notificationIntent.putExtra("image_timestamp", imageTimestamp);
                                    notificationBtn.setVisibility(View.GONE);                                    
                                    startActivity(notificationIntent);
                    			}                                                                
                            }
                        });

                        notifTitle.setText(newMessage);
                        notifBody.setText(msgBody);
                        notificationBtn.setVisibility(View.VISIBLE);

                        Animation anim = AnimationUtils.loadAnimation(context, R.anim.notification);
                        notificationBtn.startAnimation(anim);

                        // Created on the main thread, so the handler uses the main looper; the
                        // message fires after 5000 ms and hides the banner, and each broadcast
                        // schedules its own hide.
                        NotificationHandler hidingHandler = new NotificationHandler(notificationBtn);
                        hidingHandler.sendMessageDelayed(new Message(), 5000);


                    } else if (type == 3) {

                        String newMessage = intent.getExtras().getString("message");

                        final LinearLayout notificationBtn = (LinearLayout)findViewById(R.id.button_notification_ll);

                        TextView notifTitle = (TextView)findViewById(R.id.button_notification_title);
                        TextView notifBody = (TextView)findViewById(R.id.button_notification_body);

                        notificationBtn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View arg0) {

                                Intent notificationIntent = new Intent(context,NewsActivity.class);
                                notificationBtn.setVisibility(View.GONE);
                                startActivity(notificationIntent);

                            }



                        });

                        // News banners use a fixed header as the title and the broadcast message
                        // as the body; a tap opens NewsActivity.
                        notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
                        notifBody.setText(newMessage);
                        notificationBtn.setVisibility(View.VISIBLE);

                        Animation anim = AnimationUtils.loadAnimation(context, R.anim.notification);
                        notificationBtn.startAnimation(anim);

                        NotificationHandler hidingHandler = new NotificationHandler(notificationBtn);
                        hidingHandler.sendMessageDelayed(new Message(), 5000);


                    }

                }
            };

    // Hides the notification banner when its delayed message arrives
    public class NotificationHandler extends Handler {

        /**
         * The banner view that this handler hides.
         */
        View v;
        public NotificationHandler(View v) {
            this.v = v;
        }

        @Override
        public void handleMessage(Message msg) {
            // The message content is never read; any message delivered to this handler hides the
            // view.
            v.setVisibility(View.GONE);
        }
    }


}
