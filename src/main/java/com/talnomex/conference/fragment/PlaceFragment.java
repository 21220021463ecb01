/*
 * Shows one conference place from a Place supplied through setPlace: name, address, description,
 * contact buttons, a maps button and an optional photo. onCreateView inflates the layout, initGui
 * looks up every view, and initSessionGui fills them and wires the click handlers. The contact
 * buttons hand off to the browser, a mail app or the dialer. The maps button either asks
 * MainActivity to show the map in place or starts PlaceMapActivity. The photo is requested only
 * after the first layout pass, because its URL needs the ImageView's measured width.
 */
package com.talnomex.conference.fragment;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.Util;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PlaceMapActivity;
import com.talnomex.conference.model.Place;
import com.talnomex.webrtc2014.R;

public class PlaceFragment extends SherlockFragment{

	TextView title;
	Button phone;
	TextView address;
	TextView desc;
	Button email;
	Button www;
	Button openInMaps;
	TextView emailText;
	TextView phoneText;
	TextView wwwText;
	View main;
	ImageView image;

	int placeId;
	/**
	 * Must be set through setPlace before onCreateView, because initSessionGui reads it while the
	 * view is being built.
	 */
	Place place;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container.
		main = inflater.inflate(R.layout.place_info, container, false);
		initGui();
		return main;
	}
	
	public void setPlace(Place place){
		this.place=place;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
	}

	/**
	 * Runs only after main is inflated, and the lookups must finish before initSessionGui touches
	 * any field.
	 */
	private void initGui() {
		title = (TextView) main.findViewById(R.id.directions_info_title);
		address  = (TextView) main.findViewById(R.id.directions_info_address);
		desc  = (TextView) main.findViewById(R.id.directions_info_description);
		email = (Button) main.findViewById(R.id.directions_info_email);
		www = (Button) main.findViewById(R.id.directions_info_www);
		
		emailText =(TextView) main.findViewById(R.id.directions_info_email_header);
		phoneText =(TextView) main.findViewById(R.id.directions_info_phone_header);
		wwwText = (TextView) main.findViewById(R.id.directions_info_www_header);
		
		phone = (Button) main.findViewById(R.id.directions_info_phone);
		openInMaps = (Button) main.findViewById(R.id.directions_info_open_in_maps);
		image = (ImageView) main.findViewById(R.id.directions_info_image);
		
		
		initSessionGui();
	}

	private void initSessionGui() {
		title.setText(place.getName());
		
		// TextUtils.isEmpty treats null and "" alike, so the address row is hidden in both cases.
		if (!TextUtils.isEmpty(place.getAddress())){
			address.setText(place.getAddress());
			address.setVisibility(View.VISIBLE);
		} else {
			address.setVisibility(View.GONE);
		}
		
		if (!TextUtils.isEmpty(place.getDescription())){
			desc.setText(place.getDescription());
			desc.setVisibility(View.VISIBLE);
		} else {
			desc.setVisibility(View.GONE);
		}
		
		// These locals shadow the phone and www button fields, which is why the buttons are
		// reached through this below.
		boolean eMail = false;
		boolean phone = false;
		boolean www = false;
		/* Check if contact info exists. */
		if (place.getEmail().length() > 0){
			eMail = true;
		}
		
		// Unlike address and description, the contact strings are tested with length(), so they
		// must be non-null or a NullPointerException is thrown here.
		if (place.getPhone().length() > 0){
			phone = true;
		}
		
		if (place.getUrl().length() > 0){
			www = true;
		}
		
		/* Set email button. */
		if (eMail){
			this.email.setVisibility(View.VISIBLE);
			this.email.setText(place.getEmail());
		} else{
			// When a value is missing, its header label is hidden along with the button, so no
			// empty heading is left behind.
			this.email.setVisibility(View.GONE);
			emailText.setVisibility(View.GONE);
		}
		
		/* Set phone button. */
		if (phone){
			this.phone.setText(place.getPhone());
			this.phone.setVisibility(View.VISIBLE);
		} else{
			this.phone.setVisibility(View.GONE);
			phoneText.setVisibility(View.GONE);
		}
		
		/* Set www button. */
		if (www){
			this.www.setText(place.getUrl());
			this.www.setVisibility(View.VISIBLE);
		} else{
			this.www.setVisibility(View.GONE);
			wwwText.setVisibility(View.GONE);
		}
		
		// Listeners are attached even to hidden buttons; a GONE view never receives clicks, so
		// nothing extra is needed.
		this.www.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String url = place.getUrl();
					if (!url.startsWith("http://") && !url.startsWith("https://")) {
						url = "http://" + url;
					}
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					startActivity(browserIntent);
				} catch (Exception e) {
					Log.e("com.talnomex.conference", "Error", e);
				}
			}
		});
		
		email.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
					// EXTRA_EMAIL takes an array of recipient addresses, here a single one.
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { place.getEmail() }); 
					emailIntent.setType("plain/text");  
					startActivity(emailIntent);
				} catch (Exception e) {
					Log.e("com.talnomex.conference", "Error", e);
				}
			}
		});
		
		this.phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String num = "";
					// Keeps only the digits. For example, "+44 (0) 12-34" becomes "4401234", so
					// the plus sign and all punctuation are dropped.
					for (int i = 0; i < place.getPhone().length(); i++){
						if (Character.isDigit(place.getPhone().charAt(i))){
							num += place.getPhone().charAt(i);
						}
					}
					System.err.println(num);
					// ACTION_DIAL only opens the dialer prefilled with the number, so no call
					// permission is involved.
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + num.trim()));
					startActivity(intent);
				} catch (Exception e) {
					Log.e("com.talnomex.conference", "Error", e);
				}
			}
		});
		
		openInMaps.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// On extra-large screens the hosting activity is cast to MainActivity and shows
				// the map itself. Otherwise the place travels as an intent extra, which requires
				// Place to be Parcelable or Serializable.
				if(Util.isIfXlarge()){
					((MainActivity)getActivity()).setPlaceMapFragment(place);
				} else{
					Intent intent = new Intent(getActivity(), PlaceMapActivity.class);
					intent.putExtra("place", place);
					getActivity().startActivity(intent);			
				}
			}
		});
		
		/* Set place image. */
		if (place.getTimestamp() > 0){
			// A timestamp above zero marks a place with a photo. The request waits for a layout
			// pass because image.getWidth() is still 0 before the view is measured.
			image.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Converts 180dp to pixels; at a density of 2.0 that gives 360.
					int heightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, getActivity().getResources().getDisplayMetrics());
					// The image path is built from the place id and the exact pixel size, for
					// example id 7 at width 720 gives "7/720x360.jpg" after the static prefix.
					String encodedImage = Customization.STATIC_PLACE + place.getId() + "/" + image.getWidth() + "x" + heightPixels + ".jpg";
					
					// Stays hidden until loading finishes, and the callback reveals it only when a
					// real image, not the fallback drawable, was delivered.
					image.setVisibility(View.GONE);
					
					ImageManager.getInstance().getImage(image, encodedImage, 0,
							BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.favorite_session_empty), false,
							new ImageManager.OnImageLoadedListener() {
								@Override
								public void onImageLoaded(boolean defaultImage) {
									Log.d("IMAG", "loaded");
									if (!defaultImage){
										image.setVisibility(View.VISIBLE);
									}
								}
							});

					// unregister listener
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						// Removed on the first pass so the image is requested only once. API
						// levels below Jelly Bean only offer the older
						// removeGlobalOnLayoutListener name.
						image.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						image.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
			});
		} else{
			// A place without a timestamp has no photo, so the image area is collapsed.
			image.setVisibility(View.GONE);
		}
	}
}
