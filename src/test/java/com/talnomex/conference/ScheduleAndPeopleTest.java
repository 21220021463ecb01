/*
 * Drives the conference app's main screens under Robolectric and checks them against the HTTP
 * server behind the NetworkUtils URLs: the schedule pager and legend, session details, speakers
 * and attendees, settings, the tablet right pane, the login gate and schedule versions. Each test
 * enters through Flow, either by the welcome screen's button or by signing in, then taps
 * sliding-menu entries with open and waits on Backend.idleFor or idleUntil before reading views.
 * Row helpers build adapter views directly, so no layout pass is needed. Server state is read and
 * changed with call, serverSession and signOutElsewhere under the X-User-Token header, and signUp
 * makes a new account so favourites and profile start empty.
 */
package com.talnomex.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Sha1;
import com.jalvito.util.WarningDialog;
import com.talnomex.conference.activity.EditProfileActivity;
import com.talnomex.conference.activity.LegendActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.activity.ProfileActivity;
import com.talnomex.conference.activity.SessionActivity;
import com.talnomex.conference.activity.SignInActivity;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.conference.activity.WelcomeActivity;
import com.talnomex.conference.fragment.MenuListFragment;
import com.talnomex.conference.fragment.PeopleFragment;
import com.talnomex.conference.fragment.ProfileFragment;
import com.talnomex.conference.fragment.ScheduleFragment;
import com.talnomex.conference.fragment.ScheduleViewPagerFragment;
import com.talnomex.conference.fragment.SessionFragment;
import com.talnomex.conference.fragment.SessionSlideDecsFragment;
import com.talnomex.conference.fragment.SocialWebViewFragment;
import com.talnomex.conference.model.Session;
import com.talnomex.webrtc2014.R;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 5 to 8, 16 and 21: entering without an account, the schedule, speakers, attendees, settings
 * and the tablet layout; and the login gate, the schedule version check and favourites.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleAndPeopleTest {

	/**
	 * signUp sends the Sha1 hash of this value to the sign-up service, while Flow.signIn is given
	 * it unhashed, so both must name the same password for the new account.
	 */
	private static final String PASSWORD = "secret12";

	/** The search mode is a static of the app's process, which a new test stands for. */
	@Before
	public void leaveSearch() {
		// Left true by a test that opened search, this static would carry into the next test and
		// change which rows the people list shows.
		PeopleFragment.searchEnabled = false;
	}

	@Test
	public void job5_enterWithoutSigningIn_entriesNeedingAUserShowTheLoginDialog() throws Exception {
		MainActivity main = enter();
		assertTrue(content(main) instanceof ScheduleViewPagerFragment);
		// Menu entry 2 is the attendee list, which needs a user; the visitor gets the login dialog
		// instead.
		open(main, 2);
		assertLoginDialog().dismiss();
		// Dismissing the dialog must leave the schedule pager in place, not an empty or
		// half-swapped content pane.
		assertTrue(content(main) instanceof ScheduleViewPagerFragment);
	}

	@Test
	public void job6_scheduleDayPagerWithCategoryColours_legend_andListView() throws Exception {
		MainActivity main = enter();
		// The pager is found by the hash code of "VP" as its view id, so the app must give the
		// pager that same id.
		ViewPager pager = (ViewPager) main.findViewById("VP".hashCode());
		// Two day pages; the second page's title must carry its date.
		assertEquals(2, pager.getAdapter().getCount());
		assertTrue(pager.getAdapter().getPageTitle(1).toString().contains("19 November"));
		// shownDay picks the page on screen; reading pages by child index would be wrong because
		// the pager adds pages at index 0.
		ExpandableListView day = shownDay(pager);
		// Group positions 1 and 3 are the sessions with ids 10 and 11, as the categoryColour calls
		// below assume.
		assertEquals("Opening keynote", text(row(day, 1), R.id.element_schedule_row_title));
		assertEquals("Signalling without tears", text(row(day, 3), R.id.element_schedule_row_title));
		// The row's colour bar must equal the colour ActionBarUtil gives the session's category.
		assertEquals(categoryColour(10), colour(row(day, 1)));
		assertEquals(categoryColour(11), colour(row(day, 3)));
		// The two sessions' colours must differ, so the two checks above can't both pass with one
		// shared colour.
		assertNotEquals(colour(row(day, 1)), colour(row(day, 3)));

		// the legend is the last row under the pager
		ViewGroup schedule = (ViewGroup) pager.getParent().getParent();
		// The legend row's click opens LegendActivity.
		schedule.getChildAt(schedule.getChildCount() - 1).performClick();
		ListView legend = (ListView) Flow.waitFor(LegendActivity.class).findViewById(R.id.schedule_list);
		// The legend lists four categories, one row each.
		assertEquals(4, legend.getAdapter().getCount());
		View keynote = legend.getAdapter().getView(0, null, legend);
		assertEquals("Keynote", text(keynote, R.id.element_category_row_title));
		// categories carry no dates
		assertEquals(View.GONE, keynote.findViewById(R.id.element_category_row_date).getVisibility());

		((TabHost) main.getSupportActionBar().getCustomView().findViewById(android.R.id.tabhost)).setCurrentTab(1);
		Backend.idleFor(200);
		assertTrue(content(main) instanceof ScheduleFragment);
	}

	@Test
	public void job6_sessionDetails_speakerProfile_calendar_andFavouriteKeptByTheServer() throws Exception {
		// A new account, so session 10 starts as no favourite on the server.
		MainActivity main = Flow.signIn(signUp(), PASSWORD);
		Backend.idleFor(500);
		ExpandableListView day = shownDay((ViewPager) main.findViewById("VP".hashCode()));
		// Group 1 is the "Opening keynote" session, the one with id 10.
		day.performItemClick(null, 1, 1);
		SessionActivity session = Flow.waitFor(SessionActivity.class);
		assertEquals("Opening keynote", text(session.getWindow().getDecorView(), R.id.session_name));
		assertEquals("Keynote", text(session.getWindow().getDecorView(), R.id.session_category));

		// Robolectric's package manager resolves nothing by default; this entry gives the
		// edit-event intent a target, so that the calendar button's start can be read back at
		// once.
		ResolveInfo calendar = new ResolveInfo();
		calendar.activityInfo = new ActivityInfo();
		calendar.activityInfo.packageName = "calendar.app";
		calendar.activityInfo.name = "Edit";
		shadowOf(session.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event"), calendar);
		session.findViewById(R.id.session_btn_add_calendar).performClick();
		// The session title travels in the calendar intent's "title" extra.
		assertEquals("Opening keynote", Flow.app().getNextStartedActivity().getStringExtra("title"));

		Button favourite = (Button) session.findViewById(R.id.session_btn_add_favourites);
		assertEquals(session.getString(R.string.btn_add_to_favourites), favourite.getText().toString());
		favourite.performClick();
		// The label flips only after the server's reply, so the test waits for it rather than a
		// fixed time.
		Backend.idleUntil(() -> favourite.getText().toString().equals(session.getString(R.string.btn_remove_from_favourites)));
		// The favourite is checked on the server's own schedule, not just the button.
		assertEquals(1, serverSession(10).getInt("session_is_favourite"));
		// an error reply (the session expired) changes nothing
		String signedIn = token();
		// The server rejects this token, so the next click gets an error reply.
		PreferencesUtil.putString(PreferencesUtil.USER_TOKEN, "expired");
		favourite.performClick();
		Backend.idleFor(500);
		// After the error reply the button keeps its "remove" label.
		assertEquals(session.getString(R.string.btn_remove_from_favourites), favourite.getText().toString());
		assertEquals("Your session has expired, please sign in again", ShadowToast.getTextOfLatestToast());
		// The real token goes back so that the next click is accepted.
		PreferencesUtil.putString(PreferencesUtil.USER_TOKEN, signedIn);
		favourite.performClick();
		Backend.idleUntil(() -> favourite.getText().toString().equals(session.getString(R.string.btn_add_to_favourites)));
		// The second accepted click clears the favourite on the server as well.
		assertEquals(0, serverSession(10).getInt("session_is_favourite"));

		ListView speakers = (ListView) session.findViewById(R.id.listview);
		// Position 1 because position 0 of this list is the header; the tap goes to the row's
		// background view, not to the list.
		speakers.getAdapter().getView(1, null, speakers).findViewById(R.id.element_user_panelists_bg).performClick();
		ProfileActivity profile = Flow.waitFor(ProfileActivity.class);
		assertEquals("Maria Nowak", text(profile.getWindow().getDecorView(), R.id.user_profile_nick_text));
		// the list's own item click (keyboard or trackball) opens the same speaker, the header coming first
		speakers.performItemClick(null, 1, 1);
		assertEquals("Maria Nowak", text(Flow.waitFor(ProfileActivity.class).getWindow().getDecorView(), R.id.user_profile_nick_text));
		// Once the profile is left, the session screen on top must still show the same session.
		assertEquals("Opening keynote", text(Flow.reopened(session).getWindow().getDecorView(), R.id.session_name));
	}

	@Test
	public void job7_speakersFromTheSchedule_searchable_openTheProfile() throws Exception {
		MainActivity main = enter();
		// Entry 1, the speakers, needs no user.
		open(main, 1);
		PeopleFragment people = (PeopleFragment) content(main);
		ListView list = (ListView) people.getView().findViewById(R.id.listview);
		// Speakers come from the schedule data, in this order.
		assertEquals("Maria Nowak Tom Berg Lea Chen Raj Patel", names(list));
		Flow.clickMenu(main, R.id.people_search);
		Backend.idleFor(200);
		// The query is in capitals yet matches "Lea Chen", so the speaker filter ignores case.
		people.search.setText("CHEN");
		assertEquals("Lea Chen", names(list));
		rowOf(list, "Lea Chen").performClick();
		ProfileActivity profile = Flow.waitFor(ProfileActivity.class);
		assertEquals("Lea Chen", text(profile.getWindow().getDecorView(), R.id.user_profile_nick_text));
	}

	@Test
	public void speakersKeepTheirOwnVisibilityFlags() throws Exception {
		enter();
		// Speakers 201 and 202 carry different e-mail flags, so the flags can't come from one
		// shared value.
		assertTrue(App.getPersonMap().get(201).isEmailPublic());
		assertFalse(App.getPersonMap().get(202).isEmailPublic());
		assertTrue(App.getPersonMap().get(202).isPrivateMsgPublic());
	}

	@Test
	public void job8_attendeesPagedFromTheServer_searchedOnTheServer_profileOffersAMessage() throws Exception {
		// An existing account whose attendee list has more than one page.
		MainActivity main = Flow.signIn("anna@example.com", "anna1234");
		open(main, 2);
		PeopleFragment people = (PeopleFragment) content(main);
		ListView list = (ListView) people.getView().findViewById(R.id.listview);
		// The first page gives ten person rows.
		Backend.idleUntil(() -> rows(list) == 10);
		// scroll to the end until no more pages come
		int shown;
		// Each round scrolls ten list heights, which reaches the footer and asks for the next
		// page, then waits. The loop stops when a round adds no rows: for example 10, then 20,
		// then 23, then 23 again ends it.
		do {
			shown = rows(list);
			for (int i = 0; i < 10; i++) {
				list.scrollListBy(list.getHeight());
			}
			Backend.idleFor(500);
		} while (rows(list) > shown);
		assertTrue(rows(list) > 10);
		assertTrue(names(list).contains("Leo Moreau"));

		// back at the top, a refresh leaves more pages to load; a search then shows its short
		// result, and no page replaces it
		list.setSelection(0);
		Backend.idleFor(100);
		Flow.clickMenu(main, R.id.people_refresh);
		Backend.idleUntil(() -> rows(list) == 10);
		Flow.clickMenu(main, R.id.people_search);
		Backend.idleFor(200);
		// This search runs on the server and gives a single row.
		people.search.setText("carter");
		Backend.idleUntil(() -> names(list).equals("Ben Carter"));
		// The extra wait gives any late page time to arrive; the assertion then checks that none
		// replaced the search result.
		Backend.idleFor(500);
		assertEquals("Ben Carter", names(list));
		rowOf(list, "Ben Carter").performClick();
		ProfileActivity profile = Flow.waitFor(ProfileActivity.class);
		assertEquals("Ben Carter", text(profile.getWindow().getDecorView(), R.id.user_profile_nick_text));
		profile.findViewById(R.id.user_profile_private_msg_btn).performClick();
		// The conversation is opened with person id 102, Ben Carter's id in the attendee data.
		assertEquals(102, Flow.waitFor(PrivateConversationActivity.class).getIntent().getIntExtra("id", 0));
	}

	/**
	 * The attendee list gets over failed requests: one failing after the screen was left, an
	 * unreadable cache (Reload is offered), a later page lost with the connection (the next scroll
	 * loads it) and an error reply (coming back to the list asks again).
	 */
	@Test
	public void job8_attendeesGetOverFailedRequests() throws Exception {
		MainActivity main = Flow.signIn(signUp(), PASSWORD);
		// While this latch is held, the first attendee request is kept from completing; counting
		// down lets it fail.
		CountDownLatch left = new CountDownLatch(1);
		// Attendee requests are held and then fail; the selector that holdRequests returns is set
		// back as the default in finally, so later requests go through again.
		ProxySelector network = Backend.holdRequests("person_type=attendee", left, true);
		try {
			// the first page fails after the user went on to the speakers
			open(main, 2);
			// The user moves on to the speakers before the attendee request ends.
			open(main, 1);
			left.countDown();
			Backend.idleFor(300);
			// The request that failed after the screen was left must show no warning dialog.
			assertFalse(ShadowDialog.getLatestDialog() instanceof WarningDialog && ShadowDialog.getLatestDialog().isShowing());

			// coming back, the first page fails again and the cache can't be read
			Files.write(new File(SDCardUtil.getContentDir(main), "attendees.json").toPath(), new byte[0]);
			open(main, 2);
			// With both the server and the cache failing, the warning dialog is shown.
			Backend.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof WarningDialog && ShadowDialog.getLatestDialog().isShowing());
		} finally {
			ProxySelector.setDefault(network);
		}
		// The dialog's OK button reloads; requests now go through, so the first page of ten
		// arrives.
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_ok_btn).performClick();
		ListView list = (ListView) content(main).getView().findViewById(R.id.listview);
		Backend.idleUntil(() -> rows(list) == 10);

		// the second page is lost with the connection
		network = Backend.holdRequests("person_type=attendee", new CountDownLatch(0), true);
		try {
			// This scroll asks for the second page, which fails.
			toTheEnd(list);
		} finally {
			ProxySelector.setDefault(network);
		}
		// The same scroll with requests going through again must load the lost page.
		toTheEnd(list);
		Backend.idleUntil(() -> rows(list) > 10);

		// the session ends on another device
		list.setSelection(0);
		Backend.idleFor(100);
		// After this the stored token no longer names a live session on the server.
		signOutElsewhere(token());
		// Toasts are counted, not read, because one text is expected twice: once for the refresh
		// and once for coming back to the list.
		int toasts = ShadowToast.shownToastCount();
		Flow.clickMenu(main, R.id.people_refresh);
		Backend.idleUntil(() -> ShadowToast.shownToastCount() == toasts + 1);
		open(main, 1);
		// Leaving and coming back to the attendees must ask the server again and show a second
		// toast.
		open(main, 2);
		Backend.idleUntil(() -> ShadowToast.shownToastCount() == toasts + 2);
		assertEquals("Your session has expired, please sign in again", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void job16_settingsEditProfileSavedToTheServer_thenLogout() throws Exception {
		MainActivity main = Flow.signIn(signUp(), PASSWORD);
		MenuListFragment menu = menu(main);
		// Entry 10 opens the settings dialog.
		open(main, 10);
		ShadowDialog.getLatestDialog().findViewById(R.id.settings_dialog_edit_btn).performClick();
		// The started intent is peeked, not taken, and kept so that the result can be delivered to
		// main below.
		Intent editIntent = shadowOf(main).peekNextStartedActivityForResult().intent;
		EditProfileActivity edit = Flow.waitFor(EditProfileActivity.class);
		EditText first = (EditText) edit.findViewById(R.id.edit_profile_first_name);
		// The form is filled from the server's profile, whose first name signUp set to "Old".
		Backend.idleUntil(() -> first.getText().toString().equals("Old"));
		first.setText("Newfirst");
		ViewGroup tags = (ViewGroup) edit.findViewById(R.id.edit_profile_tags);
		// The tags checked on the server below are "webrtc" then "rust", after this tap on the
		// first tag and the added tag.
		tags.getChildAt(0).performClick();
		((EditText) edit.findViewById(R.id.edit_profile_new_tag)).setText("rust");
		edit.findViewById(R.id.edit_profile_add_tag_btn).performClick();
		((CheckBox) edit.findViewById(R.id.edit_profile_email_public)).setChecked(true);

		edit.findViewById(R.id.edit_profile_picture_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.add_picture_dialog_camera_btn).performClick();
		// The picture dialog's camera button must start an image-capture intent for a result.
		ShadowActivity.IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		// A 40 by 30 bitmap comes back in the "data" extra, where the camera puts its small
		// picture.
		shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// The picture counts as saved only when its toast shows; saving the profile before that
		// could leave is_avatar_set at 0.
		Backend.idleUntil(() -> edit.getString(R.string.picture_saved).equals(ShadowToast.getTextOfLatestToast()));
		edit.findViewById(R.id.edit_profile_save).performClick();
		// Save ends the screen only after the server's reply, so the test waits for it to finish.
		Backend.idleUntil(edit::isFinishing);
		// Robolectric doesn't deliver the result back by itself; the edit screen's result code
		// goes to main here, and the menu header then shows the new name.
		shadowOf(main).receiveResult(editIntent, shadowOf(edit).getResultCode(), null);
		assertEquals("Newfirst Name", menu.userName.getText().toString());

		// The profile is read back from the server to check that the changes were stored there.
		JSONObject me = new JSONObject(call(NetworkUtils.PROFILE_SERVICE, null, token())).getJSONObject("data");
		assertEquals("Newfirst", me.getString("person_first_name"));
		assertEquals("[\"webrtc\",\"rust\"]", me.getJSONArray("tags").toString());
		assertEquals(1, me.getInt("is_email_public"));
		assertEquals(1, me.getInt("is_avatar_set"));

		// Kept, because logout clears the stored token, and the old one is tested on the server
		// afterwards.
		String token = token();
		open(main, 10);
		ShadowDialog.getLatestDialog().findViewById(R.id.settings_dialog_logout_btn).performClick();
		Backend.idleUntil(() -> token().isEmpty());
		// Logout also resets the stored user id to -1.
		assertEquals(-1, PreferencesUtil.getInt("USER_ID"));
		// The server no longer accepts the old token: its profile reply carries an error with code
		// 3 instead of data.
		assertEquals(3, new JSONObject(call(NetworkUtils.PROFILE_SERVICE, null, token)).getJSONObject("error").getInt("code"));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void job21_tabletShowsTheDetailsOfAListItemInTheRightPane() throws Exception {
		// The xlarge-land qualifier gives MainActivity its right pane, which starts with the first
		// session.
		MainActivity main = enter();
		assertTrue(main.contentDetails != null);
		assertTrue(details(main) instanceof SessionFragment);
		assertEquals("Opening keynote", text(details(main).getView(), R.id.session_name));
		// Group 3 replaces the pane's session in place.
		shownDay((ViewPager) main.findViewById("VP".hashCode())).performItemClick(null, 3, 3);
		Backend.idleFor(200);
		assertEquals("Signalling without tears", text(details(main).getView(), R.id.session_name));

		open(main, 1);
		ListView list = (ListView) content(main).getView().findViewById(R.id.listview);
		rowOf(list, "Lea Chen").performClick();
		Backend.idleFor(200);
		assertTrue(details(main) instanceof ProfileFragment);
		assertEquals("Lea Chen", text(details(main).getView(), R.id.user_profile_nick_text));
		// A list item on a tablet opens in the pane, so no activity is started.
		assertEquals(null, Flow.app().getNextStartedActivity());
	}

	/** Job 21: the right pane's session, web page and slide decks come back when the system restores the screen. */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void job21_theRightPaneComesBackWhenTheSystemRestoresTheScreen() throws Exception {
		// The welcome screen's button5 is the same entry without an account that enter uses.
		Flow.start(WelcomeActivity.class).findViewById(R.id.button5).performClick();
		Intent intent = Flow.app().getNextStartedActivity();
		// The activity is built by hand to keep its controller, which Flow.restored needs to save
		// its state and build the next one.
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, intent).setup();
		Backend.idleUntil(() -> details(first.get()) instanceof SessionFragment);
		// In-memory state is dropped before the restore, so the pane must be rebuilt from saved
		// state.
		Flow.newProcess();
		ActivityController<MainActivity> second = Flow.restored(first, intent);
		assertEquals("Opening keynote", text(details(second.get()).getView(), R.id.session_name));
		// Entry 4 puts a web page in the pane, which must also survive the next restore.
		open(second.get(), 4);
		assertTrue(details(second.get()) instanceof SocialWebViewFragment);
		ActivityController<MainActivity> third = Flow.restored(second, intent);
		// Entry 9 loads the slide decks into the pane.
		open(third.get(), 9);
		Backend.idleUntil(() -> details(third.get()) instanceof SessionSlideDecsFragment);
		MainActivity main = Flow.restored(third, intent).get();
		Backend.idleFor(300);
		// After the slide decks are restored, the pane again shows the first session.
		assertEquals("Opening keynote", text(details(main).getView(), R.id.session_name));
	}

	/** Job 21: a favourite's reply that lands after another session took the right pane is still kept. */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void job21_aFavouriteReplyAfterAnotherSessionIsShownIsKept() throws Exception {
		MainActivity main = Flow.signIn(signUp(), PASSWORD);
		Backend.idleUntil(() -> details(main) instanceof SessionFragment);
		// The favourite request is sent, then another session takes the pane before the reply can
		// land.
		details(main).getView().findViewById(R.id.session_btn_add_favourites).performClick();
		shownDay((ViewPager) main.findViewById("VP".hashCode())).performItemClick(null, 3, 3);
		Backend.idleFor(500);
		assertEquals("Signalling without tears", text(details(main).getView(), R.id.session_name));
		// The late reply must still be kept: the server has session 10 as favourite.
		assertEquals(1, serverSession(10).getInt("session_is_favourite"));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void job21_aProfileOffersNoEmailThatIsNotPublic() throws Exception {
		MainActivity main = Flow.signIn("ben@example.com", "ben12345");
		open(main, 2);
		ListView list = (ListView) content(main).getView().findViewById(R.id.listview);
		Backend.idleUntil(() -> rows(list) == 10);
		rowOf(list, "Ben Carter").performClick();
		Backend.idleFor(200);
		assertEquals("Ben Carter", text(details(main).getView(), R.id.user_profile_nick_text));
		// Ben Carter's e-mail isn't public, so his profile hides the e-mail button.
		assertEquals(View.GONE, details(main).getView().findViewById(R.id.user_profile_email_btn).getVisibility());
	}

	/** Attendees that failed to load load again when the tablet turns, with the progress on the turned screen. */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void job21_turningAfterAFailedAttendeeLoadShowsTheProgressOnTheTurnedScreen() throws Exception {
		MainActivity main = Flow.signIn("ben@example.com", "ben12345");
		// A latch at zero makes the attendee requests fail at once, which shows the warning.
		ProxySelector network = Backend.holdRequests("person_type=attendee", new CountDownLatch(0), true);
		try {
			open(main, 2);
			Backend.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof WarningDialog);
		} finally {
			ProxySelector.setDefault(network);
		}
		// Recreating stands for turning the tablet; requests go through again.
		main.recreate();
		Backend.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// The dialog's context wraps the activity that owns it; that activity must be the new one,
		// not the destroyed one.
		Activity owner = (Activity) ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext();
		assertFalse(owner.isDestroyed());
	}

	@Test
	public void loginGate_messagesFeedbackAttendeesNeedAUser_signingInOpensTheChosenEntry() throws Exception {
		MainActivity main = enter();
		// speakers need no user
		Dialog before = ShadowDialog.getLatestDialog();
		open(main, 1);
		assertSame(before, ShadowDialog.getLatestDialog());
		assertEquals(PeopleFragment.SPEAKERS, ((PeopleFragment) content(main)).getPeopleType());
		// Entries 3 and 6 need a user; after each dismissal the speakers stay in the pane.
		for (int entry : new int[] { 3, 6 }) {
			open(main, entry);
			assertLoginDialog().dismiss();
			assertEquals(PeopleFragment.SPEAKERS, ((PeopleFragment) content(main)).getPeopleType());
		}
		open(main, 2);
		// The login dialog's OK button opens the welcome screen, which carries the chosen entry as
		// "pos".
		assertLoginDialog().findViewById(R.id.warning_dialog_ok_btn).performClick();
		WelcomeActivity welcome = Flow.waitFor(WelcomeActivity.class);
		assertEquals(2, welcome.getIntent().getIntExtra("pos", -1));
		// button3 leads to the sign-in screen.
		welcome.findViewById(R.id.button3).performClick();
		SignInActivity signIn = Flow.waitFor(SignInActivity.class);
		((EditText) signIn.findViewById(R.id.sign_in_email)).setText("ben@example.com");
		((EditText) signIn.findViewById(R.id.sign_in_password)).setText("ben12345");
		Flow.clickMenu(signIn, R.id.sign_in);
		MainActivity signedIn = Flow.waitFor(MainActivity.class);
		Backend.idleFor(200);
		// After sign-in the main screen opens the entry chosen before, the attendees, not the
		// schedule.
		assertEquals(PeopleFragment.ATTENDEES, ((PeopleFragment) content(signedIn)).getPeopleType());
	}

	/**
	 * The schedule reloads only on a newer version: the same version keeps the list and the
	 * favourites held on the device; a newer one brings the server's list and favourites.
	 */
	@Test
	public void scheduleVersion_sameKeepsTheListAndLocalFavourites_newerReloadsWithTheServers() throws Exception {
		MainActivity main = Flow.signIn(signUp(), PASSWORD);
		Backend.idleFor(500);
		List<Session> loaded = App.getSessionList();
		int version = PreferencesUtil.getInt("SESSION_VERSION");
		// An empty form still makes the request a POST, marking session 11 a favourite only on the
		// server.
		call(NetworkUtils.SESSION_SERVICE + "/11/favourite", "", token());

		// reopenSchedule makes the schedule ask for the version again; with the version unchanged
		// the same list object stays and no favourites are fetched.
		reopenSchedule(main);
		assertSame(loaded, App.getSessionList());
		assertEquals("", favourites(main));

		// Posting a question is the change that the next assertion expects to raise the schedule
		// version by one.
		call(NetworkUtils.SESSION_SERVICE + "/13/questions", "message=Which+browser%3F", token());
		reopenSchedule(main);
		// A newer version replaces the list and brings the server's favourites, so session 11 now
		// shows.
		assertNotSame(loaded, App.getSessionList());
		assertEquals(version + 1, PreferencesUtil.getInt("SESSION_VERSION"));
		assertEquals("Signalling without tears", favourites(main));
	}

	/** A session that expired on the server (signed out elsewhere): the schedule's reply sends the app back to the start. */
	@Test
	public void scheduleWithAnExpiredSessionGoesBackToTheStart() throws Exception {
		MainActivity main = Flow.signIn(signUp(), PASSWORD);
		Backend.idleFor(500);
		// The schedule's next reply tells the app that the session has ended.
		signOutElsewhere(token());
		reopenSchedule(main);
		assertTrue(main.isFinishing());
		// The app finishes the main screen, starts StartActivity and clears the stored token.
		assertEquals(StartActivity.class.getName(), Flow.app().getNextStartedActivity().getComponent().getClassName());
		assertEquals("", token());
	}

	/**
	 * The system starts the app again on the main screen, so no sessions are in memory: the schedule
	 * comes from the cached file when the server says the version is current, and "now" waits for it.
	 */
	@Test
	public void scheduleRestoredWithNothingInMemoryShowsTheCachedDays() throws Exception {
		// Entering once writes the schedule files and settings that the restart below reads.
		enter();
		App.setSessionList(null); // a new process: memory is empty, files and settings stay
		MainActivity main = (MainActivity) Flow.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		// The "now" menu item is tapped before the days are loaded and must wait for them instead
		// of failing.
		Flow.clickMenu(main, R.id.schedule_now);
		Backend.idleUntil(() -> main.findViewById("VP".hashCode()) != null
				&& ((ViewPager) main.findViewById("VP".hashCode())).getAdapter() != null);
		ExpandableListView day = shownDay((ViewPager) main.findViewById("VP".hashCode()));
		assertEquals("Opening keynote", text(row(day, 1), R.id.element_schedule_row_title));
	}

	// ---- helpers ----

	private static MainActivity enter() throws Exception {
		// Enters without an account and waits until the pager has an adapter, that is until the
		// schedule has loaded.
		Flow.start(WelcomeActivity.class).findViewById(R.id.button5).performClick();
		MainActivity main = Flow.waitFor(MainActivity.class);
		Backend.idleUntil(() -> main.findViewById("VP".hashCode()) != null
				&& ((ViewPager) main.findViewById("VP".hashCode())).getAdapter() != null);
		return main;
	}

	private static MenuListFragment menu(MainActivity main) {
		// content_frame holds the sliding menu.
		return (MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Taps a row of the sliding menu. */
	private static void open(MainActivity main, int position) throws Exception {
		ListView list = menu(main).getListView();
		// The row view is built and passed in, as the list does for a real tap; the wait covers
		// the fragment swap.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Backend.idleFor(300);
	}

	/** Scrolls the list to its end, as a user's swipes do. */
	private static void toTheEnd(ListView list) throws Exception {
		// Ten heights reach the end of any page loaded here, where the load-more footer asks for
		// the next one.
		for (int i = 0; i < 10; i++) {
			list.scrollListBy(list.getHeight());
		}
		Backend.idleFor(300);
	}

	/**
	 * content_main is the left or only pane; content_main_details is the tablet's right pane.
	 */
	private static Fragment content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_main);
	}

	private static Fragment details(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_main_details);
	}

	private static void reopenSchedule(MainActivity main) throws Exception {
		// Going to the speakers and back rebuilds the schedule, which asks the server for the
		// version again.
		open(main, 1);
		open(main, 0);
		Backend.idleFor(700);
	}

	/** Titles of the sessions in the favourites list, the action-bar tab's list view. */
	private static String favourites(MainActivity main) throws Exception {
		((TabHost) main.getSupportActionBar().getCustomView().findViewById(android.R.id.tabhost)).setCurrentTab(1);
		Backend.idleFor(200);
		ListView list = (ListView) content(main).getView().findViewById(R.id.schedule_list);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row.findViewById(R.id.element_schedule_row_title) != null) {
				titles.append(titles.length() > 0 ? " " : "").append(text(row, R.id.element_schedule_row_title));
			}
		}
		return titles.toString();
	}

	/** The list of the day page on screen (the pager adds pages at index 0, so not by index). */
	private static ExpandableListView shownDay(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The page whose left edge equals the pager's scroll offset is the one on screen.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return (ExpandableListView) pager.getChildAt(i).findViewById(R.id.schedule_list);
			}
		}
		// Fails the test if no page lines up with the scroll offset.
		throw new AssertionError("no page shown");
	}

	private static View row(ExpandableListView list, int group) {
		// A new group view is built each call, collapsed, with no view to reuse.
		return list.getExpandableListAdapter().getGroupView(group, false, null, list);
	}

	private static int colour(View row) {
		// Throws if the colour bar's background isn't a plain colour.
		return ((ColorDrawable) row.findViewById(R.id.element_schedule_row_color).getBackground()).getColor();
	}

	private static int categoryColour(int sessionId) {
		// get() throws if no session has this id, failing the test.
		Session session = App.getSessionList().stream().filter(s -> s.getId() == sessionId).findFirst().get();
		return ActionBarUtil.getColorCategory(session.getCategoryId()).getColor();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Person rows of a people list (section headers and the load-more footer left out). */
	private static int rows(ListView list) {
		int rows = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Rows without a nick view, such as headers and the footer, count for nothing; null
			// rows are skipped.
			rows += row != null && row.findViewById(R.id.element_user_nick_text) != null ? 1 : 0;
		}
		return rows;
	}

	private static String names(ListView list) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row != null && row.findViewById(R.id.element_user_nick_text) != null) {
				// Names are joined with single spaces in list order, so a test can compare the
				// whole list at once.
				names.append(names.length() > 0 ? " " : "").append(text(row, R.id.element_user_nick_text));
			}
		}
		return names.toString();
	}

	private static View rowOf(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row.findViewById(R.id.element_user_nick_text) != null && text(row, R.id.element_user_nick_text).equals(name)) {
				return row;
			}
		}
		// Fails the test if no person row shows this name.
		throw new AssertionError(name + " is not listed");
	}

	private static Dialog assertLoginDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The title must be the login text; another warning dialog would fail here.
		assertEquals(dialog.getContext().getString(R.string.login_dialog_title), text(dialog.getWindow().getDecorView(), R.id.warning_dialog_title));
		return dialog;
	}

	private static String token() {
		return PreferencesUtil.getString(PreferencesUtil.USER_TOKEN);
	}

	/** A new account on the stand-in, so that its favourites and profile start empty. */
	private static String signUp() throws Exception {
		Flow.fresh();
		// The nano time makes each email new, so every call makes a separate account.
		String email = "b" + System.nanoTime() + "@example.com";
		// No token: sign-up needs none. The password is sent as its Sha1 hash.
		call(NetworkUtils.SIGNUP_SERVICE, "email=" + email + "&password=" + Sha1.getHash(PASSWORD)
				+ "&person_first_name=Old&person_last_name=Name", null);
		return email;
	}

	private static JSONObject serverSession(int id) throws Exception {
		// Reads the schedule as the current user, so each session's favourite flag is that user's.
		JSONArray sessions = new JSONObject(call(NetworkUtils.SCHEDULE_SERVICE, null, token())).getJSONObject("data").getJSONArray("session");
		for (int i = 0; i < sessions.length(); i++) {
			if (sessions.getJSONObject(i).getInt("session_id") == id) {
				return sessions.getJSONObject(i);
			}
		}
		throw new AssertionError("no session " + id);
	}

	/** The same person signs out on another device, which ends the session that the token stands for. */
	private static void signOutElsewhere(String token) throws Exception {
		// Deleting the device named "other" with this token ends the session the token names;
		// anything but 200 fails.
		HttpURLConnection connection = (HttpURLConnection) new URL(NetworkUtils.DELETE_DEVICE + "other").openConnection();
		connection.setRequestMethod("DELETE");
		connection.setRequestProperty("X-User-Token", token);
		assertEquals(200, connection.getResponseCode());
	}

	/** A plain request to the stand-in, as the given user. */
	private static String call(String url, String form, String token) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// A null token sends the request with no user.
		if (token != null) {
			connection.setRequestProperty("X-User-Token", token);
		}
		// A non-null form, even an empty one, makes the request a POST.
		if (form != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes("UTF-8"));
		}
		// Error replies of 400 and above are read from the error stream, so their JSON body is
		// returned instead of an exception.
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
