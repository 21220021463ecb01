/*
 * Runs the app's main screen: a sliding side menu (a MenuListFragment) plus one content fragment
 * in R.id.content_main, and on large layouts a detail pane in R.id.content_main_details beside it.
 * switchContent is the one path for changing the main screen. It empties the back stack, closes
 * any open search in the outgoing fragment, shows or hides the detail pane, commits the new
 * fragment and calls initActionBar to set the title and navigation mode. The field mContent holds
 * the current screen, and the Back, Home, broadcast, tab and navigation callbacks all branch on
 * its runtime type. A broadcast receiver registered in initGCM shows a short in-app banner for
 * push messages. The places screens build a map/list switcher, either as action bar tabs on phones
 * or as a TabHost in the action bar on large layouts, and category places come from the network or
 * from a cached JSON file.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.gcm.GCMUtilities;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.talnomex.conference.App;
import com.talnomex.conference.fragment.EventCategoriesFragment;
import com.talnomex.conference.fragment.EventInfoFragment;
import com.talnomex.conference.fragment.EventInfoPlaceFragment;
import com.talnomex.conference.fragment.EventPlacesListFragment;
import com.talnomex.conference.fragment.EventPlacesMapFragment;
import com.talnomex.conference.fragment.FeedbackCategoriesFragment;
import com.talnomex.conference.fragment.FeedbackFragment;
import com.talnomex.conference.fragment.ForumFragment;
import com.talnomex.conference.fragment.ImageFragment;
import com.talnomex.conference.fragment.MenuListFragment;
import com.talnomex.conference.fragment.MessagesFragment;
import com.talnomex.conference.fragment.NewsFragment;
import com.talnomex.conference.fragment.NextFragment;
import com.talnomex.conference.fragment.NoDataFragment;
import com.talnomex.conference.fragment.PageFragment;
import com.talnomex.conference.fragment.PeopleDelegatesFragment;
import com.talnomex.conference.fragment.PeopleFragment;
import com.talnomex.conference.fragment.PlaceMapFragment;
import com.talnomex.conference.fragment.PlacesCategoryListFragment;
import com.talnomex.conference.fragment.PlacesCategoryMapFragment;
import com.talnomex.conference.fragment.PlacesGroupFragment;
import com.talnomex.conference.fragment.PollsFragment;
import com.talnomex.conference.fragment.PrivateConversationFragment;
import com.talnomex.conference.fragment.QuestionsFragment;
import com.talnomex.conference.fragment.ScheduleFragment;
import com.talnomex.conference.fragment.ScheduleViewPagerFragment;
import com.talnomex.conference.fragment.SlideDecsFragment;
import com.talnomex.conference.fragment.SocialWebViewFragment;
import com.talnomex.conference.fragment.SocialsFragment;
import com.talnomex.conference.fragment.SponsorsFragment;
import com.talnomex.conference.fragment.TwitterFragment;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Place;
import com.talnomex.conference.model.PlacesCategory;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.util.SettingsDialog;
import com.talnomex.webrtc2014.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Listens both for action bar list navigation, which switches between the schedule pager and the
 * schedule list, and for action bar tabs, which switch the people screens. The sliding menu comes
 * from SlidingFragmentActivity, and every screen change goes through switchContent.
 */
public class MainActivity extends SlidingFragmentActivity implements
		ActionBar.OnNavigationListener, ActionBar.TabListener {

	private AsyncTask<Void, Void, Void> mRegisterTask;
	/**
	 * Set to this in onCreate and used as the Context for intents and animations inside anonymous
	 * listeners; it is null before onCreate runs.
	 */
	public Context con;

	/**
	 * Always the MenuListFragment built in onCreate; code throughout the class casts it back to
	 * call changeSelection, selectListItem, checkBudges and updateUserImg.
	 */
	protected ListFragment mFrag;
	/**
	 * The fragment currently committed to R.id.content_main. switchContent reassigns it before
	 * committing, so later callbacks such as Back, Home and broadcasts see the new screen's type
	 * right away.
	 */
	private Fragment mContent;

	private IcsAdapterView.OnItemSelectedListener itemSelectedListener;
	private View noDataImg;
	private LinearLayout noDataLL;
	private TextView noDataText;

	/**
	 * False between onResume and onPause. The broadcast receiver checks it and drops pushes that
	 * arrive while the activity is not in front, so no banner is animated on a hidden screen.
	 */
	public boolean isPaused = false;

	/**
	 * The SlidingMenu captured in onCreate. It is passed into MenuListFragment and into every new
	 * ScheduleViewPagerFragment, so those fragments can control the menu themselves.
	 */
	public SlidingMenu sm;

	/**
	 * Hides the view it was built with as soon as any message is delivered. Callers post an empty
	 * message with a 5000 ms delay, so a banner disappears five seconds after it appears. The
	 * Handler binds to the looper of the thread that creates it, here the main thread.
	 */
	public class NotificationHandler extends Handler {

		View v;

		public NotificationHandler(View v) {
			this.v = v;
		}

		@Override
		public void handleMessage(Message msg) {

			// The message contents are ignored. Any delivered message hides the banner, even if a
			// tap already hid it, and earlier pending messages from older banners can hide a newer
			// one early.
			v.setVisibility(View.GONE);

		}

	}

	/**
	 * Receives the DISPLAY_MESSAGE broadcasts registered in initGCM. The int extra "type" picks
	 * the reaction: 1 is a private message (sender id, name, image timestamp, text), 3 is a news
	 * item and 2 is a questions update. Any other value, including 0 when the extra is missing,
	 * only refreshes the menu badges.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// While paused the whole broadcast is dropped, badge refresh included.
			if (!isPaused) {
				((MenuListFragment) mFrag).checkBudges();

				// Assumes the intent carries extras; getExtras() returning null would throw here.
				final int type = intent.getExtras().getInt("type");
				System.err.println("onreceive " + type);
				if (type == 1) {
					final String newMessage = intent.getExtras().getString(
							"message");
					final int personId = intent.getExtras().getInt("id");
					final String personName = intent.getExtras().getString(
							"name");
					final int imageTimestamp = intent.getExtras().getInt(
							"image_timestamp");
					final String msgBody = intent.getExtras()
							.getString("body");

					// If the messages screen is not showing, a tappable banner announces the
					// message. If it is showing, the list is updated in place instead.
					if (!(mContent instanceof MessagesFragment)) {

						// The three banner views belong to the activity layout and are shared by
						// every push type. A new broadcast overwrites the text and click listener
						// of a banner that is still visible.
						final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
						final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
						final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

						notificationBtn
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View arg0) {

										// On large layouts a tap selects menu entry 3 and opens
										// the messages screen focused on the sender. On phones it
										// starts PrivateConversationActivity with the sender's id,
										// name and image timestamp as extras.
										if (Util.isIfXlarge()) {
											((MenuListFragment) mFrag)
													.changeSelection(3);
											Fragment f = new MessagesFragment(
													personId);
											switchContent(f);
										}else{
											Intent notificationIntent = new Intent(
													con,
													PrivateConversationActivity.class);

											notificationIntent.putExtra("id",
													personId);
											notificationIntent.putExtra("name",
													personName);
											notificationIntent.putExtra(
													"image_timestamp",
													imageTimestamp);

											// The banner is hidden before the new activity starts,
											// so it is not still showing when the user returns.
											notificationBtn
													.setVisibility(View.GONE);
											startActivity(notificationIntent);

										}

									}
								});

						notifTitle.setText(newMessage);
						notifBody.setText(msgBody);

						notificationBtn.setVisibility(View.VISIBLE);

						// The animation replays on every push. The delayed handler message then
						// hides the banner: a push at t = 0 s leaves the banner up until about t =
						// 5 s, unless a tap hides it sooner.
						notificationBtn.startAnimation(AnimationUtils
								.loadAnimation(con, R.anim.notification));

						new NotificationHandler(notificationBtn)
								.sendMessageDelayed(new Message(), 5000);
					} else {
						// The messages screen is current. On large layouts the detail pane may
						// show a conversation; on phones only the list is refreshed.
						if (Util.isIfXlarge()) {
							((MessagesFragment) mContent).updateList();

							// Compares the sender's id with the recipientId of the conversation
							// fragment the adapter keeps. On a match, a new
							// PrivateConversationFragment is stored back into adapter.fragment, so
							// the next push compares against the refreshed one.
							if (personId == ((MessagesFragment) mContent).adapter.fragment.recipientId) {

								((MessagesFragment) mContent).adapter.fragment = new PrivateConversationFragment(
										personName, personId, true,
										imageTimestamp, 1, true);
								// Replaced without addToBackStack, so Back does not return to the
								// older copy of the conversation.
								getSupportFragmentManager()
										.beginTransaction()
										.replace(
												R.id.content_main_details,
												((MessagesFragment) mContent).adapter.fragment)
										.commit();

							} else {

								// The open conversation is with someone else, so the banner is
								// shown instead, over the messages screen.
								final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
								final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
								final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

								notificationBtn
										.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View arg0) {

												// A tap rebuilds the messages screen focused on the
												// sender through switchContent. The banner is left
												// for the 5 s handler to hide.
												Fragment f = new MessagesFragment(
														personId);
												switchContent(f);

											}
										});

								notifTitle.setText(newMessage);
								notifBody.setText(msgBody);

								notificationBtn.setVisibility(View.VISIBLE);

								notificationBtn
										.startAnimation(AnimationUtils
												.loadAnimation(con,
														R.anim.notification));

								new NotificationHandler(notificationBtn)
										.sendMessageDelayed(new Message(), 5000);

							}

						} else {
							((MessagesFragment) mContent).updateList();

						}
					}
				} else if (type == 3) {
					// News pushes get a banner on every layout and on every screen. The title is
					// the fixed news header string and the body is the pushed text.
					final String newMessage = intent.getExtras().getString(
							"message");

					final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
					final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
					final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

					notificationBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {

							// Opens NewsActivity whatever the current screen is; the banner is
							// hidden first, as in the private-message case.
							Intent notificationIntent = new Intent(con,
									NewsActivity.class);

							notificationBtn.setVisibility(View.GONE);

							startActivity(notificationIntent);
						}
					});

					notifTitle.setText(con.getResources().getString(
							R.string.news_notif_header));
					notifBody.setText(newMessage);

					notificationBtn.setVisibility(View.VISIBLE);

					notificationBtn.startAnimation(AnimationUtils
							.loadAnimation(con, R.anim.notification));

					new NotificationHandler(notificationBtn)
							.sendMessageDelayed(new Message(), 5000);

				} else if (type == 2) {

					// Question pushes are acted on only on large layouts while QuestionsFragment
					// is the current screen; everywhere else they only refresh the badges.
					if (Util.isIfXlarge()) {
						if (mContent instanceof QuestionsFragment) {

							final String newMessage = intent.getExtras()
									.getString("message");

							// The pushtype extra is kept for the tap handler, which hands it to
							// QuestionsFragment.refresh so the fragment decides what to reload.
							final int pushType = intent.getExtras().getInt(
									"pushtype");

							final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
							final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);

							// Nothing reloads until the user taps the banner; the question list
							// changes only through refresh.
							notificationBtn
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View arg0) {

											((QuestionsFragment) mContent)
													.refresh(pushType);
											notificationBtn
													.setVisibility(View.GONE);

										}
									});

							notificationBtn.setVisibility(View.VISIBLE);

							notificationBtn.startAnimation( AnimationUtils
									.loadAnimation(context, R.anim.notification));

							notifTitle.setText(newMessage);

							new NotificationHandler(notificationBtn)
									.sendMessageDelayed(new Message(), 5000);

						}

					}

				}
			}

		}
	};

	/**
	 * Back handling. The schedule pager acts as the home screen and is the only content for which
	 * the default Back runs unconditionally. Other screens first unwind their detail pane history
	 * or close an open search, and otherwise fall back to the schedule pager with menu entry 0
	 * selected.
	 */
	@Override
	public void onBackPressed() {

		// Every branch inside this block works on a screen other than the schedule pager.
		if (!(mContent instanceof ScheduleViewPagerFragment)) {
			// These four screens keep detail-pane history under named back stack entries. The name
			// on top tells how to rebuild the pane after popping, because opening a detail
			// (setPlaceDetailsFragment, setPlaceMapFragment) cleared the map/list tabs.
			if (mContent instanceof EventInfoFragment
					|| mContent instanceof PlacesGroupFragment
					|| mContent instanceof EventCategoriesFragment
					|| mContent instanceof FeedbackCategoriesFragment) {
				if (contentDetails != null) {
					if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
						// The entry about to be popped is the last one, so the up arrow is removed
						// and full-screen swiping to the menu is turned back on.
						if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
							getSupportActionBar().setDisplayHomeAsUpEnabled(
									false);
							getSlidingMenu().setTouchModeAbove(
									SlidingMenu.TOUCHMODE_FULLSCREEN);
						}

						// The name of the top back stack entry decides how the pane is rebuilt
						// once it is popped.
						if (getSupportFragmentManager()
								.getBackStackEntryAt(
										getSupportFragmentManager()
												.getBackStackEntryCount() - 1)
								.getName().equals("PlaceInfo")) {

							// After popping a place detail, the event places tabs are rebuilt with
							// the callback stored in mMapListComm. replaceFragment is false, so
							// lastTabSelected is kept and the user lands on the same map or list
							// tab, titled with the current action bar title.
							getSupportFragmentManager().popBackStack();
							initMapListTabs(mMapListComm, false,
									getSupportActionBar().getTitle().toString());
							getSupportActionBar()
									.setDisplayHomeAsUpEnabled(false);

						} else if (getSupportFragmentManager()
								.getBackStackEntryAt(
										getSupportFragmentManager()
												.getBackStackEntryCount() - 1)
								.getName().equals("CategoryPlaceInfo")) {

							// After a category place detail, the category tabs are rebuilt from
							// placesCategory, placesGroupName and the cached lastCategoryPlaces,
							// without a new request.
							getSupportFragmentManager().popBackStack();
							getSupportActionBar()
									.setDisplayHomeAsUpEnabled(false);
							setPlacesCategoryFragment(placesCategory,
									placesGroupName, lPlacesMapComm, false);
						} else if (getSupportFragmentManager()
								.getBackStackEntryAt(
										getSupportFragmentManager()
												.getBackStackEntryCount() - 1)
								.getName().equals("CategoryPlaceMap")) {

							// A single place map was pushed last; popping it is enough.
							getSupportFragmentManager().popBackStack();
						} else if (getSupportFragmentManager()
								.getBackStackEntryAt(
										getSupportFragmentManager()
												.getBackStackEntryCount() - 1)
								.getName().equals("SponsorDetails")) {
							getSupportFragmentManager().popBackStack();
						} else {
							// An entry with some other name is left to the default Back, which
							// pops it.
							super.onBackPressed();
						}
					} else {
						((MenuListFragment) mFrag).changeSelection(0);

						// Large layout with no detail history: goes to the fragment of menu entry
						// 0, which may not be a schedule pager.
						Fragment f = ((MenuListFragment) mFrag).adapter
								.getItem(0).fragment;
						switchContent(f);
					}
				} else {
					((MenuListFragment) mFrag).changeSelection(0);

					// Phones have no detail pane, so Back always returns to a new schedule pager.
					Fragment f = new ScheduleViewPagerFragment(sm);
					switchContent(f);
				}

			} else if (mContent instanceof MessagesFragment
					&& MessagesFragment.searchEnabled) {
				((MessagesFragment) mContent).hideKeyboard();
				MessagesFragment.searchEnabled = false;
				((MessagesFragment) mContent).search.setText("");
				invalidateOptionsMenu();

				// forum
			} else if (mContent instanceof ForumFragment
					&& ForumFragment.searchEnabled) {
				((ForumFragment) mContent).hideKeyboard();
				ForumFragment.searchEnabled = false;
				((ForumFragment) mContent).search.setText("");
				invalidateOptionsMenu();

				// people
			} else if (mContent instanceof PeopleFragment
					&& PeopleFragment.searchEnabled) {
				((PeopleFragment) mContent).hideKeyboard();
				PeopleFragment.searchEnabled = false;
				((PeopleFragment) mContent).search.setText("");
				invalidateOptionsMenu();

			} else if (mContent instanceof PeopleDelegatesFragment
					&& PeopleDelegatesFragment.searchEnabled) {
				((PeopleDelegatesFragment) mContent).hideKeyboard();
				PeopleDelegatesFragment.searchEnabled = false;
				((PeopleDelegatesFragment) mContent).search.setText("");
				invalidateOptionsMenu();

			} else if (mContent instanceof ScheduleFragment) {
				// The schedule list has unnamed detail entries. The default Back pops them, and
				// the up arrow goes away when the last one is popped.
				if (contentDetails != null) {
					if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
						if (getSupportFragmentManager().getBackStackEntryCount() == 1)
							getSupportActionBar().setDisplayHomeAsUpEnabled(
									false);

						super.onBackPressed();
					} else {
						((MenuListFragment) mFrag).changeSelection(0);

						Fragment f = ((MenuListFragment) mFrag).adapter
								.getItem(0).fragment;
						switchContent(f);
					}
				} else {
					((MenuListFragment) mFrag).changeSelection(0);

					Fragment f = new ScheduleViewPagerFragment(sm);
					switchContent(f);
				}

			} else {
				((MenuListFragment) mFrag).changeSelection(0);

				Fragment f = new ScheduleViewPagerFragment(sm);
				switchContent(f);
			}
		} else {
			if (mContent instanceof PeopleFragment
					&& ((PeopleFragment) mContent).peopleType == ((PeopleFragment) ((MenuListFragment) mFrag).adapter
							.getItem(0).fragment).peopleType) {

				if (mContent instanceof PeopleFragment
						&& PeopleFragment.searchEnabled) {
					((PeopleFragment) mContent).hideKeyboard();
					PeopleFragment.searchEnabled = false;
					((PeopleFragment) mContent).search.setText("");
					invalidateOptionsMenu();

				} else {
					if (contentDetails != null
							&& getSupportFragmentManager()
									.getBackStackEntryCount() > 0) {
						if (getSupportFragmentManager()
								.getBackStackEntryCount() == 1)
							getSupportActionBar().setDisplayHomeAsUpEnabled(
									false);
					}
					super.onBackPressed();
				}

			} else if (mContent instanceof ScheduleViewPagerFragment) {
				// On the home pager, Back first pops any detail-pane entries; with none left, the
				// default handling finishes the activity.
				if (contentDetails != null
						&& getSupportFragmentManager().getBackStackEntryCount() > 0) {
					if (getSupportFragmentManager().getBackStackEntryCount() == 1)
						getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				}
				super.onBackPressed();

			} else if (mContent instanceof PeopleFragment
					&& PeopleFragment.searchEnabled) {
				((PeopleFragment) mContent).hideKeyboard();
				PeopleFragment.searchEnabled = false;
				((PeopleFragment) mContent).search.setText("");
				invalidateOptionsMenu();

			} else {
				((MenuListFragment) mFrag).changeSelection(0);

				Fragment f = new ScheduleViewPagerFragment(sm);
				switchContent(f);

			}

		}

	}

	/**
	 * Cancels mRegisterTask if one was set, then unregisters the push receiver.
	 */
	@Override
	protected void onDestroy() {
		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}
		// The receiver is registered only when initGCM ran without throwing. Unregistering one
		// that was never registered throws IllegalArgumentException, which this catch swallows so
		// destruction always reaches super.onDestroy.
		try {
			unregisterReceiver( mHandleMessageReceiver );
		} catch ( Exception e ) {
			
		}
		super.onDestroy();
	}

	/**
	 * On large layouts the screen width changes with rotation, so the menu offset is worked out
	 * again with the same formula as onCreate.
	 */
	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
		if ( contentDetails != null ) {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics( displaymetrics );
			// The offset is 45% of the width plus 60 dp, then clamped so the menu itself is 300 to
			// 360 dp wide. Example with 300 dp = 600 px and 360 dp = 720 px on a 1280 px screen:
			// 576 + 120 = 696, leaving 584 px. That is under 600, so the offset becomes 1280 - 600
			// = 680.
			int width = (int) ( displaymetrics.widthPixels * 0.45 );

			int rightMenuWidth = (int) Calculation.convertDpToPixel( 60f, con ) + width;

			// keep the visible width beside the menu between 300 and 360 dp
			if ( ( displaymetrics.widthPixels - rightMenuWidth ) < (int) Calculation
					.convertDpToPixel( 300, con ) ) {
				rightMenuWidth = displaymetrics.widthPixels
						- (int) Calculation.convertDpToPixel( 300, con );
			}

			if ( ( displaymetrics.widthPixels - rightMenuWidth ) > (int) Calculation
					.convertDpToPixel( 360, con ) ) {
				rightMenuWidth = displaymetrics.widthPixels
						- (int) Calculation.convertDpToPixel( 360, con );
			}

			sm.setBehindOffset( rightMenuWidth );
		}

	}

	/**
	 * Sets up theme, layout, sliding menu, the first content screen and push registration. The
	 * order matters: the theme has to be applied before super.onCreate and setContentView, and the
	 * large-layout flag is only known after the layout is inflated.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState ) {

		// A first orientation guess from the flag stored on a previous run; it is corrected once
		// the layout shows whether a detail pane exists.
		if ( Util.isIfXlarge() ) {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );
		} else {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		}
		// setTheme only affects views inflated afterwards, so it comes before super.onCreate and
		// setContentView.
		ActionBarUtil.setTheme();
		setTheme( ActionBarUtil.THEME );

		super.onCreate( savedInstanceState );

		setContentView( R.layout.activity_main );

		con = this;

		PreferencesUtil.getString( "GCM_TOKEN" );

		// The layout resource chosen for this device decides large mode. If it contains
		// content_main_details, the whole app treats the device as large through Util.setIfXlarge,
		// and this class also checks contentDetails != null.
		contentDetails = findViewById( R.id.content_main_details );

		if ( contentDetails != null ) {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );

			Util.setIfXlarge( true );
		} else {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

			Util.setIfXlarge( false );
		}

		ActionBarUtil.initActionBar( getSupportActionBar() );

		getSupportActionBar().setLogo( ActionBarUtil.getHomeLogo() );
		getSupportActionBar().setIcon( ActionBarUtil.getHomeLogo() );
		getSupportActionBar().setDisplayUseLogoEnabled( true );

		// The behind view hosts the menu list. The MenuListFragment gets the SlidingMenu and this
		// activity so it can call back into switchContent.
		setBehindContentView( R.layout.content_frame );

		FragmentTransaction t = this.getSupportFragmentManager()
				.beginTransaction();
		sm = getSlidingMenu();
		mFrag = new MenuListFragment( sm, this );
		t.replace( R.id.content_frame, mFrag );
		t.commit();
		sm.setShadowWidthRes( R.dimen.shadow_width );
		sm.setShadowDrawable( R.drawable.shadow );
		// The default offset from resources; on large layouts it is replaced below by a computed
		// width.
		sm.setBehindOffsetRes( R.dimen.actionbar_home_width );
		sm.setBackgroundColor( Color.WHITE );

		// set the Above View Fragment
		if ( savedInstanceState != null ) {

			// Reuses a fragment saved under the key "mContent" if the fragment manager returns
			// one. Otherwise the schedule pager becomes the first screen.
			this.mContent = getSupportFragmentManager().getFragment(
					savedInstanceState, "mContent" );
		}

		if ( mContent == null ) {

			mContent = new ScheduleViewPagerFragment( sm );

		}

		if ( contentDetails != null ) {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics( displaymetrics );
			int width = (int) ( displaymetrics.widthPixels * 0.45 );

			int rightMenuWidth = (int) Calculation.convertDpToPixel( 60f, con ) + width;

			// keep the visible width beside the menu between 300 and 360 dp
			if ( ( displaymetrics.widthPixels - rightMenuWidth ) < (int) Calculation
					.convertDpToPixel( 300, con ) ) {
				rightMenuWidth = displaymetrics.widthPixels
						- (int) Calculation.convertDpToPixel( 300, con );
			}

			if ( ( displaymetrics.widthPixels - rightMenuWidth ) > (int) Calculation
					.convertDpToPixel( 360, con ) ) {
				rightMenuWidth = displaymetrics.widthPixels
						- (int) Calculation.convertDpToPixel( 360, con );
			}

			sm.setBehindOffset( rightMenuWidth );
		}

		// Also commits the first screen into content_main and sets the action bar for it.
		switchContent( mContent );

		getSupportActionBar().setHomeButtonEnabled( true );

		// Starts in the top-level state: no up arrow, and a swipe anywhere opens the menu.
		getSupportActionBar().setDisplayHomeAsUpEnabled( false );
		sm.setTouchModeAbove( SlidingMenu.TOUCHMODE_FULLSCREEN );

		// A failure while registering for push is swallowed so the screen still opens. In that
		// case no receiver is registered and no banners appear.
		try {
			if ( Build.VERSION.SDK_INT > 7 ) {
				initGCM();
			}
		} catch ( Exception e ) {
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each analytics session is paired with the end call in onStop, so a session covers the
		// time the activity is visible.
		FlurryAgent.onStartSession( this, "YOUR_FLURRY_API_KEY" );
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession( this );
	}

	private void checkNotNull( Object reference, String name ) {
		if ( reference == null ) {
			throw new NullPointerException( "" );
		}
	}

	/**
	 * Closes the menu without animation after creation, so the activity opens on the content
	 * rather than on the menu.
	 */
	@Override
	public void onPostCreate( Bundle savedInstanceState ) {
		super.onPostCreate( savedInstanceState );

		sm.showBehind( false );

	}

	/**
	 * Starts push registration through GCMUtilities, then registers the banner receiver. The
	 * receiver lives from onCreate until onDestroy, and pauses are handled by the isPaused flag
	 * rather than by unregistering.
	 */
	private void initGCM() {

		GCMUtilities gcmUtil = new GCMUtilities( this );
		gcmUtil.initGCM();

		// only senders holding the app's signature permission (the app itself) reach the banner
		registerReceiver( mHandleMessageReceiver, new IntentFilter(
				"com.talnomex.conference.DISPLAY_MESSAGE" ), com.talnomex.webrtc2014.Manifest.permission.C2D_MESSAGE, null );

	}

	/**
	 * Prepares the action bar for the given screen. It first restores full-screen swiping and
	 * hides the title and custom view left by the previous screen. Then the first matching type
	 * sets the navigation mode and title. Types without a branch keep the title hidden and the
	 * navigation mode unchanged.
	 */
	public void initActionBar( Fragment f ) {

		Log.d( "INITAB", "" + f.getClass().toString() );

		getSupportActionBar().getThemedContext();

		sm.setTouchModeAbove( SlidingMenu.TOUCHMODE_FULLSCREEN );
		getSupportActionBar().setDisplayShowTitleEnabled( false );
		getSupportActionBar().setDisplayShowCustomEnabled( false );

		// The schedule list keeps whatever navigation mode and title the action bar already has.
		if ( f instanceof ScheduleFragment ) {
			// the schedule list leaves the action bar as it is
		} else if ( f instanceof SocialsFragment ) {
			getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_STANDARD );
			getSupportActionBar().setDisplayShowTitleEnabled( true );
			getSupportActionBar().setTitle(
					getString( R.string.socials ) );
		} else if ( f instanceof TwitterFragment ) {
			getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_STANDARD );
			getSupportActionBar().setDisplayShowTitleEnabled( true );
			getSupportActionBar().setTitle(
					getString( R.string.twitter_title ) );
		} else if ( f instanceof SocialWebViewFragment ) {
			getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_STANDARD );
			getSupportActionBar().setDisplayShowTitleEnabled( true );
			getSupportActionBar().setTitle(
					getString( R.string.facebook_title ) );
		} else if ( f instanceof NewsFragment ) {
			getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_STANDARD );
			getSupportActionBar().setDisplayShowTitleEnabled( true );
			getSupportActionBar().setTitle( getString( R.string.news ) );
		} else if ( f instanceof PageFragment ) {
			getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_STANDARD );
			getSupportActionBar().setDisplayShowTitleEnabled( true );
			getSupportActionBar().setTitle(
					( (PageFragment) f ).getPage().getName() );
		} else if ( f instanceof PlacesGroupFragment ) {
			getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_STANDARD );
			getSupportActionBar().setDisplayShowTitleEnabled( true );
			getSupportActionBar().setTitle(
					( (PlacesGroupFragment) f ).getGroupName() );
		} else if ( f instanceof SlideDecsFragment ) {
			getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_STANDARD );
			getSupportActionBar().setDisplayShowTitleEnabled( true );
			getSupportActionBar().setTitle(
					getString( R.string.files ) );
		} else if ( f instanceof EventInfoFragment ) {
			getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_STANDARD );
			getSupportActionBar().setDisplayShowTitleEnabled( true );
			getSupportActionBar().setTitle(
					getString( R.string.event_info ) );
		} else if ( f instanceof ImageFragment ) {

			getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_STANDARD );
			getSupportActionBar().setDisplayShowTitleEnabled( true );
			getSupportActionBar().setTitle(
					getString( R.string.map_plan ) );

			// The floor-plan image uses margin touch mode, so only edge swipes open the menu and
			// panning the image is not taken as a menu drag.
			getSlidingMenu().setTouchModeAbove( SlidingMenu.TOUCHMODE_MARGIN );

		} else if ( f instanceof SponsorsFragment ) {
			getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_STANDARD );
			getSupportActionBar().setDisplayShowTitleEnabled( true );
			getSupportActionBar().setTitle(
					getString( R.string.sponsors ) );
		} else if ( f instanceof EventCategoriesFragment ) {
			getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_STANDARD );
			getSupportActionBar().setDisplayShowTitleEnabled( true );
			// A type of 1 shows "Chapter Events"; any other value shows "Int'l Events".
			if ( ( (EventCategoriesFragment) f ).getType() == 1 ) {
				getSupportActionBar().setTitle( "Chapter Events" );
			} else {
				getSupportActionBar().setTitle( "Int'l Events" );
			}
		} else if ( f instanceof MessagesFragment ) {

			// Opening messages or the forum clears the stored MSG_EXCLAMATION flag and refreshes
			// the menu badges, so the unread mark disappears.
			PreferencesUtil.putInt( "MSG_EXCLAMATION", 0 );
			((MenuListFragment) mFrag).checkBudges();

			getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_STANDARD );
			getSupportActionBar().setDisplayShowTitleEnabled( true );
			getSupportActionBar().setTitle(
					StringManager.getString( this, "messages_menu" ) );
		} else if ( f instanceof ForumFragment ) {

			PreferencesUtil.putInt( "MSG_EXCLAMATION", 0 );
			((MenuListFragment) mFrag).checkBudges();

			getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_STANDARD );
			getSupportActionBar().setDisplayShowTitleEnabled( true );
			getSupportActionBar().setTitle(
					StringManager.getString( this, "forum_menu" ) );
		} else if ( f instanceof QuestionsFragment ) {
			Log.d( "INITAB", "QUESTIONSFRAGMENT !!" );
			getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_STANDARD );
			getSupportActionBar().setDisplayShowTitleEnabled( true );
			getSupportActionBar().setTitle(
					getString( R.string.questions ) );
		} else if ( f instanceof PollsFragment ) {
			getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_STANDARD );
			getSupportActionBar().setDisplayShowTitleEnabled( true );
			getSupportActionBar().setTitle(
					getString( R.string.polls ) );
		} else if ( f instanceof FeedbackFragment ) {
			getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_STANDARD );
			getSupportActionBar().setDisplayShowTitleEnabled( true );
			getSupportActionBar().setTitle(
					getString( R.string.feedback ) );
		} else if ( f instanceof FeedbackCategoriesFragment ) {
			getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_STANDARD );
			getSupportActionBar().setDisplayShowTitleEnabled( true );
			getSupportActionBar().setTitle(
					getString( R.string.feedback ) );
		} else if ( f instanceof ScheduleViewPagerFragment ) {
			getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_STANDARD );

			// The version check runs only while the pager instance reports isFirstLoaded.
			if ( ( (ScheduleViewPagerFragment) f ).isFirstLoaded ) {
				( (ScheduleViewPagerFragment) f ).checkVersion();
			}

		} else if ( f instanceof ScheduleFragment ) {
			getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_STANDARD );
		} else if ( f instanceof PeopleFragment ) {
			Log.d( "INITAB", "PEOPLEFRAGMENT !!" );

			getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_STANDARD );

			// The people screens show no title text; the blank title keeps older text from showing
			// if the title is enabled again.
			getSupportActionBar().setDisplayShowTitleEnabled( false );
			getSupportActionBar().setTitle( "" );

		} else if ( f instanceof PeopleDelegatesFragment ) {
			getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_STANDARD );
			getSupportActionBar().setDisplayShowTitleEnabled( false );
			getSupportActionBar().setTitle( "" );
		}

	}

	/**
	 * Handles the Home button, using the id from both the platform (android.R.id.home) and
	 * ActionBarSherlock (abs__home). It mirrors Back for detail history and search, but when there
	 * is nothing to unwind it toggles the sliding menu instead of switching screens. Both cases
	 * return true so the event is consumed.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		switch ( item.getItemId() ) {
		case android.R.id.home:

			if ( mContent instanceof EventInfoFragment
					|| mContent instanceof PlacesGroupFragment
					|| mContent instanceof EventCategoriesFragment
					|| mContent instanceof FeedbackCategoriesFragment ) {
				if ( contentDetails != null ) {
					if ( getSupportFragmentManager().getBackStackEntryCount() > 0 ) {
						if ( getSupportFragmentManager()
								.getBackStackEntryCount() == 1 ) {
							getSupportActionBar().setDisplayHomeAsUpEnabled(
									false );
							getSlidingMenu()
									.setTouchModeAbove(
											SlidingMenu.TOUCHMODE_FULLSCREEN );
						}

						if ( getSupportFragmentManager()
								.getBackStackEntryAt(
										getSupportFragmentManager()
												.getBackStackEntryCount() - 1 )
								.getName().equals( "PlaceInfo" ) ) {

							getSupportFragmentManager().popBackStack();
							initMapListTabs( mMapListComm, false,
									getSupportActionBar().getTitle()
											.toString() );
							getSupportActionBar().setDisplayHomeAsUpEnabled(
									false );

						} else if ( getSupportFragmentManager()
								.getBackStackEntryAt(
										getSupportFragmentManager()
												.getBackStackEntryCount() - 1 )
								.getName().equals( "CategoryPlaceInfo" ) ) {

							getSupportFragmentManager().popBackStack();
							getSupportActionBar().setDisplayHomeAsUpEnabled(
									false );
							setPlacesCategoryFragment( placesCategory,
									placesGroupName, lPlacesMapComm, false );
						} else if ( getSupportFragmentManager()
								.getBackStackEntryAt(
										getSupportFragmentManager()
												.getBackStackEntryCount() - 1 )
								.getName().equals( "CategoryPlaceMap" ) ) {

							getSupportFragmentManager().popBackStack();
						} else if ( getSupportFragmentManager()
								.getBackStackEntryAt(
										getSupportFragmentManager()
												.getBackStackEntryCount() - 1 )
								.getName().equals( "SponsorDetails" ) ) {
							getSupportFragmentManager().popBackStack();
						} else {
							// Unlike Back, Home pops unnamed detail entries directly instead of
							// delegating.
							getSupportFragmentManager().popBackStack();
						}
					} else {
						// No detail history: Home opens or closes the side menu.
						toggle();
					}
				} else {
					toggle();

				}

			} else if ( mContent instanceof MessagesFragment
					&& MessagesFragment.searchEnabled ) {
				( (MessagesFragment) mContent ).hideKeyboard();
				MessagesFragment.searchEnabled = false;
				( (MessagesFragment) mContent ).search.setText( "" );
				invalidateOptionsMenu();

			}
			// forum
			else if ( mContent instanceof ForumFragment
					&& ForumFragment.searchEnabled ) {
				( (ForumFragment) mContent ).hideKeyboard();
				ForumFragment.searchEnabled = false;
				( (ForumFragment) mContent ).search.setText( "" );
				invalidateOptionsMenu();

			}
			// people
			else if ( mContent instanceof PeopleFragment
					&& PeopleFragment.searchEnabled ) {
				( (PeopleFragment) mContent ).hideKeyboard();
				PeopleFragment.searchEnabled = false;
				( (PeopleFragment) mContent ).search.setText( "" );
				invalidateOptionsMenu();

			} else if ( mContent instanceof PeopleDelegatesFragment
					&& PeopleDelegatesFragment.searchEnabled ) {
				( (PeopleDelegatesFragment) mContent ).hideKeyboard();
				PeopleDelegatesFragment.searchEnabled = false;
				( (PeopleDelegatesFragment) mContent ).search.setText( "" );
				invalidateOptionsMenu();

			} else if ( mContent instanceof ScheduleViewPagerFragment ) {
				if ( contentDetails != null ) {
					if ( getSupportFragmentManager().getBackStackEntryCount() > 0 ) {
						if ( getSupportFragmentManager()
								.getBackStackEntryCount() == 1 )
							getSupportActionBar().setDisplayHomeAsUpEnabled(
									false );

						getSupportFragmentManager().popBackStack();
					} else {
						toggle();
					}
				} else {
					toggle();
				}
			} else if ( mContent instanceof ScheduleFragment ) {
				if ( contentDetails != null ) {
					if ( getSupportFragmentManager().getBackStackEntryCount() > 0 ) {
						if ( getSupportFragmentManager()
								.getBackStackEntryCount() == 1 )
							getSupportActionBar().setDisplayHomeAsUpEnabled(
									false );

						getSupportFragmentManager().popBackStack();
					} else {
						toggle();
					}
				} else {
					toggle();
				}
			} else {
				toggle();
			}

			return true;
		case R.id.abs__home:

			// This second Home id is handled for event info and places groups only. Event
			// categories and feedback categories fall through to the later branches.
			if ( mContent instanceof EventInfoFragment
					|| mContent instanceof PlacesGroupFragment ) {
				if ( contentDetails != null ) {
					if ( getSupportFragmentManager().getBackStackEntryCount() > 0 ) {
						if ( getSupportFragmentManager()
								.getBackStackEntryCount() == 1 ) {
							getSupportActionBar().setDisplayHomeAsUpEnabled(
									false );
							getSlidingMenu()
									.setTouchModeAbove(
											SlidingMenu.TOUCHMODE_FULLSCREEN );
						}

						if ( getSupportFragmentManager()
								.getBackStackEntryAt(
										getSupportFragmentManager()
												.getBackStackEntryCount() - 1 )
								.getName().equals( "PlaceInfo" ) ) {

							getSupportFragmentManager().popBackStack();
							// The two-argument variant titles the large-layout tabs with the event
							// info string and does not turn the up arrow back on.
							initMapListTabs( mMapListComm, false );

						} else if ( getSupportFragmentManager()
								.getBackStackEntryAt(
										getSupportFragmentManager()
												.getBackStackEntryCount() - 1 )
								.getName().equals( "CategoryPlaceInfo" ) ) {

							getSupportFragmentManager().popBackStack();
							setPlacesCategoryFragment( placesCategory,
									placesGroupName, lPlacesMapComm, false );
						} else if ( getSupportFragmentManager()
								.getBackStackEntryAt(
										getSupportFragmentManager()
												.getBackStackEntryCount() - 1 )
								.getName().equals( "CategoryPlaceMap" ) ) {

							getSupportFragmentManager().popBackStack();
						} else if ( getSupportFragmentManager()
								.getBackStackEntryAt(
										getSupportFragmentManager()
												.getBackStackEntryCount() - 1 )
								.getName().equals( "SponsorDetails" ) ) {
							getSupportFragmentManager().popBackStack();
						}
					} else {
						toggle();
					}
				} else {
					toggle();

				}

			} else if ( mContent instanceof MessagesFragment
					&& MessagesFragment.searchEnabled ) {
				( (MessagesFragment) mContent ).hideKeyboard();
				MessagesFragment.searchEnabled = false;
				( (MessagesFragment) mContent ).search.setText( "" );
				invalidateOptionsMenu();

			}
			// forum
			else if ( mContent instanceof ForumFragment
					&& ForumFragment.searchEnabled ) {
				( (ForumFragment) mContent ).hideKeyboard();
				ForumFragment.searchEnabled = false;
				( (ForumFragment) mContent ).search.setText( "" );
				invalidateOptionsMenu();

			}
			// people
			else if ( mContent instanceof PeopleFragment
					&& PeopleFragment.searchEnabled ) {
				( (PeopleFragment) mContent ).hideKeyboard();
				PeopleFragment.searchEnabled = false;
				( (PeopleFragment) mContent ).search.setText( "" );
				invalidateOptionsMenu();

			} else if ( mContent instanceof PeopleDelegatesFragment
					&& PeopleDelegatesFragment.searchEnabled ) {
				( (PeopleDelegatesFragment) mContent ).hideKeyboard();
				PeopleDelegatesFragment.searchEnabled = false;
				( (PeopleDelegatesFragment) mContent ).search.setText( "" );
				invalidateOptionsMenu();

			} else if ( mContent instanceof ScheduleViewPagerFragment ) {
				if ( contentDetails != null ) {
					if ( getSupportFragmentManager().getBackStackEntryCount() > 0 ) {
						if ( getSupportFragmentManager()
								.getBackStackEntryCount() == 1 )
							getSupportActionBar().setDisplayHomeAsUpEnabled(
									false );

						getSupportFragmentManager().popBackStack();
					} else {
						toggle();
					}
				} else {
					toggle();
				}
			} else if ( mContent instanceof ScheduleFragment ) {
				if ( contentDetails != null ) {
					if ( getSupportFragmentManager().getBackStackEntryCount() > 0 ) {
						if ( getSupportFragmentManager()
								.getBackStackEntryCount() == 1 )
							getSupportActionBar().setDisplayHomeAsUpEnabled(
									false );

						getSupportFragmentManager().popBackStack();
					} else {
						toggle();
					}
				} else {
					toggle();
				}
			} else {
				toggle();
			}

			return true;
		}
		// Any other menu item goes to the default handling, which also offers it to fragments.
		return super.onOptionsItemSelected( item );
	}

	/**
	 * Set after super.onPause; the receiver reads it on the main thread.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		isPaused = true;
	}

	/**
	 * Acts on navigation requests passed in the launching intent. "id_notification" opens the
	 * messages screen focused on that person, and "pos" selects a menu entry. Each extra is
	 * removed once read, so a later resume with the same intent does nothing. For example,
	 * id_notification = 42 selects menu entry 3 and shows MessagesFragment(42); the next onResume
	 * reads -1 and skips it.
	 */
	@Override
	protected void onResume() {
		System.err.println( "onresume start" );
		super.onResume();

		isPaused = false;

		int idFromNotification = getIntent().getIntExtra( "id_notification",
				-1 );
		getIntent().removeExtra( "id_notification" );
		// Zero counts as a valid id; only the -1 default skips.
		if ( idFromNotification >= 0 ) {
			( (MenuListFragment) mFrag ).changeSelection( 3 );
			Fragment f = new MessagesFragment( idFromNotification );
			switchContent( f );

		}

		int posToSelect = getIntent().getIntExtra( "pos", -1 );
		getIntent().removeExtra( "pos" );
		if ( posToSelect >= 0 ) {
			( (MenuListFragment) mFrag ).selectListItem( posToSelect );
		}

		System.err.println( "onresume end" );

	}

	/**
	 * Returns a new pager every call, bound to this activity's sliding menu; no instance is
	 * cached.
	 */
	public ScheduleViewPagerFragment getScheduleViewPagerFragment() {
		return new ScheduleViewPagerFragment( sm );
	}

	/**
	 * These forwarding methods do nothing unless the matching fragment is the current screen, so
	 * callers can use them without checking what is shown.
	 */
	public void refreshFavs() {
		if ( mContent instanceof ScheduleFragment ) {
			( (ScheduleFragment) mContent ).refreshFavs();
		} else if ( mContent instanceof ScheduleViewPagerFragment ) {
			( (ScheduleViewPagerFragment) mContent ).refreshFavs();
		}
	}

	public void refreshMessages() {
		if ( mContent instanceof MessagesFragment ) {
			( (MessagesFragment) mContent ).refreshMessages();
		}
	}

	/**
	 * The name is stored on the fragment before invalidateOptionsMenu, because rebuilding the menu
	 * is what displays it.
	 */
	public void setMessageUserName( String name ) {
		if ( mContent instanceof MessagesFragment ) {
			( (MessagesFragment) mContent ).nameText = name;

			invalidateOptionsMenu();
		}
	}

	/**
	 * The id goes to the adapter's checkAndSetId, which decides what to do with it.
	 */
	public void setMessageUserId( int id ) {
		if ( mContent instanceof MessagesFragment ) {
			( (MessagesFragment) mContent ).adapter.checkAndSetId( id );
		}
	}

	public void refreshForum( int actualId ) {
		if ( mContent instanceof ForumFragment ) {
			( (ForumFragment) mContent ).refreshForum( actualId );
		}
	}

	/**
	 * Same pattern as setMessageUserName, for the forum screen's title.
	 */
	public void setForumTitle( String name ) {
		if ( mContent instanceof ForumFragment ) {
			( (ForumFragment) mContent ).nameText = name;

			invalidateOptionsMenu();
		}
	}

	public void setForumTopicId( int id ) {
		if ( mContent instanceof ForumFragment ) {
			( (ForumFragment) mContent ).adapter.checkAndSetId( id );
		}
	}

	/**
	 * The one route for replacing the main screen. The steps run in this order: log the page view,
	 * empty the back stack, clean up the outgoing screen, which is still in mContent, then reset
	 * the detail pane. Only then is the new fragment stored, committed and given its action bar.
	 */
	public void switchContent( Fragment fragment ) {

		FlurryAgent.onPageView();
		FlurryAgent.logEvent( fragment.toString() );

		// popBackStackImmediate runs right away, so the count drops on each pass. The asynchronous
		// popBackStack would leave the count unchanged and this loop would never end. Emptying the
		// stack keeps Back from restoring the previous screen's details on top of the new one.
		while ( getSupportFragmentManager().getBackStackEntryCount() > 0 ) {
			getSupportFragmentManager().popBackStackImmediate();
		}

		// messages
		if ( mContent instanceof MessagesFragment
				&& MessagesFragment.searchEnabled ) {
			( (MessagesFragment) mContent ).hideKeyboard();
			MessagesFragment.searchEnabled = false;
			invalidateOptionsMenu();
		}
		// Leaving messages or the forum turns the standard title back on, hides their custom
		// action bar view and clears the unread flag.
		if ( mContent instanceof MessagesFragment ) {
			getSupportActionBar().setDisplayShowTitleEnabled( true );
			getSupportActionBar().setDisplayShowCustomEnabled( false );
			PreferencesUtil.putInt( "MSG_EXCLAMATION", 0 );
			((MenuListFragment) mFrag).checkBudges();
		}
		// forum
		if ( mContent instanceof ForumFragment
				&& ForumFragment.searchEnabled ) {
			( (ForumFragment) mContent ).hideKeyboard();
			ForumFragment.searchEnabled = false;
			invalidateOptionsMenu();
		}
		if ( mContent instanceof ForumFragment ) {
			getSupportActionBar().setDisplayShowTitleEnabled( true );
			getSupportActionBar().setDisplayShowCustomEnabled( false );
			PreferencesUtil.putInt( "MSG_EXCLAMATION", 0 );
			((MenuListFragment) mFrag).checkBudges();

		}

		// Large layouts only. News, Twitter, social web, page and image screens use the full
		// width, so the pane and its divider are hidden; every other screen shows them. Either way
		// the pane is reset to a NextFragment so the old screen's details do not remain.
		if ( contentDetails != null ) {
			View divider = findViewById( R.id.content_main_divider );

			if ( !( fragment instanceof NewsFragment )
					&& !( fragment instanceof TwitterFragment )
					&& !( fragment instanceof SocialWebViewFragment )
					&& !( fragment instanceof PageFragment )
					&& !( fragment instanceof ImageFragment ) ) {
				contentDetails.setVisibility( View.VISIBLE );
				divider.setVisibility( View.VISIBLE );
			} else {
				contentDetails.setVisibility( View.GONE );
				divider.setVisibility( View.GONE );
			}

			Fragment empty = new NextFragment();
			getSupportFragmentManager().beginTransaction()
					.replace( R.id.content_main_details, empty ).commit();
		}

		// Every new screen starts without the up arrow; detail views turn it back on when they are
		// pushed.
		getSupportActionBar().setDisplayHomeAsUpEnabled( false );

		mContent = fragment;
		FragmentManager fm = getSupportFragmentManager();

		// The commit is asynchronous, so the fragment's views may not exist yet when initActionBar
		// runs; that method reads only fragment fields.
		fm.beginTransaction().replace( R.id.content_main, fragment ).commit();

		initActionBar( mContent );

		// Closes the side menu so the newly chosen screen is visible.
		sm.showAbove();

	}

	/**
	 * List navigation on the schedule: position 1 on the pager switches to the list, and position
	 * 0 on the list switches back to the pager. After the first switch mContent is already a
	 * ScheduleFragment, so the second check sees position 1 and does nothing. The method always
	 * returns false.
	 */
	@Override
	public boolean onNavigationItemSelected( int itemPosition, long itemId ) {

		if ( mContent instanceof ScheduleViewPagerFragment ) {
			if ( itemPosition == 1 ) {
				Fragment f;

				// Reuses the session list cached in App when there is one; otherwise the list
				// fragment is built without data.
				if ( App.getSessionList() != null ) {
					f = new ScheduleFragment( App.getSessionList() );
				} else {
					f = new ScheduleFragment();
				}

				switchContent( f );
			}
		}
		if ( mContent instanceof ScheduleFragment ) {
			if ( itemPosition == 0 ) {
				Fragment f = new ScheduleViewPagerFragment( sm );
				switchContent( f );
			}
		}

		return false;
	}

	/**
	 * The people tabs are matched by their text, ignoring case. "Attendees" calls
	 * switchPeople(false) and the other fixed label calls switchPeople(true); any other tab text
	 * does nothing.
	 */
	@Override
	public void onTabSelected( ActionBar.Tab tab, FragmentTransaction ft ) {
		if ( mContent instanceof PeopleFragment ) {
			if ( tab.getText().toString().equalsIgnoreCase( "\t\t\u00a7\u00a7\u00a7" ) ) {
				( (PeopleFragment) mContent ).switchPeople( true );
			}

			if ( tab.getText().toString().equalsIgnoreCase( "Attendees" ) ) {
				( (PeopleFragment) mContent ).switchPeople( false );
			}
		}

		if ( mContent instanceof PeopleDelegatesFragment ) {
			if ( tab.getText().toString().equalsIgnoreCase( "\t\t\u00a7\u00a7\u00a7" ) ) {
				( (PeopleDelegatesFragment) mContent ).switchPeople( true );
			}

			if ( tab.getText().toString().equalsIgnoreCase( "Attendees" ) ) {
				( (PeopleDelegatesFragment) mContent ).switchPeople( false );
			}
		}

	}

	@Override
	public void onTabUnselected( ActionBar.Tab tab, FragmentTransaction ft ) {

	}

	@Override
	public void onTabReselected( ActionBar.Tab tab, FragmentTransaction ft ) {

	}

	/**
	 * Null on phones. Non-null means the large layout with a detail pane, and this class checks it
	 * in that sense throughout.
	 */
	public View contentDetails;

	/**
	 * The default place-selection callback. On large layouts the place opens in the detail pane;
	 * on phones PlaceActivity starts with the Place as the "place" extra.
	 */
	EventPlacesMapFragment.PlacesMapCommunicationInterface lPlacesMapComm = new EventPlacesMapFragment.PlacesMapCommunicationInterface() {

		@Override
		public void onPlaceChosen( Place place ) {
			if ( Util.isIfXlarge() ) {
				setPlaceDetailsFragment( place );
			} else {
				Intent intent = new Intent( MainActivity.this,
						PlaceActivity.class );
				intent.putExtra( "place", place );
				startActivity( intent );
			}
		}
	};

	private EventPlacesMapFragment mMapFragment;
	/**
	 * The callback last used by initMapListTabs, kept so Back and Home can rebuild the same tabs
	 * after a place detail is popped.
	 */
	private EventPlacesMapFragment.PlacesMapCommunicationInterface mMapListComm;

	/**
	 * Pushes a place detail into the detail pane under the back stack name "PlaceInfo", which Back
	 * and Home look for to rebuild the tabs. The up arrow is shown and the map/list tabs are
	 * removed, because the detail takes their place.
	 */
	public void setPlaceDetailsFragment( Place place ) {
		Log.d( "PLACE", "setPlaceDetailsFragment" );

		getSupportActionBar().setDisplayHomeAsUpEnabled( true );

		FragmentManager fm = getSupportFragmentManager();

		FragmentTransaction ft = fm.beginTransaction();

		Fragment fragment = new EventInfoPlaceFragment(
				place.getId() );
		ft.replace( R.id.content_main_details, fragment );
		ft.addToBackStack( "PlaceInfo" );
		ft.commit();

		getSlidingMenu().setTouchModeAbove( SlidingMenu.TOUCHMODE_FULLSCREEN );
		clearTabs();
	}

	/**
	 * Remembers which tab, map or list, was shown last, so rebuilding keeps the user's choice.
	 * Empty means nothing has been chosen yet; both this and replaceFragment = true reset it to
	 * map.
	 */
	String lastTabSelected = "";

	/**
	 * Builds the map/list switcher for the event's places. On phones it uses action bar tabs; on
	 * large layouts a TabHost inside a custom action bar view drives the detail pane. When the
	 * event has no places, the pane shows a no-data fragment instead. This variant always uses the
	 * lPlacesMapComm field as its callback.
	 */
	public void initMapListTabs(
			EventPlacesMapFragment.PlacesMapCommunicationInterface lPl,
			boolean replaceFragment ) {
		if ( TextUtils.isEmpty( lastTabSelected ) || replaceFragment ) {
			lastTabSelected = getResources().getString( R.string.map );
		}

		if ( App.getEventInfo().getPlaces() != null
				&& !App.getEventInfo().getPlaces().isEmpty() ) {
			mMapListComm = lPlacesMapComm;

			// Phone path: the action bar hands the tab listener a transaction and commits it
			// itself, so the listener only calls replace.
			if ( !Util.isIfXlarge() ) {
				final ActionBar ab = getSupportActionBar();
				ab.removeAllTabs();

				ActionBar.TabListener listener = new ActionBar.TabListener() {
					@Override
					public void onTabUnselected( ActionBar.Tab tab, FragmentTransaction ft ) {
					}

					@Override
					public void onTabSelected( ActionBar.Tab tab, FragmentTransaction ft ) {

						if ( tab.getText().equals(
								getResources().getString( R.string.map ) ) ) {
							lastTabSelected = getResources().getString(
									R.string.map );
							EventPlacesMapFragment mapFragment = new EventPlacesMapFragment();
							mapFragment.setCommInterface( lPlacesMapComm );
							ft.replace( R.id.content_main_details, mapFragment );
							// Margin touch mode on the map lets map drags pass through, while the
							// list allows full-screen swiping to the menu.
							getSlidingMenu().setTouchModeAbove(
									SlidingMenu.TOUCHMODE_MARGIN );

						} else {
							lastTabSelected = getResources().getString(
									R.string.list );
							EventPlacesListFragment listFragment = new EventPlacesListFragment();
							listFragment.setCommInterface( lPlacesMapComm );

							ft.replace( R.id.content_main_details, listFragment );
							getSlidingMenu().setTouchModeAbove(
									SlidingMenu.TOUCHMODE_FULLSCREEN );

						}

					}

					@Override
					public void onTabReselected( ActionBar.Tab tab, FragmentTransaction ft ) {
					}
				};

				// Tabs navigation mode is needed for the added tabs to show in the action bar.
				ab.setNavigationMode( ActionBar.NAVIGATION_MODE_TABS );

				ActionBar.Tab mapTab = ab.newTab();

				mapTab.setText( R.string.map );
				mapTab.setTabListener( listener );

				ActionBar.Tab listTab = ab.newTab();

				listTab.setText( R.string.list );
				listTab.setTabListener( listener );

				ab.addTab( mapTab );
				ab.addTab( listTab );

				if ( lastTabSelected == getResources().getString( R.string.map ) ) {
					ab.selectTab( mapTab );
				} else {
					ab.selectTab( listTab );
				}
			} else {

				// Large-layout path: a TabHost inside a custom action bar view, titled with the
				// event info string.
				RelativeLayout tabsLayout = (RelativeLayout) getLayoutInflater()
						.inflate( R.layout.collapsible_tabs_right, null );

				getSupportActionBar().setCustomView( tabsLayout );
				getSupportActionBar().setDisplayShowCustomEnabled( true );

				( (TextView) tabsLayout.findViewById( R.id.textView_title ) )
						.setText( getString( R.string.event_info ) );

				final TabHost mTabHost = (TabHost) tabsLayout
						.findViewById( android.R.id.tabhost );
				// setup() is required before addTab when the TabHost comes from an inflated layout
				// rather than a TabActivity.
				mTabHost.setup();

				final TabHost.TabSpec tspec1 = mTabHost
						.newTabSpec( getString( R.string.map ) );

				LayoutInflater mInflater = LayoutInflater.from( this );
				View tabView = mInflater.inflate( ActionBarUtil.getTabBg(),
						null );
				TextView textView = (TextView) tabView.findViewById( R.id.title );
				textView.setText( R.string.map );

				tspec1.setIndicator( tabView );

				// Both tabs point at the same empty tabcontent. The TabHost only acts as a
				// switcher; the real content goes into content_main_details through fragment
				// transactions in the listener.
				tspec1.setContent( android.R.id.tabcontent );
				mTabHost.addTab( tspec1 );

				final TabHost.TabSpec tspec2 = mTabHost
						.newTabSpec( getString( R.string.list ) );

				View tabView2 = mInflater.inflate( ActionBarUtil.getTabBg(),
						null );
				TextView textView2 = (TextView) tabView2.findViewById( R.id.title );
				textView2.setText( R.string.list );

				tspec2.setIndicator( tabView2 );
				tspec2.setContent( android.R.id.tabcontent );
				mTabHost.addTab( tspec2 );

				ActionBarUtil.setTabTheme( mTabHost );

				mTabHost.setOnTabChangedListener( new TabHost.OnTabChangeListener() {

					@Override
					public void onTabChanged( String tabId ) {

						// The tab id is the tag given to newTabSpec, the localized map or list
						// string, so it is compared with that same string.
						if ( tabId.equalsIgnoreCase( getString( R.string.map ) ) ) {
							lastTabSelected = getResources().getString(
									R.string.map );
							EventPlacesMapFragment mapFragment = new EventPlacesMapFragment();
							mapFragment.setCommInterface( lPlacesMapComm );
							getSupportFragmentManager().beginTransaction()
									.replace( R.id.content_main_details, mapFragment )
									.commit();
							getSlidingMenu().setTouchModeAbove(
									SlidingMenu.TOUCHMODE_MARGIN );
						} else {
							lastTabSelected = getResources().getString(
									R.string.list );
							EventPlacesListFragment listFragment = new EventPlacesListFragment();
							listFragment.setCommInterface( lPlacesMapComm );
							getSupportFragmentManager().beginTransaction()
									.replace( R.id.content_main_details, listFragment )
									.commit();
							getSlidingMenu().setTouchModeAbove(
									SlidingMenu.TOUCHMODE_FULLSCREEN );
						}

					}
				} );

				// Selecting the tab that is already current, the map tab added first, does not
				// call the change listener. So when lastTabSelected is map, nothing loads here,
				// and the replaceFragment block below commits the map itself. When it is list,
				// this call fires the listener and loads the list.
				mTabHost.setCurrentTabByTag( lastTabSelected );
				if ( replaceFragment ) {
					getSlidingMenu().setTouchModeAbove(
							SlidingMenu.TOUCHMODE_MARGIN );
					EventPlacesMapFragment mapFragment = new EventPlacesMapFragment();
					mapFragment.setCommInterface( lPlacesMapComm );
					getSupportFragmentManager().beginTransaction()
							.replace( R.id.content_main_details, mapFragment )
							.commit();
				}

			}

		} else {
			final FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();

			NoDataFragment noDataFrag = new NoDataFragment();
			noDataFrag.setText( getString( R.string.no_places ) );

			ft.replace( R.id.content_main_details, noDataFrag );
			ft.commit();

		}
	}

	/**
	 * The same switcher with a caller-supplied callback and title. A null callback defaults to
	 * opening the place in the detail pane. On large layouts the up arrow is shown, and each tab
	 * change is pushed onto the back stack as "EventPlacesMap" or "EventPlacesList", so Back steps
	 * through earlier tab choices.
	 */
	public void initMapListTabs(
			EventPlacesMapFragment.PlacesMapCommunicationInterface lPl,
			boolean replaceFragment, String name ) {
		// This local hides the field of the same name, so the tabs built here use the caller's
		// callback and not the field.
		EventPlacesMapFragment.PlacesMapCommunicationInterface lPlacesMapComm;

		if ( lPl != null ) {
			lPlacesMapComm = lPl;
		} else {
			lPlacesMapComm = new EventPlacesMapFragment.PlacesMapCommunicationInterface() {
				@Override
				public void onPlaceChosen( Place place ) {

					setPlaceDetailsFragment( place );

				}
			};
		}

		if ( TextUtils.isEmpty( lastTabSelected ) || replaceFragment ) {
			lastTabSelected = getResources().getString( R.string.map );
		}

		if ( App.getEventInfo().getPlaces() != null
				&& !App.getEventInfo().getPlaces().isEmpty() ) {
			mMapListComm = lPlacesMapComm;

			if ( !Util.isIfXlarge() ) {
				final ActionBar ab = getSupportActionBar();
				ab.removeAllTabs();

				// The local is assigned on two paths, so a final copy is needed for the anonymous
				// listener to capture it.
				final EventPlacesMapFragment.PlacesMapCommunicationInterface pmci = lPlacesMapComm;

				ActionBar.TabListener listener = new ActionBar.TabListener() {
					@Override
					public void onTabUnselected( ActionBar.Tab tab, FragmentTransaction ft ) {
					}

					@Override
					public void onTabSelected( ActionBar.Tab tab, FragmentTransaction ft ) {

						if ( tab.getText().equals(
								getResources().getString( R.string.map ) ) ) {
							lastTabSelected = getResources().getString(
									R.string.map );
							EventPlacesMapFragment mapFragment = new EventPlacesMapFragment();
							mapFragment.setCommInterface( pmci );
							ft.replace( R.id.content_main_details, mapFragment );
							getSlidingMenu().setTouchModeAbove(
									SlidingMenu.TOUCHMODE_MARGIN );

						} else {
							lastTabSelected = getResources().getString(
									R.string.list );
							EventPlacesListFragment listFragment = new EventPlacesListFragment();
							listFragment.setCommInterface( pmci );

							ft.replace( R.id.content_main_details, listFragment );
							getSlidingMenu().setTouchModeAbove(
									SlidingMenu.TOUCHMODE_FULLSCREEN );

						}

					}

					@Override
					public void onTabReselected( ActionBar.Tab tab, FragmentTransaction ft ) {
					}
				};

				ab.setNavigationMode( ActionBar.NAVIGATION_MODE_TABS );

				ActionBar.Tab mapTab = ab.newTab();

				mapTab.setText( R.string.map );
				mapTab.setTabListener( listener );

				ActionBar.Tab listTab = ab.newTab();

				listTab.setText( R.string.list );
				listTab.setTabListener( listener );

				ab.addTab( mapTab );
				ab.addTab( listTab );

				if ( lastTabSelected == getResources().getString( R.string.map ) ) {
					ab.selectTab( mapTab );
				} else {
					ab.selectTab( listTab );
				}
			} else {

				RelativeLayout tabsLayout = (RelativeLayout) getLayoutInflater()
						.inflate( R.layout.collapsible_tabs_right, null );

				getSupportActionBar().setCustomView( tabsLayout );
				getSupportActionBar().setDisplayShowCustomEnabled( true );

				getSupportActionBar().setDisplayHomeAsUpEnabled( true );

				( (TextView) tabsLayout.findViewById( R.id.textView_title ) )
						.setText( name );

				final TabHost mTabHost = (TabHost) tabsLayout
						.findViewById( android.R.id.tabhost );
				mTabHost.setup();

				final TabHost.TabSpec tspec1 = mTabHost
						.newTabSpec( getString( R.string.map ) );

				LayoutInflater mInflater = LayoutInflater.from( this );
				View tabView = mInflater.inflate( ActionBarUtil.getTabBg(),
						null );
				TextView textView = (TextView) tabView.findViewById( R.id.title );
				textView.setText( R.string.map );

				tspec1.setIndicator( tabView );

				tspec1.setContent( android.R.id.tabcontent );
				mTabHost.addTab( tspec1 );

				final TabHost.TabSpec tspec2 = mTabHost
						.newTabSpec( getString( R.string.list ) );

				View tabView2 = mInflater.inflate( ActionBarUtil.getTabBg(),
						null );
				TextView textView2 = (TextView) tabView2.findViewById( R.id.title );
				textView2.setText( R.string.list );

				tspec2.setIndicator( tabView2 );
				tspec2.setContent( android.R.id.tabcontent );
				mTabHost.addTab( tspec2 );

				ActionBarUtil.setTabTheme( mTabHost );

				final EventPlacesMapFragment.PlacesMapCommunicationInterface pmci = lPlacesMapComm;

				mTabHost.setOnTabChangedListener( new TabHost.OnTabChangeListener() {

					@Override
					public void onTabChanged( String tabId ) {

						if ( tabId.equalsIgnoreCase( getString( R.string.map ) ) ) {
							lastTabSelected = getResources().getString(
									R.string.map );
							EventPlacesMapFragment mapFragment = new EventPlacesMapFragment();
							mapFragment.setCommInterface( pmci );
							// Unlike the two-argument variant, each switch is added to the back
							// stack, so Back in the places group steps back through tab changes.
							getSupportFragmentManager().beginTransaction()
									.replace( R.id.content_main_details, mapFragment )
									.addToBackStack( "EventPlacesMap" )
									.commit();
							getSlidingMenu().setTouchModeAbove(
									SlidingMenu.TOUCHMODE_MARGIN );

						} else {
							lastTabSelected = getResources().getString(
									R.string.list );
							EventPlacesListFragment listFragment = new EventPlacesListFragment();
							listFragment.setCommInterface( pmci );

							getSupportFragmentManager().beginTransaction()
									.replace( R.id.content_main_details, listFragment )
									.addToBackStack( "EventPlacesList" )
									.commit();

							getSlidingMenu().setTouchModeAbove(
									SlidingMenu.TOUCHMODE_FULLSCREEN );

						}

					}
				} );

				// As in the other variant, selecting the already-current map tab does not fire the
				// listener, so the replaceFragment block commits the map explicitly.
				mTabHost.setCurrentTabByTag( lastTabSelected );
				if ( replaceFragment ) {
					getSlidingMenu().setTouchModeAbove(
							SlidingMenu.TOUCHMODE_MARGIN );
					EventPlacesMapFragment mapFragment = new EventPlacesMapFragment();
					mapFragment.setCommInterface( lPlacesMapComm );
					getSupportFragmentManager().beginTransaction()
							.replace( R.id.content_main_details, mapFragment )
							.addToBackStack( "EventPlacesMap" )
							.commit();

				}

			}

		} else {

			final FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();

			NoDataFragment noDataFrag = new NoDataFragment();
			noDataFrag.setText( getString( R.string.no_places ) );

			ft.replace( R.id.content_main_details, noDataFrag );
			ft.commit();

		}
	}

	/**
	 * Undoes both switcher styles: it removes the phone's action bar tabs and hides the large
	 * layout's custom TabHost view.
	 */
	public void clearTabs() {
		getSupportActionBar().removeAllTabs();
		getSupportActionBar().setDisplayShowCustomEnabled( false );
	}

	/**
	 * Created on first use in initPlacesCategoryMapListTabs. The web service callbacks dismiss it
	 * and the reload button shows it again.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Handles one category request. It keeps the URL and arguments so the reload button can repeat
	 * the exact request. Building an instance empties lastCategoryPlaces, so until a response
	 * arrives the shared list is empty.
	 */
	private class GetPlacesCategoryWebServiceCallback implements
			WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		PlacesCategory category;
		String groupName;
		EventPlacesMapFragment.PlacesMapCommunicationInterface lPlacesMapComm;

		public GetPlacesCategoryWebServiceCallback(
				String url,
				PlacesCategory category,
				String groupName,
				EventPlacesMapFragment.PlacesMapCommunicationInterface lPlacesMapComm ) {
			this.url = url;
			this.category = category;
			this.groupName = groupName;
			this.lPlacesMapComm = lPlacesMapComm;
			lastCategoryPlaces = new ArrayList<Place>();
		}

		@Override
		public void onResponseReceived( byte[] response ) {
			Log.d( "PLACE", "getPlaces responsereceived" );
			// The dialog is closed before parsing, so it goes away for both valid and error
			// responses.
			if ( progressDialog.isShowing() ) {
				progressDialog.dismiss();
			}

			JSonParser parser = new JSonParser();

			// A valid response is parsed into places filtered by the category id. A null result
			// becomes an empty list, which makes setPlacesCategoryFragment show the no-places
			// panel.
			if ( parser.isValid( response ) ) {
				ArrayList<Place> resultList = parser
						.getPlacesCategoryPlaces( response, category.getId() );
				lastCategoryPlaces = resultList;

				if ( lastCategoryPlaces == null ) {
					lastCategoryPlaces = new ArrayList<Place>();
				}

				// Clears the flag that guards the reload button, so a later reload can start.
				loading = false;

				setPlacesCategoryFragment( category, groupName, lPlacesMapComm,
						true );

			} else {

				// A response the parser rejects leaves the screen unchanged and shows the server's
				// error message as a toast.
				ConnectionError error = parser.getError( response );
				Toast.makeText( MainActivity.this, error.getMessage(),
						Toast.LENGTH_SHORT ).show();

			}

		}

		/**
		 * On a network failure with no places loaded yet, it first tries the cached file for the
		 * category. Only if that fails does it show an error dialog with a reload button.
		 */
		@Override
		public void onError( Exception exception ) {
			LogUtil.logD( "WebServiceCallbacka on error" );

			if ( exception instanceof Exception
					&& lastCategoryPlaces.size() == 0 ) {
				loading = false;
				if ( progressDialog.isShowing() ) {
					progressDialog.dismiss();
					System.err.println( "progress dismiss" );
				}
				if ( readPlacesCategoryOfflineState( category, groupName,
						lPlacesMapComm ) == false ) {
					final WarningDialog dialog = new WarningDialog( MainActivity.this,
							"Error", true, true );
					dialog.show();

					dialog.setTitle( getString( R.string.error ) );
					dialog.setInfoText( getString( R.string.internet_connection_error ) );
					dialog.setOkButtonText( getString( R.string.reload ) );
					dialog.setCancelButtonText( getString( R.string.cancel ) );
					dialog.setOkButtonOnClickListener( new View.OnClickListener() {

						@Override
						public void onClick( View v ) {
							// The loading flag keeps repeated taps from starting more than one
							// request. A new callback instance is used, which empties
							// lastCategoryPlaces again.
							if ( loading == false ) {
								loading = true;
								progressDialog.show();
								WebServiceClient
										.doGet(
												url,
												new GetPlacesCategoryWebServiceCallback(
														url, category, groupName,
														lPlacesMapComm ) );
								dialog.dismiss();
							}
						}
					} );

				}
			}
		}

	}

	/**
	 * Fallback that reads places from a local JSON copy at contentDir + "/placescategory" + id +
	 * ".json"; for category 7 the name is placescategory7.json. It returns true after showing the
	 * places, and false when the file is missing or cannot be opened.
	 */
	private boolean readPlacesCategoryOfflineState(
			PlacesCategory category,
			String groupName,
			EventPlacesMapFragment.PlacesMapCommunicationInterface lPlacesMapComm ) {
		String filename = SDCardUtil.getContentDir( App.getContext() )
				+ "/placescategory" + category.getId() + ".json";
		File file = new File( filename );
		if ( file.exists() ) {
			try {
				FileInputStream fis = new FileInputStream( file );
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				try {
					// Reads in 1 KB chunks until read returns -1. An IOException partway through
					// keeps the bytes read so far, and those are parsed.
					for ( int readNum; ( readNum = fis.read( buf ) ) != -1; ) {
						bos.write( buf, 0, readNum );
						System.out.println( "read " + readNum + " bytes," );
					}
				} catch ( IOException ex ) {
				}

				byte[] bytes = bos.toByteArray();

				JSonParser parser = new JSonParser();

				ArrayList<Place> resultList = parser
						.getPlacesCategoryPlaces( bytes, category.getId() );
				// As in the online path, a null parse result becomes an empty list, which later
				// shows the no-places panel.
				lastCategoryPlaces = resultList;

				if ( lastCategoryPlaces == null ) {
					lastCategoryPlaces = new ArrayList<Place>();
				}

				loading = false;

				setPlacesCategoryFragment( category, groupName, lPlacesMapComm,
						true );
				return true;

			} catch ( FileNotFoundException e ) {
				e.printStackTrace();
			}

		}
		return false;
	}

	/**
	 * Shows lastCategoryPlaces as a map/list switcher, so callers must fill that list first. On
	 * phones the tabs replace content_main itself, since there is no detail pane, and mContent is
	 * left unchanged. On large layouts a TabHost titled with groupName drives the detail pane
	 * without back stack entries. An empty list shows the no-places panel.
	 */
	private void setPlacesCategoryFragment(
			PlacesCategory category,
			String groupName,
			final EventPlacesMapFragment.PlacesMapCommunicationInterface lPlacesMapComm,
			boolean replaceFragment ) {
		if ( TextUtils.isEmpty( lastTabSelected ) || replaceFragment ) {
			lastTabSelected = getResources().getString( R.string.map );
		}

		if ( lastCategoryPlaces.size() > 0 ) {

			if ( !Util.isIfXlarge() ) {
				final ActionBar ab = getSupportActionBar();
				ab.removeAllTabs();
				ActionBar.TabListener listener = new ActionBar.TabListener() {
					@Override
					public void onTabUnselected( ActionBar.Tab tab, FragmentTransaction ft ) {
					}

					@Override
					public void onTabSelected( ActionBar.Tab tab, FragmentTransaction ft ) {
						if ( tab.getText().equals(
								getResources().getString( R.string.map ) ) ) {
							lastTabSelected = getResources().getString(
									R.string.map );
							PlacesCategoryMapFragment mapFragment = new PlacesCategoryMapFragment();
							// The fragments get the shared list itself, which a later category
							// request replaces with a new object.
							mapFragment.setData( lastCategoryPlaces );
							mapFragment.setCommInterface( lPlacesMapComm );

							if ( Util.isIfXlarge() ) {
								ft.replace( R.id.content_main_details,
										mapFragment );
							} else {
								ft.replace( R.id.content_main, mapFragment );
							}
							getSlidingMenu().setTouchModeAbove(
									SlidingMenu.TOUCHMODE_MARGIN );
						} else {
							lastTabSelected = getResources().getString(
									R.string.list );
							PlacesCategoryListFragment listFragment = new PlacesCategoryListFragment();

							listFragment.setData( lastCategoryPlaces );
							listFragment.setCommInterface( lPlacesMapComm );

							if ( Util.isIfXlarge() ) {

								ft.replace( R.id.content_main_details,
										listFragment );
							} else {
								ft.replace( R.id.content_main, listFragment );
							}
							getSlidingMenu().setTouchModeAbove(
									SlidingMenu.TOUCHMODE_FULLSCREEN );
						}
					}

					@Override
					public void onTabReselected( ActionBar.Tab tab, FragmentTransaction ft ) {
					}
				};

				ab.setNavigationMode( ActionBar.NAVIGATION_MODE_TABS );

				ActionBar.Tab mapTab = ab.newTab();
				mapTab.setText( R.string.map );
				mapTab.setTabListener( listener );

				ActionBar.Tab listTab = ab.newTab();
				listTab.setText( R.string.list );
				listTab.setTabListener( listener );

				ab.addTab( mapTab );
				ab.addTab( listTab );

				if ( lastTabSelected == getResources().getString( R.string.map ) ) {
					ab.selectTab( mapTab );
				} else {
					ab.selectTab( listTab );
				}

			} else {

				RelativeLayout tabsLayout = (RelativeLayout) getLayoutInflater()
						.inflate( R.layout.collapsible_tabs_right, null );

				getSupportActionBar().setCustomView( tabsLayout );
				getSupportActionBar().setDisplayShowCustomEnabled( true );

				( (TextView) tabsLayout.findViewById( R.id.textView_title ) )
						.setText( groupName );

				final TabHost mTabHost = (TabHost) tabsLayout
						.findViewById( android.R.id.tabhost );
				mTabHost.setup();

				final TabHost.TabSpec tspec1 = mTabHost
						.newTabSpec( getString( R.string.map ) );

				LayoutInflater mInflater = LayoutInflater.from( this );
				View tabView = mInflater.inflate( ActionBarUtil.getTabBg(),
						null );
				TextView textView = (TextView) tabView.findViewById( R.id.title );
				textView.setText( R.string.map );

				tspec1.setIndicator( tabView );

				tspec1.setContent( android.R.id.tabcontent );
				mTabHost.addTab( tspec1 );

				final TabHost.TabSpec tspec2 = mTabHost
						.newTabSpec( getString( R.string.list ) );

				View tabView2 = mInflater.inflate( ActionBarUtil.getTabBg(),
						null );
				TextView textView2 = (TextView) tabView2.findViewById( R.id.title );
				textView2.setText( R.string.list );

				tspec2.setIndicator( tabView2 );
				tspec2.setContent( android.R.id.tabcontent );
				mTabHost.addTab( tspec2 );

				ActionBarUtil.setTabTheme( mTabHost );

				mTabHost.setOnTabChangedListener( new TabHost.OnTabChangeListener() {

					@Override
					public void onTabChanged( String tabId ) {

						if ( tabId.equalsIgnoreCase( getString( R.string.map ) ) ) {
							lastTabSelected = getResources().getString(
									R.string.map );
							PlacesCategoryMapFragment mapFragment = new PlacesCategoryMapFragment();
							mapFragment.setData( lastCategoryPlaces );
							mapFragment.setCommInterface( lPlacesMapComm );

							getSupportFragmentManager().beginTransaction()
									.replace( R.id.content_main_details, mapFragment )
									.commit();
							getSlidingMenu().setTouchModeAbove(
									SlidingMenu.TOUCHMODE_MARGIN );
						} else {

							lastTabSelected = getResources().getString(
									R.string.list );
							PlacesCategoryListFragment listFragment = new PlacesCategoryListFragment();

							listFragment.setData( lastCategoryPlaces );
							listFragment.setCommInterface( lPlacesMapComm );

							getSupportFragmentManager().beginTransaction()
									.replace( R.id.content_main_details, listFragment )
									.commit();

							getSlidingMenu().setTouchModeAbove(
									SlidingMenu.TOUCHMODE_FULLSCREEN );

						}

					}
				} );

				// Selecting the already-current map tab does not fire the listener, so the
				// replaceFragment block below loads the map.
				mTabHost.setCurrentTabByTag( lastTabSelected );
				if ( replaceFragment ) {
					getSlidingMenu().setTouchModeAbove(
							SlidingMenu.TOUCHMODE_MARGIN );
					PlacesCategoryMapFragment mapFragment = new PlacesCategoryMapFragment();
					mapFragment.setData( lastCategoryPlaces );
					mapFragment.setCommInterface( lPlacesMapComm );

					getSupportFragmentManager().beginTransaction()
							.replace( R.id.content_main_details, mapFragment )
							.commit();
				}

			}

		} else {
			final FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();

			// An empty list, whether from the server, the cache or a parse failure, ends here with
			// a no-places message in the detail pane.
			NoDataFragment noDataFrag = new NoDataFragment();
			noDataFrag.setText( getString( R.string.no_places ) );

			getSupportFragmentManager().beginTransaction()
					.replace( R.id.content_main_details, noDataFrag )
					.commit();
			ft.commit();

		}
	}

	/**
	 * Pushes a single place's map into the detail pane under "CategoryPlaceMap". The tabs are
	 * cleared while it shows, and Back or Home only pop it.
	 */
	public void setPlaceMapFragment( Place place ) {
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );

		FragmentManager fm = getSupportFragmentManager();

		FragmentTransaction ft = fm.beginTransaction();

		PlaceMapFragment fragment = new PlaceMapFragment();
		fragment.setPlace( place );
		ft.replace( R.id.content_main_details, fragment );
		ft.addToBackStack( "CategoryPlaceMap" );
		ft.commit();

		getSlidingMenu().setTouchModeAbove( SlidingMenu.TOUCHMODE_FULLSCREEN );
		clearTabs();

	}

	/**
	 * The category and group of the last category request, kept so Back and Home can rebuild its
	 * tabs after a "CategoryPlaceInfo" entry is popped.
	 */
	PlacesCategory placesCategory;
	String placesGroupName;

	/**
	 * loading is set to true only by the reload button and cleared by every completed load.
	 * lastCategoryPlaces holds the places of the current category and starts out empty.
	 */
	boolean loading = false;
	ArrayList<Place> lastCategoryPlaces = new ArrayList<Place>();

	/**
	 * Entry point for a places category. It remembers the category and group, shows the progress
	 * dialog, and requests the category's places. For category id 12 the URL is
	 * PLACES_CATEGORY_SERVICE + "?category_id=12". The response arrives through
	 * GetPlacesCategoryWebServiceCallback, and places chosen from it go to the detail pane or
	 * PlaceActivity.
	 */
	public void initPlacesCategoryMapListTabs( PlacesCategory category,
			String groupName ) {

		placesCategory = category;
		placesGroupName = groupName;

		// Created once and reused; isShowing keeps show() from being called on a dialog already
		// up.
		if ( progressDialog == null ) {
			progressDialog = new ProgressDialog( this );
			progressDialog.setMessage( getString( R.string.getting_data_ ) );
		}

		if ( !progressDialog.isShowing() ) {
			progressDialog.show();
		}

		progressDialog.setMessage( getString( R.string.getting_data_ ) );

		String url = NetworkUtils.PLACES_CATEGORY_SERVICE + "?category_id="
				+ category.getId();

		WebServiceClient.doGet( url, new GetPlacesCategoryWebServiceCallback(
				url, category, groupName, lPlacesMapComm ) );

	}

	/**
	 * When the profile editor returns RESULT_OK, the menu's user image is refreshed. super is
	 * still called so the support fragment activity can pass results on to its fragments.
	 */
	@Override
	protected void onActivityResult( int arg0, int arg1, Intent arg2 ) {

		Log.d( "UPDATE", "activity result " + arg0 + " " + arg1 );
		if ( arg0 == SettingsDialog.REQUEST_EDIT_PROFILE && arg1 == RESULT_OK ) {
			( (MenuListFragment) mFrag ).updateUserImg();
		}

		super.onActivityResult( arg0, arg1, arg2 );
	}

}
