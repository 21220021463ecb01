/*
 * Shows the event-information menu: six section buttons plus a sponsor image. onCreateView
 * inflates the layout and wires the click handlers. It then disables the buttons, shows a progress
 * dialog and calls loadData, which sends a GET request. WebServiceCallback handles the reply. On a
 * parsed EventInfo it enables the buttons, sets the directions handler from the number of places
 * and records the main sponsor id. On failure, readOfflineState tries a cached JSON file, and if
 * none exists a retry dialog appears. Each handler checks whether the hosting MainActivity has a
 * details pane (contentDetails non-null): if so it swaps a fragment into R.id.content_main_details
 * and highlights its button; otherwise it starts a separate activity.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.Calculation;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.EventInfoAboutActivity;
import com.talnomex.conference.activity.EventInfoContactsActivity;
import com.talnomex.conference.activity.EventInfoMapActivity;
import com.talnomex.conference.activity.EventInfoPlaceActivity;
import com.talnomex.conference.activity.EventInfoSponsorDetailsActivity;
import com.talnomex.conference.activity.EventInfoSponsorsActivity;
import com.talnomex.conference.activity.ImagePinchActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.model.EventInfo;
import com.talnomex.conference.model.Place;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class EventInfoFragment extends SherlockFragment {
	
    /**
     * Shows the info_logo drawable with rounded corners; it is set once in onCreateView.
     */
    private ImageButton avatar;
    private Bitmap placeholder;

    private Button about;
    private Button directions;
    private Button contacts;
    private Button exhibitors;
    private Button sponsors;
    private Button floorplan;
    
    private ImageButton mainSponsor;
    private FrameLayout mainSponsorLayout;
    
    /**
     * Created and shown in onCreateView, dismissed when a reply parses or an error arrives, and
     * shown again when the retry button starts a new request.
     */
    private ProgressDialog progressDialog; 
    
    private Resources res;
    
    /**
     * True while a request is in flight; the retry button checks it so repeated taps cannot start
     * overlapping requests.
     */
    private boolean loading = false;
    
    private boolean imageLoaded = false;
    
    /**
     * Stays -1 until a reply names a main sponsor; onCreateView attaches the sponsor-details click
     * handler only when this is positive, so it takes effect when the view is built again after a
     * load.
     */
    private int mainSponsorId = -1;
    
    private int imgWidth=-1;
    private int imgHeight=-1;
        
    /**
     * Reset on every onCreateView; set once the About fragment has been placed so the reply
     * callback does not place it a second time.
     */
    private boolean aboutLoaded = false;
        
    /**
     * Section now shown in the details pane: 1 about, 2 directions, 3 contacts, 4 sponsors, 5
     * exhibitors, -1 none; a click on the already-selected section does nothing.
     */
    int selected = -1;    
        
	public EventInfoFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		
		res = getResources();
		placeholder = BitmapFactory.decodeResource(res, R.drawable.schedule_star_empty);
		
	}

	@Override
	public void onResume() {
		
		super.onResume();
	
		// directions is assigned in onCreateView, which runs before onResume, so the field is set
		// here. When Play Services is not SUCCESS, the library's error dialog is shown with
		// request code 0 and the directions button is hidden.
		int mapAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		
		if (mapAvailable != ConnectionResult.SUCCESS) {
		    GooglePlayServicesUtil.getErrorDialog(mapAvailable, getActivity(), 0).show();
		    directions.setVisibility(View.GONE);
		}
		else
		    directions.setVisibility(View.VISIBLE);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.info, container, false);
		// A fresh view has no About fragment placed for it yet, so the flag is cleared before the
		// checks below.
		aboutLoaded = false;
		avatar = (ImageButton) v.findViewById(R.id.event_info_sponsor_avatar);
		
		mainSponsor = (ImageButton) v.findViewById(R.id.event_info_sponsor_avatar_clickable);
		mainSponsorLayout = (FrameLayout) v.findViewById(R.id.event_info_sponsor_avatar_layout);
		// mainSponsorId is only positive if an earlier reply set it; on a first build no handler
		// is attached.
		if (mainSponsorId > 0) {
			mainSponsor.setClickable(true);
			mainSponsor.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), EventInfoSponsorDetailsActivity.class);
					intent.putExtra("sponsor_id", mainSponsorId);
					getActivity().startActivity(intent);
				}
			});
		}
		
		Bitmap img = BitmapFactory.decodeResource(v.getContext().getResources(),
				R.drawable.info_logo);
		// Rounded with a 5.0F corner radius via ImageUtil.getRoundedBitmap.
		avatar.setImageBitmap(ImageUtil.getRoundedBitmap(img, 5.0F));
		// Setting a click listener above makes the button clickable again, so it is turned off
		// afterwards; the reply callback turns it back on.
		mainSponsor.setClickable(false);
		mainSponsor.setEnabled(false);
				
		about = (Button) v.findViewById(R.id.event_info_about_btn);
		// In two-pane mode, when App already holds event info from an earlier load, About is
		// opened at once unless it is already the selected section. setButtonPaddings runs here
		// before directions, contacts, sponsors and floorplan are assigned, which its null checks
		// allow for.
		if (getActivity() instanceof MainActivity) {
			MainActivity main = (MainActivity) getActivity();
			main.clearTabs();
			if (main.contentDetails != null && App.getEventInfo() != null && selected != 1) {
				EventInfoAboutFragment fragment = new EventInfoAboutFragment();
			    main.getSupportFragmentManager()
					.beginTransaction().replace(R.id.content_main_details, fragment)
					.commit(); 
			    aboutLoaded = true;
			    about.setBackgroundResource(R.drawable.cell_top_highlighted); 
				setButtonPaddings();
				selected = 1;
			}
		}
		// Two-pane: replaces the details fragment with About and restyles the column. Single-pane:
		// opens EventInfoAboutActivity.
		about.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					main.clearTabs();
					if (main.contentDetails != null) { 
						if (selected != 1) { 
							EventInfoAboutFragment fragment = new EventInfoAboutFragment(); 
							main.getSupportFragmentManager() 
								.beginTransaction().replace(R.id.content_main_details, fragment) 
								.commit(); 
							about.setBackgroundResource(R.drawable.cell_top_highlighted); 
							directions.setBackgroundResource(R.drawable.selector_btn_cell_middle);
							contacts.setBackgroundResource(R.drawable.selector_btn_cell_middle);  
							// The bottom-cell shape goes to the last visible button. Example:
							// floorplan hidden and exhibitors visible → exhibitors gets
							// selector_btn_cell_bottom. Floorplan visible → sponsors and
							// exhibitors both get middle cells. The same rules are repeated in
							// every section handler below.
							if (exhibitors.getVisibility() != View.VISIBLE) 
								sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom); 
							if (sponsors.getVisibility() != View.VISIBLE) 
								contacts.setBackgroundResource(R.drawable.selector_btn_cell_bottom); 
							if (floorplan.getVisibility() != View.VISIBLE) { 
								if (exhibitors.getVisibility() != View.VISIBLE) 
									sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom); 
								else 
									exhibitors.setBackgroundResource(R.drawable.selector_btn_cell_bottom); 
							} 
							else { 
								sponsors.setBackgroundResource(R.drawable.selector_btn_cell_middle); 
								exhibitors.setBackgroundResource(R.drawable.selector_btn_cell_middle); 
							} 
							// setBackgroundResource replaces the view's padding with the
							// drawable's, so the 10dp side padding must be applied again after
							// every background change.
							setButtonPaddings();  
							selected = 1; 
						}  
					}
					else {
						Intent intent = new Intent(getActivity(), EventInfoAboutActivity.class);
						getActivity().startActivity(intent);
					}
				}
			}
		});
		
		// Default handler, used until a reply arrives; the reply callback replaces it when the
		// event has one or more places.
		directions = (Button) v.findViewById(R.id.event_info_directions_btn);
		directions.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					if (main.contentDetails != null) {
						if (selected != 2) {
							// Gives MainActivity the map-list tabs along with lPlacesMapComm, so a
							// place chosen there opens its details. Unlike the other sections,
							// this handler does not call clearTabs first.
							main.initMapListTabs(lPlacesMapComm, true);
						    about.setBackgroundResource(R.drawable.selector_btn_cell_top);
						    directions.setBackgroundResource(R.drawable.cell_middle_highlighted);
						    contacts.setBackgroundResource(R.drawable.selector_btn_cell_middle);
						    if (exhibitors.getVisibility() != View.VISIBLE)
								sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
							if (sponsors.getVisibility() != View.VISIBLE)
								contacts.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
							if (floorplan.getVisibility() != View.VISIBLE) {
								if (exhibitors.getVisibility() != View.VISIBLE)
									sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
								else
									exhibitors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
							}
							else {
								sponsors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
								exhibitors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
							}
							setButtonPaddings();
							selected = 2;	
						}
					}
					else {
						Intent intent = new Intent(getActivity(), EventInfoMapActivity.class);
						getActivity().startActivity(intent);
					}
				}
			}
		});
		
		// Two-pane: shows EventInfoContactsFragment, highlighting contacts as a bottom cell when
		// sponsors is hidden. Single-pane: opens EventInfoContactsActivity.
		contacts = (Button) v.findViewById(R.id.event_info_contact_btn);
		contacts.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					main.clearTabs();
					if (main.contentDetails != null) {
						if (selected != 3) {
							EventInfoContactsFragment fragment = new EventInfoContactsFragment(); 
							main.getSupportFragmentManager()
							.beginTransaction().replace(R.id.content_main_details,  fragment)
							.commit(); 
						    about.setBackgroundResource(R.drawable.selector_btn_cell_top);
						    directions.setBackgroundResource(R.drawable.selector_btn_cell_middle);
						    contacts.setBackgroundResource(R.drawable.cell_middle_highlighted);
						    if (exhibitors.getVisibility() != View.VISIBLE)
								sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
							if (sponsors.getVisibility() != View.VISIBLE)
								contacts.setBackgroundResource(R.drawable.cell_bottom_highlighted);
							if (floorplan.getVisibility() != View.VISIBLE) {
								if (exhibitors.getVisibility() != View.VISIBLE)
									sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
								else
									exhibitors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
							}
							else {
								sponsors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
								exhibitors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
							}
							setButtonPaddings();
							selected = 3;
						}
					}
					else {
						Intent intent = new Intent(getActivity(), EventInfoContactsActivity.class);
						getActivity().startActivity(intent);
					}
				
				}
			}
		});
		
		// Opens ImagePinchActivity in both pane modes. It is left out of the disabling below and
		// is not tracked by selected.
		floorplan = (Button) v.findViewById(R.id.event_info_floorplan_btn);
		floorplan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ImagePinchActivity.class);
				getActivity().startActivity(intent);
			}
		});
		
		sponsors = (Button) v.findViewById(R.id.event_info_sponsors_btn);
		sponsors.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					main.clearTabs();
					if (main.contentDetails != null) {
						if (selected != 4) {
							EventInfoSponsorsFragment fragment = new EventInfoSponsorsFragment();
							// Sponsors and exhibitors share EventInfoSponsorsFragment: group 0 is
							// passed here and group 1 for exhibitors. The single-pane path passes
							// the same value as the "groupId" extra.
							fragment.setGroupId(0);
							main.getSupportFragmentManager()
							.beginTransaction().replace(R.id.content_main_details,  fragment)
							.commit(); 
							about.setBackgroundResource(R.drawable.selector_btn_cell_top);
							directions.setBackgroundResource(R.drawable.selector_btn_cell_middle);
							contacts.setBackgroundResource(R.drawable.selector_btn_cell_middle);
							if (exhibitors.getVisibility() != View.VISIBLE)
								sponsors.setBackgroundResource(R.drawable.cell_bottom_highlighted);
							if (sponsors.getVisibility() != View.VISIBLE)
								contacts.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
							if (floorplan.getVisibility() != View.VISIBLE) {
								if (exhibitors.getVisibility() != View.VISIBLE)
									sponsors.setBackgroundResource(R.drawable.cell_bottom_highlighted);
								else
									exhibitors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
							}
							else {
								sponsors.setBackgroundResource(R.drawable.cell_middle_highlighted);
								exhibitors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
							}
							setButtonPaddings();
							selected = 4;
						}
					}
					else {
						Intent intent = new Intent(getActivity(), EventInfoSponsorsActivity.class);
						intent.putExtra("groupId", 0);
						getActivity().startActivity(intent);
					}
				}
			}
		});
		
		// Same as the sponsors handler with group 1; when floorplan is hidden, exhibitors takes
		// the highlighted bottom cell.
		exhibitors = (Button) v.findViewById(R.id.event_info_exhibitors_btn);
		exhibitors.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					main.clearTabs();
					if (main.contentDetails != null) {
						if (selected != 5) {
							EventInfoSponsorsFragment fragment = new EventInfoSponsorsFragment();
							fragment.setGroupId(1);
							main.getSupportFragmentManager()
							.beginTransaction().replace(R.id.content_main_details,  fragment)
							.commit(); 
							about.setBackgroundResource(R.drawable.selector_btn_cell_top);
							directions.setBackgroundResource(R.drawable.selector_btn_cell_middle);
							contacts.setBackgroundResource(R.drawable.selector_btn_cell_middle);
							if (exhibitors.getVisibility() != View.VISIBLE)
								sponsors.setBackgroundResource(R.drawable.cell_bottom_highlighted);
							if (sponsors.getVisibility() != View.VISIBLE)
								contacts.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
							if (floorplan.getVisibility() != View.VISIBLE) {
								if (exhibitors.getVisibility() != View.VISIBLE)
									sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
								else
									exhibitors.setBackgroundResource(R.drawable.cell_bottom_highlighted);
							}
							else {
								sponsors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
								exhibitors.setBackgroundResource(R.drawable.cell_middle_highlighted);
							}
							setButtonPaddings();
							selected = 5;
						}
					}
					else  {
						Intent intent = new Intent(getActivity(), EventInfoSponsorsActivity.class);
						intent.putExtra("groupId", 1);
						getActivity().startActivity(intent);
					}
				}
			}
		});
		
		// Buttons stay inert until event data is parsed, either from the network reply or from the
		// offline file.
		about.setClickable(false);
		directions.setClickable(false);
		contacts.setClickable(false);
		sponsors.setClickable(false);
		exhibitors.setClickable(false);
		mainSponsor.setClickable(false);
		
		progressDialog = new ProgressDialog(getActivity());
		// The dialog is shown before its message is set; the message is taken from the hosting
		// activity's string resources.
		progressDialog.show();
		progressDialog.setMessage(getSherlockActivity().getString(R.string.getting_data_));
		loadData();
		
		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}
		
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        // schedule_now is consumed with no action; every other item goes to the superclass.
        switch (item.getItemId()) { 
        	case R.id.schedule_now:
                result = true;
            break;
        	default:
        	    result = super.onOptionsItemSelected(item);
            break;
            
        }

        return result;
    }
	
	private void loadData() {
    	
    	// The stored version is read but the request always asks for list version 1.
    	int eventInfoVer = 1;
    	
    	if (PreferencesUtil.getInt("EVENT_INFO_VERSION") != PreferencesUtil.DEFAULT_INT) {
    		PreferencesUtil.getInt("EVENT_INFO_VERSION");
    	}
    	
		// With the fixed version this gives EVENT_SERVICE + "?list_version=1".
		String url = NetworkUtils.EVENT_SERVICE + "?list_version=" + eventInfoVer;

		// Set before the request is sent so that a retry tap arriving before the callback sees the
		// request as in flight.
		loading = true;		
		WebServiceClient.doGet(url, new WebServiceCallback(url));
		
    }
		
	/**
	 * Keeps the request URL so a retry can send the identical request with a new callback.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		String url;
		
		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onError(Exception exception) {
			
			// Cleared before the isAdded check, so the flag never stays set after a failure even
			// when the fragment is detached.
			loading = false;
			// The user has left the screen: its activity and dialogs are gone.
			if (!isAdded()) {
				return;
			}
			progressDialog.dismiss();
			
			// When the offline file exists, no error dialog is shown and its data is used instead.
			if (!readOfflineState() && exception instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(getActivity(), getString(R.string.error), true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				// Reload sends the same URL again and dismisses the dialog only when no request is
				// already in flight; otherwise the tap is ignored and the dialog stays open.
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!loading) {
							loading = true;
							progressDialog.show();
							WebServiceClient.doGet(url, new WebServiceCallback(url));
							dialog.dismiss();
						}
					}
				});
			}

		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			// A null result marks an unparsable or empty reply and goes to the else branch below.
			final EventInfo eventInfo = parser.getEventInfo(response);
			
			if (eventInfo != null) {

				about.setClickable(true);
				directions.setClickable(true);
				contacts.setClickable(true);
				sponsors.setClickable(true);
				exhibitors.setClickable(true);
				mainSponsor.setClickable(true);
				mainSponsor.setEnabled(true);
				
				if(getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					// Same auto-open rule as in onCreateView, plus !aboutLoaded so the About
					// fragment is not replaced if onCreateView already placed it.
					if (main.contentDetails != null && App.getEventInfo() != null && !aboutLoaded && selected != 1) {
						EventInfoAboutFragment fragment = new EventInfoAboutFragment(); 
						main.getSupportFragmentManager() 
							.beginTransaction().replace(R.id.content_main_details, fragment) 
							.commit(); 
						aboutLoaded = true;
						about.setBackgroundResource(R.drawable.cell_top_highlighted); 
						setButtonPaddings();
						selected = 1;
					} 
				}			
				
				// Exactly one place: directions opens that place directly. More than one: the
				// map-list behaviour. Zero places: the default handler from onCreateView stays.
				if (eventInfo.getPlaces().size() == 1) {
					directions.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (getActivity() instanceof MainActivity) {
								MainActivity mainA = (MainActivity) getActivity();
								if (mainA.contentDetails != null) {
									if (selected != 2) {
										// Uses the id of the only place; the single-pane path
										// passes it as the "place_id" extra.
										EventInfoPlaceFragment fragment = new EventInfoPlaceFragment(eventInfo.getPlaces().get(0).getId());
									    mainA.getSupportFragmentManager()
										.beginTransaction().replace(R.id.content_main_details, fragment) 
										.commit();
									    about.setBackgroundResource(R.drawable.selector_btn_cell_top);
									    directions.setBackgroundResource(R.drawable.cell_middle_highlighted);
									    contacts.setBackgroundResource(R.drawable.selector_btn_cell_middle);
									    if (exhibitors.getVisibility() != View.VISIBLE)
											sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
										if (sponsors.getVisibility() != View.VISIBLE)
											contacts.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
										if (floorplan.getVisibility() != View.VISIBLE) {
											if (exhibitors.getVisibility() != View.VISIBLE)
												sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
											else
												exhibitors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
										}
										else {
											sponsors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
											exhibitors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
										}
										setButtonPaddings();
										selected = 2;	
									}
								}
								else {
									Intent intent = new Intent(getActivity(), EventInfoPlaceActivity.class);
									intent.putExtra("place_id", eventInfo.getPlaces().get(0).getId());
									startActivity(intent);
								}
							}
						}
					});
				}
				else if (eventInfo.getPlaces().size() > 1) {
					// This handler does the same as the default one set in onCreateView.
					directions.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (getActivity() instanceof MainActivity) {
								MainActivity mainA = (MainActivity) getActivity();
								if (mainA.contentDetails != null) {
									if (selected != 2) {
										mainA.initMapListTabs(lPlacesMapComm, true);
									    about.setBackgroundResource(R.drawable.selector_btn_cell_top);
									    directions.setBackgroundResource(R.drawable.cell_middle_highlighted);
									    contacts.setBackgroundResource(R.drawable.selector_btn_cell_middle);
									    if (exhibitors.getVisibility() != View.VISIBLE)
											sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
										if (sponsors.getVisibility() != View.VISIBLE)
											contacts.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
										if (floorplan.getVisibility() != View.VISIBLE) {
											if (exhibitors.getVisibility() != View.VISIBLE)
												sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
											else
												exhibitors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
										}
										else {
											sponsors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
											exhibitors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
										}
										setButtonPaddings();
										selected = 2;	
									}
								}
								else {
									Intent intent = new Intent(getActivity(), EventInfoMapActivity.class);
									getActivity().startActivity(intent);
								}
							}
						}
					});
				}
				
				// Scans every lead-sponsor group, and each sponsor with getIsMain() > 0 overwrites
				// the id, so the last one wins. Example: main sponsors with ids 7 and then 9 leave
				// mainSponsorId = 9.
				for(List<Sponsor> sponsorList : eventInfo.getLeadSponsors()) {
					for (Sponsor s : sponsorList) {
						if (s.getIsMain() > 0) {
							mainSponsorId = s.getId();
						}
					}
				}
													
				// Dismissed only on a parsed reply; the else branch relies on onError to dismiss
				// it.
				progressDialog.dismiss();
				
			} else {
				// A reply that gives no event info is handled as a failed request.
				onError(new WebServiceClient.WebServiceException("response error", false));
			}
			
		}
		
	}
	
	/**
	 * Looks for eventinfo.json in SDCardUtil's content directory. Returns true whenever the file
	 * exists and opens, even if its contents do not parse; returns false if it is absent or cannot
	 * be opened. A parsed EventInfo only enables the buttons: the directions handler and the main
	 * sponsor are not updated from it.
	 */
	private boolean readOfflineState() {
		
		boolean result = false;
		boolean stateFileExists = true; 
		final String eventInfoFilename = "/eventinfo.json";			
		
		Context context = App.getContext();
		// Appending "" turns the directory value into a String; a null directory becomes the text
		// "null".
		String contentRootDir = SDCardUtil.getContentDir(context) + "";				
		String filename = contentRootDir + eventInfoFilename;			
		File stateFile = new File(filename);			

		if (stateFile.exists()) {
            result = true; 
		} else {
			stateFileExists = false; 
		}
		if (stateFileExists) {
					        
			try {				
				FileInputStream fis = new FileInputStream(stateFile);			
				ByteArrayOutputStream bos = new ByteArrayOutputStream();					        
		          	byte[] buf = new byte[1024];
		          	try {
		              // Reads in 1024-byte chunks until read returns -1. Example: a 2500-byte file
		              // arrives as 1024, 1024 and 452 bytes.
		              for (int readNum; (readNum = fis.read(buf)) != -1;) {
		                  bos.write(buf, 0, readNum); 
		                  System.out.println("read " + readNum + " bytes,");
		              }
		          	} catch (IOException ex) {
		          	}		          	
		          	// An IOException stops reading silently, and whatever bytes were already read
		          	// are parsed.
		          	byte[] bytes = bos.toByteArray();
		          	
		  			JSonParser parser = new JSonParser();
		  			final EventInfo eventInfo = parser.getEventInfo(bytes);
								
					if (eventInfo != null) {
						about.setClickable(true);
						directions.setClickable(true);
						contacts.setClickable(true);
						sponsors.setClickable(true);
						exhibitors.setClickable(true);
						mainSponsor.setClickable(true);
						mainSponsor.setEnabled(true);
					}
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				result = false;
			}
		}		
				
		return result;
		
	}
	
	/**
	 * Sets 10dp left and right padding, converted to pixels for the current activity, with zero
	 * top and bottom. It covers about, directions, contacts, sponsors and floorplan, but not
	 * exhibitors. Each null check lets the method run while some buttons are still unassigned.
	 */
	public void setButtonPaddings() {
		
		if (about != null) {
			about.setPadding((int)(Calculation.convertDpToPixel(10, getActivity())), 0, (int)(Calculation.convertDpToPixel(10, getActivity())), 0);
		}
		
		if (directions != null) {
			directions.setPadding((int)(Calculation.convertDpToPixel(10, getActivity())), 0, (int)(Calculation.convertDpToPixel(10, getActivity())), 0);
		}
		
		if (contacts != null) {
			contacts.setPadding((int)(Calculation.convertDpToPixel(10, getActivity())), 0, (int)(Calculation.convertDpToPixel(10, getActivity())), 0);
		}
		
		if (sponsors != null) {
			sponsors.setPadding((int)(Calculation.convertDpToPixel(10, getActivity())), 0, (int)(Calculation.convertDpToPixel(10, getActivity())), 0);
		}
		
		if (floorplan != null) {
			floorplan.setPadding((int)(Calculation.convertDpToPixel(10, getActivity())), 0, (int)(Calculation.convertDpToPixel(10, getActivity())), 0);
		}
				
		
	}
	
	/**
	 * Passed to MainActivity.initMapListTabs; when a place is chosen on the map list, MainActivity
	 * shows that place's details fragment.
	 */
	private EventPlacesMapFragment.PlacesMapCommunicationInterface lPlacesMapComm = new EventPlacesMapFragment.PlacesMapCommunicationInterface() {
		
		@Override
		public void onPlaceChosen(Place place) {
			if(getActivity() instanceof MainActivity) {
				MainActivity mainA = (MainActivity) getActivity();
			    
				mainA.setPlaceDetailsFragment(place);
				
			} 
		}
	};
}
