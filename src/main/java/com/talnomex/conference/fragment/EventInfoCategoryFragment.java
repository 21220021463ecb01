/*
 * Shows a menu of event information entries for one category, wiring each button to either a
 * fragment in the main activity's detail container or a separate activity. onCreateView inflates
 * the layout, attaches provisional listeners, blocks most buttons, opens a progress dialog and
 * starts a GET for the category set through setCategoryId. The nested callback parses the reply;
 * when parsing yields event info it unblocks the buttons and rebinds the directions and speakers
 * listeners to the parsed places and speakers. On a failed or unparseable reply a cached JSON file
 * for the same category is tried, and if none exists a warning dialog offers a retry. The button
 * fields, progress dialog and loading flag are shared between the fragment and these callbacks, so
 * setCategoryId must run before the view is created.
 */
package com.talnomex.conference.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.Calculation;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.NetworkUtils;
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
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The buttons form one vertical group of cells: each click that opens content in the detail
 * container highlights its own cell and resets the others. It also picks the bottom or middle
 * drawable for the contacts and sponsors cells depending on whether the buttons below them are
 * visible.
 */
public class EventInfoCategoryFragment extends SherlockFragment {
	
	private ImageButton mainSponsor;
	private ImageButton avatar;
	private FrameLayout mainSponsorLayout;
	private Button about, directions, contacts, floorplan, sponsors;
	private Resources res;
	private ProgressDialog progressDialog;
	/**
	 * Set true when a request starts and false in onError; the retry button checks it so repeated
	 * taps do not start overlapping requests.
	 */
	private boolean loading = false;
	/**
	 * Decoded once in onCreate from a star drawable resource.
	 */
	private Bitmap placeholder;
	private boolean imageLoaded = false;
	/**
	 * Only a value greater than zero makes onCreateView attach a listener that opens sponsor
	 * details with this id, so the initial -1 leaves the sponsor image without one.
	 */
	private int mainSponsorId = -1;
	/**
	 * Start at -1.
	 */
	private int imgWidth = -1, imgHeight = -1;
	/**
	 * Reset to false on every view creation.
	 */
	private boolean aboutLoaded = false;
	/**
	 * Appended to the service URL and to the cache file name, and passed as a string to the
	 * parser; loadData reads it from onCreateView, so it must be set before the fragment is shown.
	 */
	int categoryId;
	/**
	 * Captured in onResume; the place-chosen callback tests this reference before acting.
	 */
	Activity mainAct;

	/**
	 * Must be called before onCreateView, which immediately requests data for this id.
	 */
	public void setCategoryId(int catId) {
		categoryId = catId;
	}
	
	/**
	 * Forwards a place picked on the places map to MainActivity.setPlaceDetailsFragment. The type
	 * check uses mainAct from onResume while the cast uses getActivity(), so both must refer to
	 * the same activity when a place is chosen.
	 */
	private EventPlacesMapFragment.PlacesMapCommunicationInterface lPlacesMapComm = new EventPlacesMapFragment.PlacesMapCommunicationInterface() {
		@Override
		public void onPlaceChosen(Place place) {
			// Logs whether the fragment is currently detached from an activity at the moment of
			// the choice.
			Log.d("PLACE",
					"onPlaceChosen "
							+ (getActivity() == null));
			if (mainAct instanceof MainActivity) {
				Log.d("PLACE", "onPlaceChosen mainactivity ok");
				MainActivity mainActivity = (MainActivity) getActivity();
				mainActivity.setPlaceDetailsFragment(place);
			}
		};

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With the options menu turned off, the framework does not call onCreateOptionsMenu for
		// this fragment.
		setHasOptionsMenu(false);
		// Resources are cached here because getResources needs an attached activity.
		res = getResources();
		placeholder = BitmapFactory.decodeResource(res,
				R.drawable.schedule_star_empty);
	}

	/**
	 * Re-checks Google Play services on every resume, because the directions button opens map
	 * screens that depend on them.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		int isAvailable = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getActivity());
		// On any result other than SUCCESS the library's error dialog is shown with request code 0
		// and directions is hidden; this relies on onCreateView having assigned directions, which
		// the fragment lifecycle runs before onResume.
		if (isAvailable != ConnectionResult.SUCCESS) {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(isAvailable,
					getActivity(), 0);
			dialog.show();
			directions.setVisibility(View.GONE);
		} else {
			directions.setVisibility(View.VISIBLE);
		}

		// Refreshed on every resume so the place callback sees the current activity.
		mainAct = getActivity();
		
        final ActionBar bar = getSherlockActivity().getSupportActionBar(); 
        
        // Turns off any custom action bar view another screen may have left enabled.
        bar.setDisplayShowCustomEnabled(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching, since the framework adds the returned view to the container.
		View v = inflater.inflate(R.layout.info, container, false);

		aboutLoaded = false;

		avatar = (ImageButton) v
				.findViewById(R.id.event_info_sponsor_avatar);
		
		mainSponsor = (ImageButton) v
				.findViewById(R.id.event_info_sponsor_avatar_clickable);
		mainSponsorLayout = (FrameLayout) v.findViewById(R.id.event_info_sponsor_avatar_layout);
		// The sponsor detail listener is attached only for a positive id, passed to the activity
		// as the "sponsor_id" extra.
		if (mainSponsorId > 0) {
			mainSponsor.setClickable(true);
			mainSponsor.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							EventInfoSponsorDetailsActivity.class);
					intent.putExtra("sponsor_id", mainSponsorId);
					getActivity().startActivity(intent);
				}
			});
		}
		
		// The logo is decoded from resources and passed to ImageUtil.getRoundedBitmap with 5
		// before being shown in the avatar.
		avatar.setImageBitmap(ImageUtil
				.getRoundedBitmap(
						BitmapFactory.decodeResource(v.getContext()
								.getResources(), R.drawable.info_logo), 5));
		
		// The sponsor image starts non-clickable and disabled while data loads.
		mainSponsor.setClickable(false);
		mainSponsor.setEnabled(false);

		about = (Button) v.findViewById(R.id.event_info_about_btn);
		// In MainActivity, clearTabs runs first; with a non-null contentDetails the about fragment
		// replaces the detail container under the back stack name "CategoryAbout", otherwise the
		// about screen opens as its own activity. Outside MainActivity the click does nothing.
		about.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					main.clearTabs();
					if (main.contentDetails != null) {
						EventInfoAboutFragment fragment = new EventInfoAboutFragment();
						main.getSupportFragmentManager()
						.beginTransaction()
						.replace(
								R.id.content_main_details,
								fragment).addToBackStack("CategoryAbout")
						.commit();
						// Example: with sponsors hidden, contacts is the last visible cell, so its
						// middle drawable is swapped for the bottom one; sponsors gets the bottom
						// drawable when floorplan is hidden and the middle one when floorplan is
						// shown.
						about.setBackgroundResource(R.drawable.cell_top_highlighted);
						directions.setBackgroundResource(R.drawable.selector_btn_cell_middle);
						contacts.setBackgroundResource(R.drawable.selector_btn_cell_middle);
						if (sponsors.getVisibility() != View.VISIBLE) {
							contacts.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
						}
						if (floorplan.getVisibility() != View.VISIBLE) {
							sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
						} else {
							sponsors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
						}
						// Setting a background resource replaces the view's padding with the
						// drawable's own, so 10dp of horizontal padding, converted to pixels, is
						// re-applied to all five buttons after every background change.
						about.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
						directions.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
						contacts.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
						floorplan.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
						sponsors.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
					} else {
						Intent intent = new Intent(getActivity(),
								EventInfoAboutActivity.class);
						getActivity().startActivity(intent);
					}
				}
			}
		});
		
		// This listener is provisional: once a reply with event info arrives it is replaced
		// according to the number of places, and kept only when there are none.
		directions = (Button) v.findViewById(R.id.event_info_directions_btn);
		directions.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					if (main.contentDetails != null) {
						// Opens the map and list tabs with null, true and the current action bar
						// title, whose toString call needs a non-null title.
						main.initMapListTabs(null, true, getSherlockActivity().getSupportActionBar().getTitle().toString());
						about.setBackgroundResource(R.drawable.selector_btn_cell_top);
						directions.setBackgroundResource(R.drawable.cell_middle_highlighted);
						contacts.setBackgroundResource(R.drawable.selector_btn_cell_middle);
						if (sponsors.getVisibility() != View.VISIBLE) {
							contacts.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
						}
						if (floorplan.getVisibility() != View.VISIBLE) {
							sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
						} else {
							sponsors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
						}
						about.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
						directions.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
						contacts.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
						floorplan.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
						sponsors.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
					} else {
						Intent intent = new Intent(getActivity(),
								EventInfoMapActivity.class);
						getActivity().startActivity(intent);
					}
				}
			}
		});

		// Opens contacts in the detail container under "CategoryContacts" or as an activity, and
		// uses the highlighted bottom drawable for itself when sponsors is hidden.
		contacts = (Button) v.findViewById(R.id.event_info_contact_btn);
		contacts.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					main.clearTabs();
					if (main.contentDetails != null) {
						EventInfoContactsFragment fragment = new EventInfoContactsFragment();
						main.getSupportFragmentManager()
						.beginTransaction()
						.replace(
								R.id.content_main_details,
								fragment).addToBackStack("CategoryContacts")
						.commit();
						about.setBackgroundResource(R.drawable.selector_btn_cell_top);
						directions.setBackgroundResource(R.drawable.selector_btn_cell_middle);
						contacts.setBackgroundResource(R.drawable.cell_middle_highlighted);
						if (sponsors.getVisibility() != View.VISIBLE) {
							contacts.setBackgroundResource(R.drawable.cell_bottom_highlighted);
						}
						if (floorplan.getVisibility() != View.VISIBLE) {
							sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
						} else {
							sponsors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
						}
						about.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
						directions.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
						contacts.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
						floorplan.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
						sponsors.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
					} else {
						Intent intent = new Intent(getActivity(),
								EventInfoContactsActivity.class);
						getActivity().startActivity(intent);
					}
				}
			}
		});

		// Always starts the pinch-zoom image activity, whatever the activity type; it is not among
		// the buttons blocked during loading, so it works before data arrives.
		floorplan = (Button) v.findViewById(R.id.event_info_floorplan_btn);
		floorplan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						ImagePinchActivity.class);
				getActivity().startActivity(intent);
			}
		});

		// Provisional listener, replaced after a successful reply by one that passes the parsed
		// speakers.
		sponsors = (Button) v.findViewById(R.id.event_info_sponsors_btn);
		sponsors.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					main.clearTabs();
					if (main.contentDetails != null) {
						EventInfoSpeakersFragment fragment = new EventInfoSpeakersFragment();
						// An empty list is passed because no event info exists yet at this point.
						fragment.setSpeakers(new ArrayList<>());
						main.getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.content_main_details, fragment)
								.addToBackStack("CategorySpeakers").commit();
						about.setBackgroundResource(R.drawable.selector_btn_cell_top);
						directions.setBackgroundResource(R.drawable.selector_btn_cell_middle);
						contacts.setBackgroundResource(R.drawable.selector_btn_cell_middle);
						if (sponsors.getVisibility() != View.VISIBLE) {
							contacts.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
						}
						if (floorplan.getVisibility() != View.VISIBLE) {
							// Sponsors is highlighted as the bottom cell when floorplan is hidden
							// and as a middle cell when it is shown.
							sponsors.setBackgroundResource(R.drawable.cell_bottom_highlighted);
						} else {
							sponsors.setBackgroundResource(R.drawable.cell_middle_highlighted);
						}
						about.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
						directions.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
						contacts.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
						floorplan.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
						sponsors.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
					} else {
						Intent intent = new Intent(getActivity(),
								EventInfoSponsorsActivity.class);
						getActivity().startActivity(intent);
					}
				}
			}
		});

		// Blocks clicks on the data-dependent buttons until a reply or the cached file produces
		// event info; floorplan is left clickable.
		about.setClickable(false);
		directions.setClickable(false);
		contacts.setClickable(false);
		sponsors.setClickable(false);
		mainSponsor.setClickable(false);
		// The dialog is shown before its message is set; it is dismissed either in
		// onResponseReceived on success or in onError.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();
		progressDialog.setMessage(getSherlockActivity().getString(R.string.getting_data_));

		// Starts the request last, after every button field the callback touches has been
		// assigned.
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

	/**
	 * The schedule_now item is consumed with no action by returning true; any other item goes to
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.schedule_now:
				return true;
			default:
	
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Builds the URL by appending the category id to the service constant; for category 7 the
	 * constant is followed by "7". The callback keeps that URL so a retry can repeat the same
	 * request.
	 */
	private void loadData() {
		String url = NetworkUtils.EVENT_CATEGORY_SERVICE + categoryId;
		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}

	/**
	 * Fallback used by onError: reads "/eventinfo" + categoryId + ".json" from the content
	 * directory, for category 7 "eventinfo7.json". It returns true whenever the file exists and
	 * opens, even if parsing yields null, and false when the file is missing or cannot be opened.
	 */
	private boolean readOfflineState() {
		boolean result = true;
		String filename = SDCardUtil.getContentDir(App.getContext())
				+ "/eventinfo" + categoryId + ".json";
		File file = new File(filename);
		FileInputStream fis;
		if (file.exists()) {
			try {
				fis = new FileInputStream(file);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				try {
					// Copies the file in chunks of up to 1024 bytes until read returns -1; a
					// 2500-byte file is read as 1024, 1024 and 452 bytes. A read error ends the
					// loop silently and the bytes gathered so far are parsed.
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {
				}
				byte[] bytes = bos.toByteArray();
				JSonParser parser = new JSonParser();
				EventInfo eventInfo = parser
						.getEventInfo(bytes, categoryId + "");
				// Only clickability is restored here; the data-bound listeners from the web
				// callback are not installed, so the buttons keep their provisional listeners from
				// onCreateView.
				if (eventInfo != null) {
					about.setClickable(true);
					directions.setClickable(true);
					contacts.setClickable(true);
					sponsors.setClickable(true);
					mainSponsor.setClickable(true);
				}
				return result;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Holds the request URL so the retry button in onError can reissue the same GET with a new
	 * callback instance.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		String url;

		public WebServiceCallback(String url) {
			super();
			this.url = url;
		}

		/**
		 * Parses the reply for this category; on success it unblocks the buttons, rebinds the
		 * directions and speakers listeners to the parsed data and dismisses the progress dialog.
		 */
		@Override
		public void onResponseReceived(final byte[] response) {

			JSonParser parser = new JSonParser();
			// Declared final so the listeners created below can capture the parsed places and
			// speakers.
			final EventInfo eventInfo = parser.getEventInfo(response,
					categoryId + "");
			if (eventInfo != null) {
				about.setClickable(true);
				directions.setClickable(true);
				contacts.setClickable(true);
				sponsors.setClickable(true);
				mainSponsor.setClickable(true);
				
				// Exactly one place opens that place directly, more than one opens the map and
				// list tabs, and zero keeps the provisional directions listener.
				if (eventInfo.getPlaces().size() == 1) {
					directions.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (getActivity() instanceof MainActivity) {
								MainActivity mainA = (MainActivity) getActivity();
								if (mainA.contentDetails != null) {
									// The first and only place's id goes to the fragment
									// constructor in the detail container, or to the place
									// activity as the "place_id" extra.
									EventInfoPlaceFragment fragment = new EventInfoPlaceFragment(
											eventInfo.getPlaces().get(0).getId());
									mainA
											.getSupportFragmentManager()
											.beginTransaction()
											.replace(R.id.content_main_details,
													fragment)
											.addToBackStack("CategoryDirections").commit();

									about.setBackgroundResource(R.drawable.selector_btn_cell_top);
									directions.setBackgroundResource(R.drawable.cell_middle_highlighted);
									contacts.setBackgroundResource(R.drawable.selector_btn_cell_middle);
									if (sponsors.getVisibility() != View.VISIBLE) {
										contacts.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
									}
									if (floorplan.getVisibility() != View.VISIBLE) {
										sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
									} else {
										sponsors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
									}
									about.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
									directions.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
									contacts.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
									floorplan.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
									sponsors.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
								} else {
									Intent intent = new Intent(
											getActivity(),
											EventInfoPlaceActivity.class);
									intent.putExtra("place_id", eventInfo.getPlaces().get(0).getId());
									// Started through the fragment itself rather than through its
									// activity as the other branches do.
									startActivity(intent);
								}
							}
						}
					});
				} else if (eventInfo.getPlaces().size() > 1) {
					directions.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (getActivity() instanceof MainActivity) {
								MainActivity mainA = (MainActivity) getActivity();
								if (mainA.contentDetails != null) {
									mainA.initMapListTabs(null, true, getSherlockActivity().getSupportActionBar().getTitle().toString());
									about.setBackgroundResource(R.drawable.selector_btn_cell_top);
									directions.setBackgroundResource(R.drawable.cell_middle_highlighted);
									contacts.setBackgroundResource(R.drawable.selector_btn_cell_middle);
									if (sponsors.getVisibility() != View.VISIBLE) {
										contacts.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
									}
									if (floorplan.getVisibility() != View.VISIBLE) {
										sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
									} else {
										sponsors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
									}
									about.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
									directions.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
									contacts.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
									floorplan.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
									sponsors.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
								} else {
									Intent intent = new Intent(
											getActivity(),
											EventInfoMapActivity.class);
									getActivity().startActivity(intent);
								}
							}
						}
					});
				}

				// Replaces the provisional listener so the speakers fragment receives the parsed
				// speaker list instead of an empty one.
				sponsors.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (getActivity() instanceof MainActivity) {
							MainActivity main = (MainActivity) getActivity();
							main.clearTabs();
							if (main.contentDetails != null) {
								EventInfoSpeakersFragment fragment = new EventInfoSpeakersFragment();
								fragment.setSpeakers(eventInfo.getSpeakers());
								main.getSupportFragmentManager()
										.beginTransaction()
										.replace(R.id.content_main_details, fragment)
										.addToBackStack("CategorySpeakers").commit();
								about.setBackgroundResource(R.drawable.selector_btn_cell_top);
								directions.setBackgroundResource(R.drawable.selector_btn_cell_middle);
								contacts.setBackgroundResource(R.drawable.selector_btn_cell_middle);
								if (sponsors.getVisibility() != View.VISIBLE) {
									contacts.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
								}
								if (floorplan.getVisibility() != View.VISIBLE) {
									sponsors.setBackgroundResource(R.drawable.cell_bottom_highlighted);
								} else {
									sponsors.setBackgroundResource(R.drawable.cell_middle_highlighted);
								}
								about.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
								directions.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
								contacts.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
								floorplan.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
								sponsors.setPadding((int)Calculation.convertDpToPixel(10, getActivity()), 0, (int)Calculation.convertDpToPixel(10, getActivity()), 0);
							} else {
								Intent intent = new Intent(
										getActivity(),
										EventInfoSponsorsActivity.class);
								getActivity().startActivity(intent);
							}
						}
					}
				});

				// The progress dialog is dismissed only on this success path; failures dismiss it
				// in onError.
				progressDialog.dismiss();
			} else {
				// A reply that gives no event info is handled as a failed request.
				onError(new WebServiceClient.WebServiceException("response error", false));
			}
		}

		/**
		 * Clears the loading flag, falls back to the cached file and, when that is missing, shows
		 * a warning dialog whose OK button retries the request.
		 */
		@Override
		public void onError(Exception exception) {
			loading = false;
			// The user has left the screen: its activity and dialogs are gone.
			if (!isAdded()) {
				return;
			}
			// Dismissed before the fallback so the warning dialog is not shown under the progress
			// dialog.
			progressDialog.dismiss();

			// Try offline operations
			if (readOfflineState() == false) {
				if (exception instanceof Exception) {
					// The dialog is shown before its title, text and button labels are set; only
					// the OK button receives a listener here.
					final WarningDialog dialog = new WarningDialog(
							getActivity(), getString(R.string.error), true,
							true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.cancel));
					dialog.setOkButtonOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The loading check ignores taps while a retry is in flight; the
							// dialog closes only once a new request has started.
							if (!loading) {
								loading = true;
								progressDialog.show();
								// A fresh callback with the same URL is used, so a second failure
								// goes through onError again and can show a new dialog.
								WebServiceClient.doGet(url,
										new WebServiceCallback(url));
								dialog.dismiss();
							}
						}
					});

					
				}
			}

		}
	}


}
