/*
 * Drives the app under Robolectric against the local Python server that Backend manages. Each test
 * either enters without an account or signs up a new person over plain HTTP and then signs in. It
 * then taps through menu entries and screens, runs the main looper with Backend until a reply has
 * visibly landed, and checks the views. Where the server stores something, the test reads it back
 * with get, using the token that signUpAndIn saved. Texts that a test posts carry System.nanoTime,
 * so a read-back can't match text that an earlier test left on the same server process.
 */
package com.talnomex.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Sha1;
import com.jalvito.util.WarningDialog;
import com.jalvito.view.TouchImageView;
import com.talnomex.conference.activity.*;
import com.talnomex.conference.fragment.MenuListFragment;
import com.talnomex.conference.fragment.TwitterFragment;
import com.talnomex.webrtc2014.R;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Socials, event info, feedback, floor plan, ask the speaker and places (jobs 10-13, 18, 20). */
@RunWith(RobolectricTestRunner.class)
public class EventInfoAndFeedbackTest {

	/**
	 * Base of the API paths used for read-backs, such as /feedback and /session/10/questions.
	 */
	private static final String EVENT = "http://eventhub.example/api/v2";

	/** The signed-up person's token, for reading back what the server holds. */
	private String token;

	/** Job 10: the event's tweets, signing in to Twitter on the first tweet, then tweeting with the stored token. */
	@Test
	public void twitterShowsTheFeedSignsInAndTweetsWithTheEventTag() throws Exception {
		MainActivity main = enter();
		menu(main, 4);
		main.findViewById(R.id.social_twitter).performClick();
		TwitterActivity twitter = Flow.waitFor(TwitterActivity.class);
		WebView web = (WebView) twitter.findViewById(R.id.tweets_webview);
		ShadowWebView shadow = shadowOf(web);
		// The first URL the feed WebView loaded is the feed; fetched directly, it must be a page
		// whose heading is the tag stored under TWEET_TAG.
		String feed = shadow.getLastLoadedUrl();
		String tag = PreferencesUtil.getString("TWEET_TAG");
		assertTrue(get(feed, null).contains("<h1>" + tag + "</h1>"));

		// nanoTime keeps the text unique, so the later feed check can't match a tweet left by
		// another run.
		String first = "First " + System.nanoTime();
		((EditText) twitter.findViewById(R.id.tweets_edit_text)).setText(first);
		// With no token stored, sending must open the sign-in page instead of tweeting, so the
		// test waits for the WebView to load an /oauth/authorize address.
		twitter.findViewById(R.id.tweets_send_btn).performClick();
		Backend.idleUntil(() -> shadow.getLastLoadedUrl().contains("/oauth/authorize"));
		// the sign-in page lets the user in by redirecting to the app's callback, which the WebView hands to its client
		String callback = get(shadow.getLastLoadedUrl(), null);
		assertTrue(callback.startsWith("oauth://twitter?") && callback.contains("oauth_verifier="));
		// Handing the callback to the client, as the WebView would, lets the app finish signing in
		// and send the pending tweet; one toast marks the reply.
		shadow.getWebViewClient().shouldOverrideUrlLoading(web, callback);
		Backend.idleUntil(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(twitter.getString(R.string.tweet_sent), ShadowToast.getTextOfLatestToast());
		// After the tweet the WebView is back on the feed it started with, and a token is stored.
		assertEquals(feed, shadow.getLastLoadedUrl());
		assertFalse(PreferencesUtil.getString(TwitterFragment.TWITTER_TOKEN).isEmpty());

		String second = "Second " + System.nanoTime();
		((EditText) twitter.findViewById(R.id.tweets_edit_text)).setText(second);
		// With a token stored, the second send posts at once; the test waits for no sign-in page,
		// only for the second toast.
		twitter.findViewById(R.id.tweets_send_btn).performClick();
		Backend.idleUntil(() -> ShadowToast.shownToastCount() == 2);
		String page = get(feed, null);
		// Each tweet appears on the feed as the tag, a space and the text.
		assertTrue(page.contains(tag + " " + first) && page.contains(tag + " " + second));
	}

	/**
	 * Job 10 failures: a link in the feed opens in the page, a failed sign-in stores nothing and says
	 * so, signing in with an empty box asks for a text, and a tweet that the server rejects is not
	 * called sent.
	 */
	@Test
	public void twitterOpensLinksAndTellsAFailedSignInAndARejectedTweet() throws Exception {
		MainActivity main = enter();
		menu(main, 4);
		main.findViewById(R.id.social_twitter).performClick();
		TwitterActivity twitter = Flow.waitFor(TwitterActivity.class);
		WebView web = (WebView) twitter.findViewById(R.id.tweets_webview);
		ShadowWebView shadow = shadowOf(web);
		WebViewClient client = shadow.getWebViewClient();
		String feed = shadow.getLastLoadedUrl();
		// false means the WebView loads the link itself, so a second feed page opens inside the
		// screen.
		assertFalse(client.shouldOverrideUrlLoading(web, feed + "&page=2"));

		// An empty box still starts the sign-in, because no token is stored yet.
		twitter.findViewById(R.id.tweets_send_btn).performClick();
		Backend.idleUntil(() -> shadow.getLastLoadedUrl().contains("/oauth/authorize"));
		// Replacing the verifier with 0 makes a callback the server refuses; the client must still
		// claim it by returning true, show tweet_not_sent and store nothing.
		String wrong = get(shadow.getLastLoadedUrl(), null).replaceAll("oauth_verifier=\\w+", "oauth_verifier=0");
		assertTrue(client.shouldOverrideUrlLoading(web, wrong));
		Backend.idleUntil(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(twitter.getString(R.string.tweet_not_sent), ShadowToast.getTextOfLatestToast());
		assertTrue(PreferencesUtil.getString(TwitterFragment.TWITTER_TOKEN).isEmpty());
		assertEquals(feed, shadow.getLastLoadedUrl());

		twitter.findViewById(R.id.tweets_send_btn).performClick();
		Backend.idleUntil(() -> shadow.getLastLoadedUrl().contains("/oauth/authorize"));
		// The unchanged callback signs in; the box is still empty, so the app asks for a text but
		// keeps the token.
		client.shouldOverrideUrlLoading(web, get(shadow.getLastLoadedUrl(), null));
		Backend.idleUntil(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(twitter.getString(R.string.type_in_message), ShadowToast.getTextOfLatestToast());
		assertFalse(PreferencesUtil.getString(TwitterFragment.TWITTER_TOKEN).isEmpty());

		// a stored token that the server no longer knows
		PreferencesUtil.putString(TwitterFragment.TWITTER_TOKEN, "at-revoked");
		// A new screen opened from the still-open main screen reads the revoked token and sends at
		// once; the refusal must leave the text in the box and keep it off the feed.
		main.findViewById(R.id.social_twitter).performClick();
		TwitterActivity again = Flow.waitFor(TwitterActivity.class);
		EditText box = (EditText) again.findViewById(R.id.tweets_edit_text);
		String text = "Rejected " + System.nanoTime();
		box.setText(text);
		again.findViewById(R.id.tweets_send_btn).performClick();
		Backend.idleUntil(() -> ShadowToast.shownToastCount() == 3);
		assertEquals(again.getString(R.string.tweet_not_sent), ShadowToast.getTextOfLatestToast());
		assertEquals(text, box.getText().toString());
		assertFalse(get(feed, null).contains(text));
	}

	/** Job 10: the Facebook and event web pages. */
	@Test
	public void socialRowsOpenTheFacebookAndEventPages() throws Exception {
		MainActivity main = enter();
		menu(main, 4);
		int[] rows = { R.id.social_facebook, R.id.social_starpin };
		String[] prefs = { "FACEBOOK_URL", "STARPIN_URL" };
		// rows and prefs are parallel arrays: the i-th row must load exactly the URL stored under
		// the i-th preference, and that page must name the event.
		for (int i = 0; i < rows.length; i++) {
			main.findViewById(rows[i]).performClick();
			Activity page = Flow.waitFor(SocialWebViewActivity.class);
			String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
			assertEquals(PreferencesUtil.getString(prefs[i]), url);
			assertTrue(get(url, null).contains("WebRTC Conference 2014"));
		}
	}

	/** Job 11: about, contacts, directions (list → place), floor plan, sponsors → details, exhibitors. */
	@Test
	public void eventInfoOpensEachPart() throws Exception {
		MainActivity main = enter();
		menu(main, 5);
		// The test taps nothing until the about button is clickable, which it takes as the sign
		// that event info's reply has landed.
		Backend.idleUntil(() -> main.findViewById(R.id.event_info_about_btn).isClickable());

		main.findViewById(R.id.event_info_about_btn).performClick();
		Activity about = Flow.waitFor(EventInfoAboutActivity.class);
		assertEquals("WebRTC Conference 2014", text(about, R.id.event_info_about_title));
		// Every part is checked twice, on the screen as opened and on the one Flow.reopened
		// returns, which must show the same content.
		assertEquals("WebRTC Conference 2014", text(Flow.reopened(about), R.id.event_info_about_title));

		main.findViewById(R.id.event_info_contact_btn).performClick();
		Activity contacts = Flow.waitFor(EventInfoContactsActivity.class);
		ViewGroup contactList = (ViewGroup) contacts.findViewById(R.id.event_info_contacts_list);
		assertEquals(2, contactList.getChildCount());
		assertEquals("Registration desk", text(contactList.getChildAt(0), R.id.element_contacts_row_title));
		assertEquals(2, ((ViewGroup) Flow.reopened(contacts).findViewById(R.id.event_info_contacts_list)).getChildCount());

		main.findViewById(R.id.event_info_directions_btn).performClick();
		SherlockFragmentActivity map = Flow.waitFor(EventInfoMapActivity.class);
		// find matches the marker's title and address joined by a line break, and looks only among
		// shown views.
		find(map.getWindow().getDecorView(), "Riverside Hotel\nWybrzeze 5, Warsaw").performClick(); // a marker on the map
		Activity place = Flow.waitFor(EventInfoPlaceActivity.class);
		assertEquals("Riverside Hotel", text(place, R.id.directions_info_title));
		assertEquals("Riverside Hotel", text(Flow.reopened(place), R.id.directions_info_title));
		ActionBar bar = map.getSupportActionBar();
		// The second tab holds the list of places; idleFor(0) runs the looper once so that the
		// tab's content is in place before its rows are counted.
		bar.selectTab(bar.getTabAt(1));
		Backend.idleFor(0);
		assertEquals(2, ((ViewGroup) map.findViewById(R.id.places_list_container)).getChildCount());
		// findViewById returns the first matching row button in the list, which must open the Expo
		// Centre place.
		map.findViewById(R.id.element_directions_row_btn).performClick();
		assertEquals("Expo Centre", text(Flow.waitFor(EventInfoPlaceActivity.class), R.id.directions_info_title));
		// The reopened map must still show the same marker.
		assertNotNull(find(Flow.reopened(map).getWindow().getDecorView(), "Riverside Hotel\nWybrzeze 5, Warsaw"));

		main.findViewById(R.id.event_info_floorplan_btn).performClick();
		// The floor plan opened from event info must arrive with an image set.
		assertNotNull(((ImageView) Flow.waitFor(ImagePinchActivity.class).findViewById(R.id.touchimageview)).getDrawable());

		main.findViewById(R.id.event_info_sponsors_btn).performClick();
		Activity sponsors = Flow.waitFor(EventInfoSponsorsActivity.class);
		assertEquals(4, ((ListView) sponsors.findViewById(R.id.schedule_list)).getCount()); // two groups, a sponsor each
		assertEquals(4, ((ListView) Flow.reopened(sponsors).findViewById(R.id.schedule_list)).getCount());
		// The first sponsor row's image opens details that must show that sponsor's description,
		// on the screen as opened and after reopening.
		sponsors.findViewById(R.id.element_sponsors_row_image_clickable).performClick();
		Activity details = Flow.waitFor(EventInfoSponsorDetailsActivity.class);
		assertEquals("Networks for real-time media.", text(details, R.id.event_info_sponsor_details_info));
		assertEquals("Networks for real-time media.", text(Flow.reopened(details), R.id.event_info_sponsor_details_info));

		main.findViewById(R.id.event_info_exhibitors_btn).performClick();
		Activity exhibitors = Flow.waitFor(EventInfoSponsorsActivity.class);
		// Exhibitors open the same activity class with a different list of three rows.
		assertEquals(3, ((ListView) exhibitors.findViewById(R.id.schedule_list)).getCount());
	}

	/** Job 11 again: a contact's e-mail goes out as plain text; coming back, the main sponsor opens its details. */
	@Test
	public void eventInfoMailsAContactAsPlainTextAndOpensTheMainSponsorOnReturn() throws Exception {
		MainActivity main = enter();
		menu(main, 5);
		Backend.idleUntil(() -> main.findViewById(R.id.event_info_about_btn).isClickable());
		main.findViewById(R.id.event_info_contact_btn).performClick();
		Flow.waitFor(EventInfoContactsActivity.class).findViewById(R.id.element_contacts_row_email).performClick();
		// getNextStartedActivity takes the intent that the e-mail row fired; its MIME type is the
		// only thing checked.
		assertEquals("text/plain", Flow.app().getNextStartedActivity().getType());

		// Going to menu entry 0 and back to 5 builds event info anew, which is the return the
		// test's name refers to.
		menu(main, 0);
		menu(main, 5);
		Backend.idleUntil(() -> main.findViewById(R.id.event_info_about_btn).isClickable());
		View sponsor = main.findViewById(R.id.event_info_sponsor_avatar_clickable);
		// A raw down and up inside the avatar, instead of performClick, goes through the view's
		// own touch handling; the details must open for sponsor id 1.
		touch(sponsor, MotionEvent.ACTION_DOWN, 5, 5);
		touch(sponsor, MotionEvent.ACTION_UP, 5, 5);
		assertEquals(1, Flow.waitFor(EventInfoSponsorDetailsActivity.class).getIntent().getIntExtra("sponsor_id", -1));
	}

	/**
	 * Job 21 for event info: a sponsor's details in the right pane ask for the logo once; with the
	 * sponsors, a sponsor's details, the map or a place's details in the pane, the screen comes back
	 * after the system ended the app, and after a rotation.
	 */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletSponsorDetailsAskForTheLogoOnce_andEventInfoPanesSurviveARestartAndARotation() throws Exception {
		// button5 enters without signing in; the intent of the main screen it starts is kept, so
		// every rebuild uses the same intent.
		Flow.start(WelcomeActivity.class).findViewById(R.id.button5).performClick();
		Backend.idleUntil(() -> Flow.app().peekNextStartedActivity() != null);
		Intent intent = Flow.app().getNextStartedActivity();
		// Built by hand, so that the controller can be passed to restarted and recreate later.
		ActivityController<MainActivity> screen = eventInfo(Robolectric.buildActivity(MainActivity.class, intent).setup());
		screen.get().findViewById(R.id.event_info_sponsors_btn).performClick();
		// 300 ms lets the sponsors list load into the pane before the restart.
		Backend.idleFor(300);
		// After a restart with the sponsors in the pane, event info is opened again and its reply
		// awaited before the sponsor is tapped.
		screen = eventInfo(restarted(screen, intent));
		MainActivity main = screen.get();
		main.findViewById(R.id.event_info_sponsors_btn).performClick();
		Backend.idleFor(300);
		main.findViewById(R.id.element_sponsors_row_image_clickable).performClick();
		Backend.idleFor(300);
		assertEquals("Networks for real-time media.", text(main, R.id.event_info_sponsor_details_info));
		// The logo requests counted so far; three forced layout passes must add none, so layout
		// alone never asks for the logo again.
		long asked = logoRequests();
		for (int i = 0; i < 3; i++) {
			main.getWindow().getDecorView().requestLayout();
			Backend.idleFor(50);
		}
		assertEquals(asked, logoRequests());

		// The map comes next: open directions, restart, open them again and tap a marker, so that
		// a place's details sit in the pane.
		screen = eventInfo(restarted(screen, intent));
		screen.get().findViewById(R.id.event_info_directions_btn).performClick();
		Backend.idleFor(300);
		screen = eventInfo(restarted(screen, intent));
		MainActivity again = screen.get();
		again.findViewById(R.id.event_info_directions_btn).performClick();
		Backend.idleFor(300);
		find(again.getWindow().getDecorView(), "Riverside Hotel\nWybrzeze 5, Warsaw").performClick();
		Backend.idleFor(300);
		assertEquals("Riverside Hotel", text(again, R.id.directions_info_title));
		// A restart with the place's details in the pane, then a rotation through recreate; the
		// details container must still exist after both.
		screen = restarted(screen, intent);
		Backend.idleFor(300);
		screen.recreate();
		Backend.idleFor(300);
		assertNotNull(screen.get().findViewById(R.id.content_main_details));
	}

	/** Job 12: overall questions and session rates, sent to the server and shown as answered. */
	@Test
	public void feedbackQuestionsAndRatesAreSentAndShownAnswered() throws Exception {
		// Signing up yields the token that is needed to read the stored answers back.
		MainActivity main = signUpAndIn();
		menu(main, 6);
		Backend.idleUntil(() -> main.findViewById(R.id.feedback_overall).isClickable());

		main.findViewById(R.id.feedback_overall).performClick();
		Activity questions = Flow.waitFor(QuestionsActivity.class);
		ViewGroup list = (ViewGroup) questions.findViewById(R.id.feedback_list);
		assertEquals(3, list.getChildCount()); // two closed questions, one open
		// Two star ratings and one text, all sent with a single tap.
		rating(list, 0).setRating(4);
		rating(list, 1).setRating(2);
		((EditText) list.getChildAt(2).findViewById(R.id.feedback_row_answer)).setText("The talks");
		questions.findViewById(R.id.feedback_send).performClick();
		// The test waits for the open row's answered mark, and then both closed rows must show it
		// too, so one send answers all three.
		Backend.idleUntil(() -> answered(list, 2));
		assertTrue(answered(list, 0) && answered(list, 1));
		assertEquals(3, ((ViewGroup) Flow.reopened(questions).findViewById(R.id.feedback_list)).getChildCount());

		main.findViewById(R.id.feedback_rate).performClick();
		Activity rates = Flow.waitFor(RatesActivity.class);
		ViewGroup sessions = (ViewGroup) rates.findViewById(R.id.feedback_list);
		assertEquals("Opening keynote", text(sessions.getChildAt(0), R.id.feedback_row_text));
		// The first rate row is the keynote; after 5 stars are sent, that row must show the rated
		// text.
		rating(sessions, 0).setRating(5);
		rates.findViewById(R.id.feedback_send).performClick();
		Backend.idleUntil(() -> answered(sessions, 0));
		assertEquals(rates.getString(R.string.rated), text(sessions.getChildAt(0), R.id.feedback_row_answered));
		assertEquals("Opening keynote", text(Flow.reopened(rates), R.id.feedback_row_text));

		// The server's copy, read with the token: overall answers under closed_questions and
		// open_questions, and session rates under rate_panels, each holding the value entered
		// above.
		JSONObject feedback = new JSONObject(get(EVENT + "/feedback", token)).getJSONObject("data");
		JSONObject overall = feedback.getJSONObject("overall_assessment");
		assertEquals(4, overall.getJSONArray("closed_questions").getJSONObject(0).getInt("question_answer"));
		assertEquals("The talks", overall.getJSONArray("open_questions").getJSONObject(0).getString("question_answer"));
		assertEquals(5, feedback.getJSONArray("rate_panels").getJSONObject(0).getInt("question_rate"));
	}

	/** Job 12 rules: nothing empty is sent, a closed answer goes as its stars, and an answered row takes no new answer. */
	@Test
	public void feedbackSendsOnlyGivenAnswersAndKeepsAnsweredOnes() throws Exception {
		MainActivity main = signUpAndIn();
		menu(main, 6);
		Backend.idleUntil(() -> main.findViewById(R.id.feedback_additional).isClickable());
		main.findViewById(R.id.feedback_additional).performClick();
		Activity questions = Flow.waitFor(QuestionsActivity.class);
		ViewGroup list = (ViewGroup) questions.findViewById(R.id.feedback_list);
		// Row 0 of the additional questions is the closed one and row 1 the open one.
		EditText open = (EditText) list.getChildAt(1).findViewById(R.id.feedback_row_answer);
		String nothing = questions.getString(R.string.feedback_nothing_to_send);

		// Whitespace alone counts as empty, so the send shows the nothing-to-send toast at once,
		// with no reply to wait for.
		open.setText("   ");
		questions.findViewById(R.id.feedback_send).performClick();
		assertEquals(nothing, ShadowToast.getTextOfLatestToast());

		// Only the closed row gets an answer; once it is sent, its rating bar turns into an
		// indicator, while the open row stays unanswered and editable.
		rating(list, 0).setRating(3);
		questions.findViewById(R.id.feedback_send).performClick();
		Backend.idleUntil(() -> answered(list, 0));
		assertTrue(rating(list, 0).isIndicator());
		assertFalse(answered(list, 1));
		assertTrue(open.isEnabled());
		// The server holds 3 for the closed question and an empty string for the open question
		// that was never answered.
		JSONObject additional = new JSONObject(get(EVENT + "/feedback", token)).getJSONObject("data").getJSONObject("additional_questions");
		assertEquals(3, additional.getJSONArray("closed_questions").getJSONObject(0).getInt("question_answer"));
		assertEquals("", additional.getJSONArray("open_questions").getJSONObject(0).getString("question_answer"));

		// the answered question is not sent again
		int toasts = ShadowToast.shownToastCount();
		// A second send must add exactly one toast, the nothing-to-send one, because the answered
		// question is skipped and the open one is still blank.
		questions.findViewById(R.id.feedback_send).performClick();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(nothing, ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Job 12 with the server down: the saved feedback is shown and its spinner goes; a screen left
	 * before its request fails shows nothing.
	 */
	@Test
	public void feedbackWithTheServerDownShowsTheSavedCopyAndALeftScreenStaysQuiet() throws Exception {
		MainActivity main = signUpAndIn();
		menu(main, 6);
		// This first visit lets the app save its copy of the feedback; leaving to menu 0 before
		// stopping the server makes the next visit a fresh load.
		Backend.idleUntil(() -> main.findViewById(R.id.feedback_overall).isClickable());
		menu(main, 0);
		Backend.stop();
		try {
			menu(main, 6);
			// The progress dialog of the offline load, which must be closed once the saved copy
			// fills the screen.
			Dialog progress = ShadowDialog.getLatestDialog();
			Backend.idleUntil(() -> main.findViewById(R.id.feedback_overall).isClickable());
			assertFalse(progress.isShowing());

			// nothing saved, a request still waiting when the user cancels and goes elsewhere
			new File(SDCardUtil.getContentDir(main), "feedback.json").delete();
			menu(main, 0);
			// A bare socket on the freed port 443 accepts the connection but never answers, so the
			// request hangs until the try block closes the socket and the request fails.
			try (ServerSocket waits = new ServerSocket(443, 50, InetAddress.getByName("127.0.0.1"))) {
				menu(main, 6);
				progress = ShadowDialog.getLatestDialog();
				// The progress is cancelled and the screen left while the request is still
				// waiting.
				progress.cancel();
				menu(main, 0);
			}
			Backend.idleFor(500);
			// The cancelled progress must still be the latest dialog, so the screen that was left
			// shows no error.
			assertSame(progress, ShadowDialog.getLatestDialog());
		} finally {
			// start launches the server again, because stop cleared its flag, so later tests in
			// this JVM find it running.
			Backend.start();
		}
	}

	/** Job 13: the floor plan from the menu, zoomed with two fingers. */
	@Test
	public void floorPlanFromTheMenuZooms() throws Exception {
		MainActivity main = enter();
		menu(main, 7);
		TouchImageView plan = (TouchImageView) main.findViewById(R.id.touchimageview);
		assertEquals(320, plan.getDrawable().getIntrinsicWidth()); // the floor_plan.jpg asset
		// Index 0 of the image matrix is the x scale, which at first is the fitted zoom.
		float fit = scale(plan);
		// Spreading the fingers from 20 to 100 px per axis is five times the span; the scale only
		// has to grow past 1.2 times the fit.
		pinch(plan, 20, 100);
		assertTrue(scale(plan) > fit * 1.2f);
	}

	/** TouchImageView rule: zoom stays between the fitted size and maxZoom (5) times it, and a fitted image doesn't move. */
	@Test
	public void floorPlanZoomStaysWithinItsBounds() throws Exception {
		Flow.fresh();
		// Opened on its own, without the main screen.
		Activity activity = Flow.open(new Intent(RuntimeEnvironment.getApplication(), ImagePinchActivity.class));
		TouchImageView plan = (TouchImageView) activity.findViewById(R.id.touchimageview);
		float fit = scale(plan);
		float[] start = values(plan);
		// A one-finger drag 90 px left and 80 px up; index 2 of the matrix, the x translation,
		// must not change at the fitted zoom.
		touch(plan, MotionEvent.ACTION_DOWN, 100, 100);
		touch(plan, MotionEvent.ACTION_MOVE, 10, 20);
		touch(plan, MotionEvent.ACTION_UP, 10, 20);
		assertEquals(start[2], values(plan)[2], 0.01f);
		// Each pinch asks for seven times the span, so ten of them would go far past 5; ending at
		// exactly 5 times the fit shows the cap.
		for (int i = 0; i < 10; i++) {
			pinch(plan, 20, 140);
		}
		assertEquals(5 * fit, scale(plan), 0.01f);
		// Five pinches inward, each to a seventh of the span, would go far below the fit; the
		// scale must stop at the fit.
		for (int i = 0; i < 5; i++) {
			pinch(plan, 140, 20);
		}
		assertEquals(fit, scale(plan), 0.01f);
	}

	/** Floor plan rule: when the system re-creates the screen (a rotation), the plan shows again. */
	@Test
	public void floorPlanShowsAgainWhenTheScreenIsRecreated() throws Exception {
		Flow.fresh();
		ActivityController<ImagePinchActivity> screen = Robolectric.buildActivity(ImagePinchActivity.class).setup();
		// recreate destroys and rebuilds the activity as a rotation does; the plan must be set
		// again at 320 px wide.
		screen.recreate();
		assertEquals(320, ((ImageView) screen.get().findViewById(R.id.touchimageview)).getDrawable().getIntrinsicWidth());
	}

	/** Job 18: recent and popular questions, a vote, asking a question, and a poll vote. */
	@Test
	public void askTheSpeakerListsVotesAsksAndPolls() throws Exception {
		MainActivity main = signUpAndIn();
		SherlockFragmentActivity session = questions(main);
		ViewGroup list = (ViewGroup) session.findViewById(R.id.session_questions_list);
		ActionBar bar = session.getSupportActionBar();
		// The second tab must list the slides question first.
		bar.selectTab(bar.getTabAt(1));
		Backend.idleUntil(() -> "Will the slides be shared?".equals(text(list.getChildAt(0), R.id.element_question_message)));

		View up = list.getChildAt(1).findViewById(R.id.element_question_up);
		// The second row's count, parsed by votes; one up-vote must raise it by exactly one and
		// relabel the button.
		int votes = votes(list.getChildAt(1));
		up.performClick();
		Backend.idleUntil(() -> votes(list.getChildAt(1)) == votes + 1);
		assertEquals(session.getString(R.string.upvoted), ((TextView) up).getText().toString());

		// question_add opens the ask screen, which finishes after sending; the first tab must then
		// list the new question first.
		Flow.clickMenu(session, R.id.question_add);
		Activity ask = Flow.waitFor(SendQuestionActivity.class);
		String question = "Is there a recording " + System.nanoTime() + "?";
		((EditText) ask.findViewById(R.id.send_question_text)).setText(question);
		ask.findViewById(R.id.send_question_send).performClick();
		Backend.idleUntil(ask::isFinishing);
		bar.selectTab(bar.getTabAt(0));
		Backend.idleUntil(() -> question.equals(text(list.getChildAt(0), R.id.element_question_message)));

		// The poll for session 10, opened directly; a yes vote must end in the thank-you text.
		Activity poll = Flow.open(new Intent(main, SessionPollActivity.class).putExtra("id", 10).putExtra("name", "Opening keynote"));
		poll.findViewById(R.id.button_yes).performClick();
		Backend.idleUntil(() -> text(poll, R.id.no_data_text).startsWith("Thank you for voting!"));
	}

	/**
	 * Job 18: the questions screen comes back when the system recreates it, takes a reply that lands
	 * after it was closed, and shows the error when its session expired on the server.
	 */
	@Test
	public void askTheSpeakerSurvivesRecreationAndALateReplyAndShowsAFailedLoad() throws Exception {
		MainActivity main = signUpAndIn();
		Intent keynote = new Intent(main, SessionQuestionsActivity.class).putExtra("id", 10).putExtra("name", "Opening keynote");
		ActivityController<SessionQuestionsActivity> screen = Robolectric.buildActivity(SessionQuestionsActivity.class, keynote).setup();
		// The screen is recreated before its reply lands; the list in the new activity must still
		// fill.
		screen.recreate();
		ViewGroup list = (ViewGroup) screen.get().findViewById(R.id.session_questions_list);
		Backend.idleUntil(() -> list.getChildCount() > 1);

		// A second screen, for session 12, is switched to its second tab and destroyed; the 500 ms
		// let its reply land on the destroyed activity, and the test goes on from there.
		ActivityController<SessionQuestionsActivity> closed = Robolectric.buildActivity(SessionQuestionsActivity.class,
				new Intent(main, SessionQuestionsActivity.class).putExtra("id", 12).putExtra("name", "Coffee break")).setup();
		Backend.idleFor(300);
		ActionBar bar = closed.get().getSupportActionBar();
		bar.selectTab(bar.getTabAt(1));
		closed.pause().stop().destroy();
		Backend.idleFor(500);

		// The DELETE must answer 200 before the next screen starts to load.
		HttpURLConnection out = (HttpURLConnection) new URL(EVENT + "/people/device/other").openConnection();
		out.setRequestMethod("DELETE");
		out.setRequestProperty("X-User-Token", token); // signed out on another device
		assertEquals(200, out.getResponseCode());
		// A fresh questions screen now gets the failed reply: a WarningDialog must appear, and no
		// progress dialog owned by that screen may still be showing.
		Activity expired = Robolectric.buildActivity(SessionQuestionsActivity.class, keynote).setup().get();
		Backend.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof WarningDialog);
		for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse(shown instanceof ProgressDialog && shown.getOwnerActivity() == expired && shown.isShowing());
		}
	}

	/** Vote rule: a second vote on the same question takes the vote back, also after the screen is opened again. */
	@Test
	public void secondVoteOnAQuestionTakesTheVoteBack() throws Exception {
		MainActivity main = signUpAndIn();
		ViewGroup list = (ViewGroup) questions(main).findViewById(R.id.session_questions_list);
		// The row is found by its text, so the test holds the same row whatever order the list
		// shows.
		View row = row(list, "What about support on iOS?");
		int votes = votes(row);
		row.findViewById(R.id.element_question_up).performClick();
		Backend.idleUntil(() -> votes(row) == votes + 1);

		// Opened anew, the screen must show the vote the server recorded, and a tap on it must
		// bring the count back to where it started.
		ViewGroup again = (ViewGroup) questions(main).findViewById(R.id.session_questions_list);
		View same = row(again, "What about support on iOS?");
		TextView up = (TextView) same.findViewById(R.id.element_question_up);
		assertEquals(main.getString(R.string.upvoted), up.getText().toString());
		up.performClick();
		Backend.idleUntil(() -> votes(same) == votes);
		assertEquals(main.getString(R.string.upvote_question), up.getText().toString());
		// The server's copy must agree: myvote is 0 and votes is back to the count before the
		// first tap.
		JSONArray held = new JSONObject(get(EVENT + "/session/10/questions", token)).getJSONArray("data");
		for (int i = 0; i < held.length(); i++) {
			if (held.getJSONObject(i).getString("message").equals("What about support on iOS?")) {
				assertEquals(0, held.getJSONObject(i).getInt("myvote"));
				assertEquals(votes, held.getJSONObject(i).getInt("votes"));
			}
		}
	}

	/** Job 20: a place category's map and list → a place → its map; an event category's info. */
	@Test
	public void placeCategoryOpensAPlaceAndItsMapAndCategoryInfoOpens() throws Exception {
		MainActivity main = enter();
		SherlockFragmentActivity category = (SherlockFragmentActivity) Flow.open(new Intent(main, PlacesCategoryActivity.class)
				.putExtra("category_id", 1).putExtra("category_name", "Restaurants"));
		ActionBar bar = category.getSupportActionBar();
		// The two tabs appear once the category's places are in; idleFor(0) then runs the looper
		// once so that the map's markers are built.
		Backend.idleUntil(() -> bar.getTabCount() == 2);
		Backend.idleFor(0);
		assertNotNull(find(category.getWindow().getDecorView(), "Green Bowl\nSienna 9")); // the map's marker
		bar.selectTab(bar.getTabAt(1));
		Backend.idleFor(0);
		// The list tab holds two places, and its first row opens the first place.
		ListView list = (ListView) category.findViewById(R.id.listview);
		assertEquals(2, list.getCount());
		list.getChildAt(0).performClick();
		Activity place = Flow.waitFor(PlaceActivity.class);
		assertEquals("Pierogi House", text(place, R.id.directions_info_title));
		// Opening the place in maps must show that place's marker.
		place.findViewById(R.id.directions_info_open_in_maps).performClick();
		Activity map = Flow.waitFor(PlaceMapActivity.class);
		assertNotNull(find(map.getWindow().getDecorView(), "Pierogi House\nZlota 3"));

		// Category info for category 1: its about, directions and sponsors entries each open with
		// that category's data.
		Activity info = Flow.open(new Intent(main, EventInfoCategoryActivity.class).putExtra("categoryId", 1));
		Backend.idleUntil(() -> info.findViewById(R.id.event_info_about_btn).isClickable());
		info.findViewById(R.id.event_info_about_btn).performClick();
		assertEquals("Main stage talks for everyone.", text(Flow.waitFor(EventInfoAboutActivity.class), R.id.event_info_about_text));
		info.findViewById(R.id.event_info_directions_btn).performClick();
		assertEquals("Expo Centre", text(Flow.waitFor(EventInfoPlaceActivity.class), R.id.directions_info_title));
		info.findViewById(R.id.event_info_sponsors_btn).performClick();
		assertEquals(2, ((ListView) Flow.waitFor(EventInfoSponsorsActivity.class).findViewById(R.id.schedule_list)).getCount());
	}

	/** Job 20: a place's photo in the category list comes from the server with its corners rounded. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void placeCategoryListShowsThePlacesPhotoRounded() throws Exception {
		// The NATIVE graphics mode renders real pixels, so the alpha values at the corner and the
		// centre can be read.
		MainActivity main = enter();
		SherlockFragmentActivity category = (SherlockFragmentActivity) Flow.open(new Intent(main, PlacesCategoryActivity.class)
				.putExtra("category_id", 1).putExtra("category_name", "Restaurants"));
		ActionBar bar = category.getSupportActionBar();
		Backend.idleUntil(() -> bar.getTabCount() == 2);
		bar.selectTab(bar.getTabAt(1));
		Backend.idleFor(0);
		ImageView photo = (ImageView) ((ListView) category.findViewById(R.id.listview)).getChildAt(0).findViewById(R.id.element_user_avatar_img_btn);
		// the 60 px photo of Pierogi House, not the placeholder
		Backend.idleUntil(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 60);
		Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
		// The corner pixel is fully transparent and the centre at (30, 30) fully opaque, so the
		// corners were cut round.
		assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
		assertEquals(255, Color.alpha(shown.getPixel(30, 30)));
	}

	// ---- helpers ----

	/** Enters without signing in (Welcome → Enter). */
	private static MainActivity enter() throws Exception {
		Flow.start(WelcomeActivity.class).findViewById(R.id.button5).performClick();
		return Flow.waitFor(MainActivity.class);
	}

	/** Signs up a new person on the server (their token kept), then signs in through the app. */
	private MainActivity signUpAndIn() throws Exception {
		// App state is cleared first; the nanoTime in the address makes each call a new person.
		Flow.fresh();
		String email = "d" + System.nanoTime() + "@example.com";
		HttpURLConnection c = (HttpURLConnection) new URL(EVENT + "/auth/signup").openConnection();
		// setDoOutput turns the request into a POST with a form body; the password goes as
		// Sha1.getHash of the plain one, while Flow.signIn gets the plain text.
		c.setDoOutput(true);
		c.getOutputStream().write(("email=" + email + "&password=" + Sha1.getHash("secret12") + "&person_first_name=Dora")
				.getBytes(StandardCharsets.UTF_8));
		// The token sits under data.token in the reply and is kept for read-backs.
		token = new JSONObject(read(c)).getJSONObject("data").getString("token");
		return Flow.signIn(email, "secret12");
	}

	/** How often the app has asked for a sponsor's logo (ImageManager logs each request). */
	private static long logoRequests() {
		// Counts the log lines under the Conference tag that end in /500.jpg.
		return ShadowLog.getLogsForTag("Conference").stream().filter(log -> log.msg.endsWith("/500.jpg")).count();
	}

	/** The tablet's main screen as the system brings it back after it ended the app. */
	private static ActivityController<MainActivity> restarted(ActivityController<MainActivity> screen, Intent intent) {
		Flow.newProcess();
		return Flow.restored(screen, intent);
	}

	/** Opens event info from the menu and waits for its reply. */
	private static ActivityController<MainActivity> eventInfo(ActivityController<MainActivity> screen) throws InterruptedException {
		menu(screen.get(), 5);
		Backend.idleUntil(() -> screen.get().findViewById(R.id.event_info_about_btn).isClickable());
		return screen;
	}

	/** Taps a static menu entry, as the user does in the sliding menu. */
	private static void menu(MainActivity main, int position) throws InterruptedException {
		// The menu list is the fragment in content_frame; the position also serves as the id in
		// performItemClick, and idleFor(0) lets the work the click posted run once.
		MenuListFragment menu = (MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		ListView list = menu.getListView();
		list.performItemClick(list.getChildAt(position), position, position);
		Backend.idleFor(0);
	}

	/**
	 * Opens the questions screen for session 10 and waits until its list holds more than one
	 * child.
	 */
	private static SherlockFragmentActivity questions(MainActivity main) throws InterruptedException {
		SherlockFragmentActivity session = (SherlockFragmentActivity) Flow.open(new Intent(main, SessionQuestionsActivity.class)
				.putExtra("id", 10).putExtra("name", "Opening keynote"));
		ViewGroup list = (ViewGroup) session.findViewById(R.id.session_questions_list);
		Backend.idleUntil(() -> list.getChildCount() > 1);
		return session;
	}

	/**
	 * Searches the rows in order; an AssertionError names the question that is missing.
	 */
	private static View row(ViewGroup list, String message) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (message.equals(text(list.getChildAt(i), R.id.element_question_message))) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no question " + message);
	}

	private static int votes(View row) {
		// Takes the number before the first space of the rate text: a text such as "7 votes" gives
		// 7.
		return Integer.parseInt(text(row, R.id.element_question_rate).trim().split(" ")[0]);
	}

	private static RatingBar rating(ViewGroup list, int row) {
		return (RatingBar) list.getChildAt(row).findViewById(R.id.feedback_row_rating);
	}

	private static boolean answered(ViewGroup list, int row) {
		// A row counts as answered only when its answered mark is VISIBLE; INVISIBLE and GONE both
		// count as not answered.
		return list.getChildAt(row).findViewById(R.id.feedback_row_answered).getVisibility() == View.VISIBLE;
	}

	private static String text(Object in, int id) {
		// Takes an Activity or a View; anything else fails the cast.
		View view = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	/** The shown TextView with this text under the view, or null. */
	private static View find(View view, String text) {
		// Searches depth-first, parent before children; only shown TextViews match, and the first
		// match wins.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** GET with the user's token; a redirect gives its Location. */
	private static String get(String url, String token) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so a redirect's Location comes back as text: a 302 gives 302
		// / 100 == 3. A 4xx or 5xx reply makes read throw and fails the test.
		c.setInstanceFollowRedirects(false);
		if (token != null) {
			c.setRequestProperty("X-User-Token", token);
		}
		return c.getResponseCode() / 100 == 3 ? c.getHeaderField("Location") : read(c);
	}

	private static String read(HttpURLConnection c) throws Exception {
		// Reads the whole body as UTF-8 and closes the stream.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static float[] values(ImageView view) {
		// The nine values of the 3 by 3 matrix, row by row.
		float[] m = new float[9];
		view.getImageMatrix().getValues(m);
		return m;
	}

	private static float scale(ImageView view) {
		// With no rotation, index 0 is the x zoom.
		return values(view)[0];
	}

	/** Two fingers around (160, 200), their distance on each axis going from one span to the other. */
	private static void pinch(View view, float from, float to) {
		// Example from 20 to 100: the fingers start at (140, 180) and (180, 220), each of the ten
		// moves puts them 8 px further out per axis, and they end at (60, 100) and (260, 300).
		touch(view, MotionEvent.ACTION_DOWN, 160 - from, 200 - from);
		// Shifting 1 by 8 puts pointer index 1 into the action, so the event says the second
		// finger went down.
		touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 160 - from, 200 - from, 160 + from, 200 + from);
		for (int i = 1; i <= 10; i++) {
			float d = from + (to - from) * i / 10;
			touch(view, MotionEvent.ACTION_MOVE, 160 - d, 200 - d, 160 + d, 200 + d);
		}
		touch(view, MotionEvent.ACTION_POINTER_UP | 1 << 8, 160 - to, 200 - to, 160 + to, 200 + to);
		touch(view, MotionEvent.ACTION_UP, 160 - to, 200 - to);
	}

	private static void touch(View view, int action, float... xy) {
		// xy holds x, y pairs, one pair per finger; pointer ids run from 0 to n minus 1.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with no meta or button state, precision 1, and
		// device, edge flags, source and flags all 0; the event goes straight to the view.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
