/*
 * Shows one conference person's profile: it takes the person from the static attendee slot or the
 * app's person map, inflates a regular or artist layout, and fills in text fields, contact actions
 * and an avatar. Tags are laid out in two passes. initTestTags puts every tag button into one
 * measuring row, then a one-shot global layout listener reads the widths and has initTags move the
 * buttons into rows no wider than the tag container. tagsisset is cleared on each view creation
 * and set after wrapping, so the wrap runs once per view.
 */
package com.talnomex.conference.fragment;

import android.content.Intent;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.slidingmenu.lib.SlidingMenu;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.Person;
import com.talnomex.webrtc2014.R;

import java.util.ArrayList;

public class ProfileFragment extends SherlockFragment {
	
	protected ListFragment mFrag;
	
	private ImageView avatarImgBtn;
	private TextView nick;
	private TextView desc;
	private TextView age;
	private TextView position;
	private TextView company;
	private Button addContactBtn;
	private LinearLayout msgContactBtns;
	private Button privateMsgBtn;
	private LinearLayout emailBtn;
	private LinearLayout phoneBtn;
	private TextView emailTxt;
	private TextView phoneTxt;
	
	private Bitmap placeholder;
	private Person person;

	/**
	 * Stays false while tag rows still need wrapping. initTags sets it true, after which
	 * setTagsViews does nothing on later layout passes.
	 */
	private boolean tagsisset = true;
	/**
	 * Set only when the person is looked up by id and the event type is 2. It selects the artist
	 * layout and the avatar request sized from the layout.
	 */
	private boolean isArtist = false;
	
	View main;
	
	private Fragment mContent;
	public SlidingMenu sm;
	public PeopleFragment peopleFragment;
	private LinearLayout llTags;
	private LinearLayout llRowTest;
	private TextView skillHeader;
	ArrayList<Button> tagsList = new ArrayList<Button>();
	Button btnTestSize;
	
	/**
	 * Read instead of the person map when userId is -5. It must be set before such a fragment
	 * creates its view, because its image timestamp is read right away.
	 */
	public static Person attendee;
	
	/**
	 * -1 means no person: the view is still inflated and tinted, but initGui is skipped.
	 */
	private int userId = -1;
	private int userImageTimestamp = 0;  
	
	private IcsAdapterView.OnItemSelectedListener itemSelectedListener;

	
	public ProfileFragment() {
		super();
	}
	public ProfileFragment(int userId) {
		super();
		this.userId = userId;
	}
	/**
	 * The timestamp is handed to ImageManager with the avatar URL; for userId -5 it is replaced by
	 * the attendee's own timestamp.
	 */
	public ProfileFragment(int userId, int userImageTimestamp) {
		super();
		this.userId = userId;
		this.userImageTimestamp = userImageTimestamp;
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reset on every view creation so the layout callback registered in initTestTags wraps the
		// tags of this new view.
		tagsisset = false;
		if(userId != -1){
			if(userId == -5){
				person = attendee;
				userImageTimestamp =  person.getImageTimestamp();
			}else{
				person = App.getPersonMap().get(userId);
				
				// The artist switch applies only to map lookups, never to the attendee slot.
				if(Customization.getEVENT_TYPE() == 2){
					isArtist = true;
				}
			}
		}
		

		if(!isArtist){
			main = inflater.inflate(R.layout.user_profile, container, false);
		}else{
			main = inflater.inflate(R.layout.user_profile_artist, container, false);
		}
		
		placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.empty_placeholder);
		
		// person is null when userId is -1 or the map has no entry for it; the layout then keeps
		// its own defaults.
		if(person != null){
            initGui();
		}
        
        // Builds a translucent tint from the action bar colour. For example, "#FF336699" becomes
        // "FF336699", is cut to its last six digits "336699", and ends up as "#3E336699", which is
        // alpha 0x3E (62 of 255). A six-digit value such as "#336699" gives the same result.
        String colorAlpha = Customization.getActionbarBackground().replaceAll("#", "");
        if(colorAlpha.length() > 6){
        	colorAlpha = colorAlpha.substring(colorAlpha.length()-6);
        }
        colorAlpha = "#3E"+colorAlpha;
        main.findViewById(R.id.user_profile_alpha_color).setBackgroundColor(Color.parseColor(colorAlpha));
        
        
        return main;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		// Keeps this instance, and with it userId and userImageTimestamp, which arrive only
		// through constructors, across configuration changes.
		setRetainInstance(true);
	}

	private void initGui(){
		nick = (TextView) main.findViewById(R.id.user_profile_nick_text);
		desc = (TextView) main.findViewById(R.id.user_profile_desc_text);
        age = (TextView) main.findViewById(R.id.user_profile_age);
        position = (TextView) main.findViewById(R.id.user_profile_position_text);
        company = (TextView) main.findViewById(R.id.user_profile_company_text);
        emailBtn = (LinearLayout) main.findViewById(R.id.user_profile_email_btn);
        phoneBtn = (LinearLayout) main.findViewById(R.id.user_profile_phone_btn);
        emailTxt = (TextView) main.findViewById(R.id.user_profile_email_txt);
        phoneTxt = (TextView) main.findViewById(R.id.user_profile_phone_txt);
        TextView emailTxtColor = (TextView) main.findViewById(R.id.user_profile_email_txt_color);
        emailTxtColor.setTextColor(Color.parseColor(Customization.getActionbarBackground()));
        TextView phoneTxtColor = (TextView) main.findViewById(R.id.user_profile_phone_txt_color);
        phoneTxtColor.setTextColor(Color.parseColor(Customization.getActionbarBackground()));
        TextView skillsHeaders = (TextView) main.findViewById(R.id.user_profile_header_skills);
        skillsHeaders.setTextColor(Color.parseColor(Customization.getActionbarBackground()));
        
        addContactBtn = (Button) main.findViewById(R.id.user_profile_add_contact_btn);
        msgContactBtns = (LinearLayout) main.findViewById(R.id.profile_msg_contact_btns);
        privateMsgBtn = (Button) main.findViewById(R.id.user_profile_private_msg_btn);
        
        avatarImgBtn = (ImageView) main.findViewById(R.id.user_profile_avatar_img_btn);
        	
        llTags = (LinearLayout) main.findViewById(R.id.user_profile_ll_tags);
        llRowTest = (LinearLayout) main.findViewById(R.id.user_profile_ll_tags_row);

        skillHeader = (TextView) main.findViewById(R.id.user_profile_header_skills);
        // Must run after llTags, llRowTest and skillHeader are looked up, because it fills and
        // observes them.
        initTestTags();
        
        // The message button is hidden unless the person allows private messages. The speaker
        // check further down can hide it as well.
        if(!person.isPrivateMsgPublic()) {
        	privateMsgBtn.setVisibility(View.GONE);
        }
        

        initProfileGui();
	}
	// Adds all tags to a single measuring row; once laid out, setTagsViews wraps them into rows.
	// The buttons of an earlier view still sit in its rows, so each view starts a new list.
	private void initTestTags(){
		tagsList.clear();
		for (String string : person.getTags()) {
			// The skills header is made visible only when the person has at least one tag; with no
			// tags its layout state is kept.
			skillHeader.setVisibility(View.VISIBLE);
			final Button btn = new Button(getSherlockActivity());
			
			btn.setText(string);
			btn.setTextSize(14);

			GradientDrawable drawable = new GradientDrawable();
			drawable.setCornerRadius(Calculation.convertDpToPixel(6f, getActivity()));
			drawable.setStroke((int) Calculation.convertDpToPixel(1f, getActivity()), Color.parseColor("#d3d3d3"));

			btn.setTextColor(App.getContext().getResources().getColor(R.color.actiobar_dark_font));

			int padding = (int) Calculation.convertDpToPixel(4f, getActivity());
			btn.setPadding(padding, padding, padding, padding);

			btn.setBackground(drawable);

			// A tag click stores the tag text in PeopleFragment's static field and starts a search
			// on the static PeopleFragment instance, which must already exist.
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					PeopleFragment.tagClick = btn.getText().toString();
					PeopleFragment.staticPeople.searchTag();
				}
			});
			tagsList.add(btn);
			// Each tag is 32dp high with 5dp margins on every side. These margins are not counted
			// in the widths that initTags sums.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) Calculation.convertDpToPixel(32f, getActivity()));
			int margin = (int) Calculation.convertDpToPixel(5f, getActivity());
			lp.setMargins(margin, margin, margin, margin);
			llRowTest.addView(btn, lp);
			
		}
		ViewTreeObserver vto = llRowTest.getViewTreeObserver(); 
		
		// Button widths are only known after a layout pass, so the wrapping waits for this
		// callback.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		    @Override
		    public void onGlobalLayout() { 
		    	setTagsViews();
		        ViewTreeObserver obs = llRowTest.getViewTreeObserver(); 
		        // The listener removes itself so later layouts don't rerun the wrap.
		        obs.removeGlobalOnLayoutListener(this); 
		    } 
		}); 
		

	}
	
	/**
	 * Hides the view it was built with on any message it handles, whatever the message's content.
	 */
	public class NotificationHandler extends Handler {
		View v;
		public NotificationHandler(View v) {
			super();
			this.v = v;
		}
		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Widths of the tag container and the measuring row, in pixels, read by setTagsViews during
	 * layout.
	 */
	int maxSize = 0;
	int sumSize = 0;
	private void initTags() {
		// If either width is zero, the buttons stay in the single measuring row, but tagsisset is
		// still set.
		if (maxSize > 0 && sumSize > 0) {
			// The buttons are detached from the measuring row first, because a view can have only
			// one parent when it is added to a new row.
			llRowTest.removeAllViews();
			llTags.removeAllViews();
			int size = 0;
			LinearLayout ll = new LinearLayout(getSherlockActivity());
			ll.setOrientation(LinearLayout.HORIZONTAL);
			boolean isAdded = false;
				for (Button b : tagsList) {
					// Greedy packing, for example with maxSize 300 and widths 120, 150, 90: 120
					// gives size 120, then 270 < 300 gives size 270, then 360 closes the row and
					// 90 starts a new one. A button wider than maxSize still gets a row of its
					// own.
					if ((b.getWidth() + size) < maxSize) {
						ll.addView(b);
						size += b.getWidth();
						isAdded = false;
					}else{
						llTags.addView(ll);
						size = 0;
						ll = new LinearLayout(getSherlockActivity());
						ll.setOrientation(LinearLayout.HORIZONTAL);
						ll.addView(b);
						size += b.getWidth();
						isAdded = false;
					}
				}


				// The row still being filled is appended after the loop, so the last row is shown.
				if (!isAdded) {
					llTags.addView(ll);
				}
			
		}
		tagsisset = true;
	}
	
	private void setTagsViews() {
		if (!tagsisset) {
			maxSize = llTags.getWidth();
			sumSize = llRowTest.getWidth();
			initTags();
		}
	}
	
	private void initProfileGui() {
    	nick.setText(person.getFirstName()+" "+person.getLastName());
    	
    	desc.setText(person.getDesc());
    	// Position and company are rendered as HTML and hidden when empty.
    	if(person.getPosition().length() > 0) {
    	position.setText(Html.fromHtml(person.getPosition()));
    	}else {
    		position.setVisibility(View.GONE);
    	}
    	if(person.getCompany().length() > 0){
    	company.setText(Html.fromHtml(person.getCompany()));
    	}else {
    		company.setVisibility(View.GONE);
    	}
    	
    	// Age is shown only when it is positive; otherwise the layout's text stays.
    	if(person.getAge() > 0) {
    		age.setText(String.valueOf(person.getAge()) + " " + getString(R.string.age_postfix));
    	}
    	
    	// The email action exists only when an address is present and marked public. Send
    	// failures, such as having no mail app, are caught and logged.
    	if(person.getEmail().length() > 0 && person.isEmailPublic()) {
    		emailTxt.setText(person.getEmail());
    		emailBtn.setOnClickListener(new View.OnClickListener() {
    			@Override
				public void onClick(View arg0) {
    				try {
    					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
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
    		// When the email button is hidden, the phone button gets a different background
    		// resource.
    		if((person.getEmail().length() == 0) || (!person.isEmailPublic())) {
    			phoneBtn.setBackgroundResource(R.drawable.selector_btn_cell_both);
    		}
    		phoneTxt.setText(person.getPhone());
    		phoneBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String number = "";
						
						// Only digits are kept, so "+1 (555) 010-2" dials "15550102" and the plus
						// sign is dropped.
						for(int i=0; i < person.getPhone().length(); i++) {
							if(Character.isDigit(person.getPhone().charAt(i))) {
								number = number + person.getPhone().charAt(i);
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
    	
    	// The contact insert sends only the digits of the phone number, leaves the email blank
    	// when it is not public, and passes company and position as formatted HTML text.
    	addContactBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String number = "";
				for(int i=0; i < person.getPhone().length(); i++) {
					if(Character.isDigit(person.getPhone().charAt(i))) {
						number = number + person.getPhone().charAt(i);
					}
				}
				
				Intent addContactIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, person.getFirstName()+" "+person.getLastName());
				addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, person.isEmailPublic() ? person.getEmail() : "");
				addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
				addContactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, Html.fromHtml(person.getCompany()));
				addContactIntent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, Html.fromHtml(person.getPosition()));
				
				startActivity(addContactIntent);
			}
    	
    	});
    	// For speakers, every contact and messaging control is hidden, overriding the visibility
    	// choices made above.
    	if (person.getType() == Person.PersonTypeSpeaker || person.getType() == Person.PersonTypeSpeakerFeatured) {
    		addContactBtn.setVisibility(View.GONE);
    		msgContactBtns.setVisibility(View.GONE);
    		phoneBtn.setVisibility(View.GONE);
    		emailBtn.setVisibility(View.GONE);
    		privateMsgBtn.setVisibility(View.GONE);
    	}
    	
		if(!isArtist) {
    		// Regular avatars are requested at 50dp square. At density 2.0 that is 100 pixels,
    		// giving STATIC_USER + id + "/100x100.jpg".
    		int mImageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
            
            String url = Customization.STATIC_USER + person.getId() + "/" + mImageWidth+ "x" + mImageWidth + ".jpg";
            if(avatarImgBtn == null) System.err.println("asd avatarimgbtn null");
            if(url == null) System.err.println("asd url null");
            if(placeholder == null) System.err.println("asd placeholder null");
            
            ImageManager.getInstance().getImage(avatarImgBtn, url, userImageTimestamp, placeholder, true);
		} else {
	        avatarImgBtn.setImageBitmap(ImageUtil.getRoundedSquareBitmap(placeholder));
	        // Artist avatars are requested at the view's laid-out size, so a 240 by 180 view asks
	        // for ".../240x180.jpg". The rounded placeholder shows until then.
	        avatarImgBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
		    		String url = Customization.STATIC_USER+person.getId();
		        	url += "/" +
		        			avatarImgBtn.getWidth()+ "x" 
		        			+avatarImgBtn.getHeight()+".jpg";
		        	ImageManager.getInstance().getImage(avatarImgBtn, url, userImageTimestamp, ImageUtil.getRoundedSquareBitmap(placeholder), true);
		        	avatarImgBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
	        });
		}
        
        // The conversation screen receives the id, the full name and the image timestamp as "id",
        // "name" and "image_timestamp" extras.
        privateMsgBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),PrivateConversationActivity.class);
				intent.putExtra("id", person.getId());
				intent.putExtra("name", person.getFirstName()+" "+person.getLastName());
				intent.putExtra("image_timestamp", person.getImageTimestamp());
				startActivity(intent);
			}
		});
	}
}
