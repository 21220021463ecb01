/*
 * End-to-end tests of messaging, news, files, pushes and the forum, run against the server that
 * Backend starts. Each test first signs in or calls Flow.fresh, so the server is up and
 * preferences point at this test's application. It then taps views and menu entries through the
 * helpers and waits with Backend.idleUntil or idleFor for replies to land on the main looper.
 * Results are checked on screen with texts, or on the server with http. Pushes are played by
 * deliver, and queued reads what the server stored for the app's push token. Failing networks are
 * staged with Backend.holdRequests, whose returned ProxySelector is always put back in a finally
 * block. New accounts and texts carry System.nanoTime so that repeated runs against one server
 * never collide.
 */
package com.talnomex.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.gcm.CommonUtilities;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Sha1;
import com.jalvito.util.WarningDialog;
import com.talnomex.conference.activity.ForumTopicActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.activity.PrivateMessageRecipientActivity;
import com.talnomex.conference.activity.SessionQuestionsActivity;
import com.talnomex.conference.activity.SessionSlideDecsActivity;
import com.talnomex.conference.activity.WelcomeActivity;
import com.talnomex.conference.fragment.MenuListFragment;
import com.talnomex.conference.fragment.MessagesFragment;
import com.talnomex.conference.fragment.ScheduleViewPagerFragment;
import com.talnomex.conference.model.Conversation;
import com.talnomex.conference.model.Message;
import com.talnomex.conference.model.Notification;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.GcmIntentService;
import com.talnomex.webrtc2014.R;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Messages, news, files, pushes and the forum (jobs 9, 14, 15, 17, 19). */
@RunWith(RobolectricTestRunner.class)
public class MessagesAndNewsTest {

	/**
	 * Base of the REST paths the tests call directly, either to set up data or to see what the app
	 * sent.
	 */
	private static final String API = "http://eventhub.example/api/v2/";

	@Test
	public void messagesConversationSendsWhatTheOtherSideSeesAndNewMessagePicksRecipientBySearch() throws Exception {
		MainActivity main = Flow.signIn("anna@example.com", "anna1234");
		menu(main, 3);
		ListView list = (ListView) main.findViewById(R.id.private_messages_list);
		// Waits for more than one conversation, so the first row is drawn from loaded data and not
		// from an empty adapter.
		Backend.idleUntil(() -> list.getAdapter().getCount() > 1);
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(texts(row).contains("Ben Carter"));
		row.performClick();
		PrivateConversationActivity chat = Flow.waitFor(PrivateConversationActivity.class);
		ViewGroup thread = (ViewGroup) chat.findViewById(R.id.conversation_list);
		Backend.idleUntil(() -> texts(thread).contains("Hi Anna, are you coming to the workshop?"));

		// nanoTime makes the text unique, so finding it proves this send and not one left by an
		// earlier run.
		String text = "See you at lunch " + System.nanoTime();
		((EditText) chat.findViewById(R.id.conversation_edit_text)).setText(text);
		chat.findViewById(R.id.conversation_send_btn).performClick();
		Backend.idleUntil(() -> texts(thread).contains(text));
		// Reads conversation 101 as the other participant, with signInBen's token. This proves the
		// message reached the server and not just the local list.
		assertTrue(http("GET", API + "messages/101", signInBen(), null).contains(text));

		// The main screen is still alive under the chat, so its add action can open the recipient
		// picker.
		Flow.clickMenu(main, R.id.messages_add);
		PrivateMessageRecipientActivity pick = Flow.waitFor(PrivateMessageRecipientActivity.class);
		Flow.clickMenu(pick, R.id.news_search);
		((EditText) pick.getWindow().getDecorView().findViewById(R.id.search_edit_text)).setText("Dubois");
		ListView people = (ListView) pick.findViewById(R.id.listview);
		// Both conditions are needed: the count can be positive while the adapter still holds the
		// unfiltered attendees.
		Backend.idleUntil(() -> people.getAdapter().getCount() > 0 && texts(people.getAdapter().getView(0, null, people)).contains("Chloe Dubois"));
		people.getAdapter().getView(0, null, people).performClick();
		PrivateConversationActivity toChloe = Flow.waitFor(PrivateConversationActivity.class);
		assertEquals("Chloe Dubois", toChloe.getSupportActionBar().getTitle());
		// Picking a recipient must finish the picker, so Back from the new conversation returns to
		// the main screen.
		assertTrue(pick.isFinishing());
	}

	@Test
	public void recipientPickerPagesOnAfterAnErrorReply_andShowsOnlyTheLastSearchsReply() throws Exception {
		Flow.signIn("anna@example.com", "anna1234");
		PrivateMessageRecipientActivity pick = (PrivateMessageRecipientActivity) Flow.open(new Intent(RuntimeEnvironment.getApplication(), PrivateMessageRecipientActivity.class));
		ListView people = (ListView) pick.findViewById(R.id.listview);
		Backend.idleUntil(() -> people.getCount() == 11); // ten people and the footer
		String token = PreferencesUtil.getString("USER_TOKEN");
		PreferencesUtil.putString("USER_TOKEN", "expired"); // the next page gets the error reply
		// Scrolling by the list's own height ten times reaches the footer and asks for the next
		// page.
		for (int i = 0; i < 10; i++) {
			people.scrollListBy(people.getHeight());
		}
		Backend.idleUntil(() -> "Your session has expired, please sign in again".equals(ShadowToast.getTextOfLatestToast()));
		// With the real token back, scrolling again must load a page. A picker that stopped paging
		// after the error would stay at 11.
		PreferencesUtil.putString("USER_TOKEN", token);
		for (int i = 0; i < 10; i++) {
			people.scrollListBy(people.getHeight());
		}
		Backend.idleUntil(() -> people.getCount() > 11);
		// Count after the second page, used below to show that the stale search reply changed
		// nothing.
		int attendees = people.getCount();

		// a search cleared before its reply: the reply doesn't replace the attendees
		Flow.clickMenu(pick, R.id.news_search);
		EditText search = (EditText) pick.getWindow().getDecorView().findViewById(R.id.search_edit_text);
		search.setText("Dubois");
		// Clearing right after typing leaves the request for the typed text in flight, and its
		// reply must be dropped.
		search.setText("");
		// A fixed wait rather than a condition, because the check is that nothing changes.
		Backend.idleFor(1000);
		assertEquals(attendees, people.getCount());
	}

	@Test
	public void conversationSendsNoEmptyMessageAndNoneWhereChatIsDisabled() throws Exception {
		Flow.signIn("anna@example.com", "anna1234");
		// Counts messages by splitting on the id key: n messages give n+1 parts, so equal counts
		// before and after mean nothing was stored.
		int before = http("GET", API + "messages/102", PreferencesUtil.getString("USER_TOKEN"), null).split("\"id\"").length;
		Activity chat = conversationWith(102, true);
		Backend.idleFor(500);
		((EditText) chat.findViewById(R.id.conversation_edit_text)).setText("   ");
		chat.findViewById(R.id.conversation_send_btn).performClick();
		Backend.idleFor(500);
		assertEquals(chat.getString(R.string.fill_in_the_field), ShadowToast.getTextOfLatestToast());
		assertEquals(before, http("GET", API + "messages/102", PreferencesUtil.getString("USER_TOKEN"), null).split("\"id\"").length);

		// enabled set to false must hide the send row and show the disabled notice instead.
		Activity disabled = conversationWith(103, false);
		assertEquals(View.GONE, disabled.findViewById(R.id.conversation_send_ll).getVisibility());
		assertEquals(View.VISIBLE, disabled.findViewById(R.id.conversation_disabled).getVisibility());
	}

	/**
	 * Offline, an unreadable cache of the conversations offers Reload; a list read from the cache
	 * still takes the update a pushed message brings.
	 */
	@Test
	public void messagesOffline_anUnreadableCacheOffersReload_andACachedListTakesAPushedMessage() throws Exception {
		MainActivity main = Flow.signIn("anna@example.com", "anna1234");
		// The unreadable cache is an empty conversations.json in the content directory.
		Files.write(new File(SDCardUtil.getContentDir(main), "conversations.json").toPath(), new byte[0]);
		// A latch already at zero releases held requests at once, and with fail set the messages
		// requests fail. The app has only its cache to go on.
		ProxySelector network = Backend.holdRequests("/api/v2/messages", new CountDownLatch(0), true);
		try {
			menu(main, 3);
			Backend.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof WarningDialog && ShadowDialog.getLatestDialog().isShowing());
		} finally {
			// The previous selector goes back even if the wait throws, so later requests reach the
			// server.
			ProxySelector.setDefault(network);
		}
		// Reload goes to the network again, which now answers, and the list must fill.
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_ok_btn).performClick();
		Backend.idleUntil(() -> ((ListView) main.findViewById(R.id.private_messages_list)).getAdapter().getCount() > 1);

		// Switching to another entry first makes the next tap build the messages screen anew,
		// while its requests fail again.
		menu(main, 1);
		network = Backend.holdRequests("/api/v2/messages", new CountDownLatch(0), true);
		try {
			menu(main, 3);
			Backend.idleFor(500);
		} finally {
			ProxySelector.setDefault(network);
		}
		ListView list = (ListView) main.findViewById(R.id.private_messages_list);
		assertTrue(list.getAdapter().getCount() > 1);
		String text = "Coffee? " + System.nanoTime();
		// Spaces are sent as + in the form body, and the text has no other characters that need
		// encoding, so it arrives unchanged.
		http("POST", API + "messages/101", signInBen(), "message=" + text.replace(' ', '+'));
		// The push names the other user as sender. The list read from the cache must show the new
		// text in its first row.
		deliver("{\"type\":1,\"person_id\":102,\"person_name\":\"Ben Carter\",\"message_body\":\"" + text + "\",\"avatar_timestamp\":1}");
		Backend.idleUntil(() -> texts(list.getAdapter().getView(0, null, list)).contains(text));
	}

	/**
	 * A reply that comes after its screen was left (a failure, or a new user's empty conversation
	 * list) shows nothing on the screen the user went to.
	 */
	@Test
	public void newsAndMessagesLeftBeforeTheirReply_showNothingThere() throws Exception {
		Flow.fresh();
		// A new address each run, so signup creates a user with no conversations.
		String email = "n" + System.nanoTime() + "@example.com";
		// The password is hashed with Sha1.getHash, in the same form signInBen sends on sign-in.
		http("POST", API + "auth/signup", null, "email=" + email + "&password=" + Sha1.getHash("secret12") + "&person_first_name=New");
		MainActivity main = Flow.signIn(email, "secret12");
		// Leaves each screen before its reply: news failing, messages failing, then messages
		// succeeding with the empty list a new user gets.
		leaveBeforeTheReply(main, 8, "/api/v2/news", true);
		leaveBeforeTheReply(main, 3, "/api/v2/messages", true);
		leaveBeforeTheReply(main, 3, "/api/v2/messages", false);
	}

	@Test
	public void newsListFromServerAndNewsScreenFromNotification() throws Exception {
		MainActivity main = Flow.signIn("anna@example.com", "anna1234");
		menu(main, 8);
		ViewGroup news = (ViewGroup) main.findViewById(R.id.news_list);
		// Waits until all three rows exist before reading the first.
		Backend.idleUntil(() -> news.getChildCount() == 3);
		assertTrue(texts(news.getChildAt(0)).contains("Lunch is served in the foyer; the workshop room stays open."));

		// With the NOTIFICATION extra and no main screen under it, Back must start MainActivity
		// rather than just close.
		NewsActivity screen = (NewsActivity) Flow.open(new Intent(main, NewsActivity.class).putExtra("NOTIFICATION", 1));
		ViewGroup rows = (ViewGroup) screen.findViewById(R.id.news_list);
		Backend.idleUntil(() -> rows.getChildCount() == 3);
		screen.onBackPressed();
		assertEquals(MainActivity.class.getName(), Flow.app().getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void newsScreenLetsItsSpinnerGo_whenOfflineFromTheCacheAndWhenClosedBeforeTheReply() throws Exception {
		Flow.fresh();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class);
		// Opened without signing in. Waiting for three rows proves the first open loaded from the
		// server.
		ViewGroup rows = (ViewGroup) Flow.open(intent).findViewById(R.id.news_list);
		Backend.idleUntil(() -> rows.getChildCount() == 3); // the reply is kept in news.json
		// With the server stopped, a second open must fall back to the cache and close its
		// progress dialog.
		Backend.stop();
		try {
			ViewGroup cached = (ViewGroup) Flow.open(intent).findViewById(R.id.news_list);
			// The latest dialog right after opening is the one shown while the request is tried.
			Dialog offline = ShadowDialog.getLatestDialog();
			Backend.idleUntil(() -> !offline.isShowing());
			assertEquals(3, cached.getChildCount());

			// a server that takes the request and never answers
			try (ServerSocket slow = new ServerSocket(443, 50, InetAddress.getByName("127.0.0.1"))) {
				// Built with a controller rather than Flow.open, so the test can destroy it while
				// the request still hangs.
				ActivityController<NewsActivity> closed = Robolectric.buildActivity(NewsActivity.class, intent).setup();
				Dialog spinner = ShadowDialog.getLatestDialog();
				assertTrue(spinner.isShowing());
				closed.pause().stop().destroy();
				// Destroying the screen must dismiss the spinner itself, since the hanging request
				// never will.
				assertFalse(spinner.isShowing());
			}
		} finally {
			// Restarted in finally so later tests have a server even when an assertion fails.
			Backend.start();
		}
	}

	@Test
	public void filesSessionOpensItsDecksAndADeckDownloadsIntoAPdfViewer() throws Exception {
		MainActivity main = Flow.signIn("anna@example.com", "anna1234");
		menu(main, 9);
		ListView sessions = (ListView) main.findViewById(R.id.schedule_list);
		Backend.idleUntil(() -> sessions.getAdapter().getCount() > 3);
		// Clicks every row whose text holds the session title; with one match, exactly one decks
		// screen starts.
		for (int i = 0; i < sessions.getAdapter().getCount(); i++) {
			View row = sessions.getAdapter().getView(i, null, sessions);
			if (texts(row).contains("Opening keynote")) {
				row.performClick();
			}
		}
		SessionSlideDecsActivity decks = Flow.waitFor(SessionSlideDecsActivity.class);
		assertEquals("Opening keynote", decks.getSupportActionBar().getTitle());
		ListView list = (ListView) decks.findViewById(R.id.slide_decks_list);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("Opening keynote slides"));

		// A resolver entry for a PDF viewer on ACTION_VIEW with application/pdf, so the app finds
		// a handler and starts it instead of warning.
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = "example.pdfviewer";
		viewer.activityInfo.name = "example.pdfviewer.View";
		shadowOf(decks.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("application/pdf"), viewer);
		list.getAdapter().getView(0, null, list).performClick();
		// The download runs first; the view intent appears only once the file is written.
		Backend.idleUntil(() -> Flow.app().peekNextStartedActivity() != null);
		Intent open = Flow.app().getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("application/pdf", open.getType());
		// The data is a file URI, so reading it proves the deck was saved locally. ISO_8859_1 maps
		// each byte to one char, so the binary content survives the header and title check.
		byte[] pdf = Files.readAllBytes(new File(open.getData().getPath()).toPath());
		assertTrue(new String(pdf, StandardCharsets.ISO_8859_1).startsWith("%PDF") && new String(pdf, StandardCharsets.ISO_8859_1).contains("Opening keynote slides"));
	}

	/**
	 * The general row (no subtitle, no place) recycled for a session shows that session's subtitle
	 * and place; with no PDF viewer and no app store, the warning's download button just closes.
	 */
	@Test
	public void filesRecycledRowShowsSubtitleAndPlace_andNoStoreLeavesTheDeckWarning() throws Exception {
		// button5 leads straight to MainActivity without signing in, as the next line's waitFor
		// checks.
		Flow.start(WelcomeActivity.class).findViewById(R.id.button5).performClick();
		MainActivity main = Flow.waitFor(MainActivity.class);
		menu(main, 9);
		ListView sessions = (ListView) main.findViewById(R.id.schedule_list);
		Backend.idleUntil(() -> sessions.getAdapter().getCount() > 3);
		// Passing row 0 back as convertView for position 2 makes the adapter reuse it. The
		// subtitle and place, empty for the general row, must be filled and shown again.
		View row = sessions.getAdapter().getView(0, null, sessions);
		// texts returns nothing for hidden views, so these equalities also check visibility.
		assertEquals("General", texts(row.findViewById(R.id.element_schedule_row_title)));
		row = sessions.getAdapter().getView(2, row, sessions);
		assertEquals("Where real-time web is going", texts(row.findViewById(R.id.element_schedule_row_subtitle)));
		assertEquals("Hall A", texts(row.findViewById(R.id.element_schedule_row_place)));

		row.performClick();
		ListView list = (ListView) Flow.waitFor(SessionSlideDecsActivity.class).findViewById(R.id.slide_decks_list);
		list.getAdapter().getView(0, null, list).performClick();
		// No viewer is registered in this test, so the app warns instead of opening the deck.
		Backend.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof WarningDialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog warning = ShadowDialog.getLatestDialog();
		// checkActivities(true) makes starting an unresolvable activity throw. A download button
		// that tried to open a store with no handler would fail the test.
		Flow.app().checkActivities(true);
		warning.findViewById(R.id.warning_dialog_ok_btn).performClick();
		assertFalse(warning.isShowing());
	}

	/** Files: leaving before the replies land is fine, and with a session expired on the server the sessions come from the cached schedule. */
	@Test
	public void filesLeftBeforeTheRepliesAndWithAnExpiredSessionListedFromTheCache() throws Exception {
		Flow.fresh();
		String email = "f" + System.nanoTime() + "@example.com";
		// A new account, so its first visit to the files screen has no cached schedule.
		http("POST", API + "auth/signup", null, "email=" + email + "&password=" + Sha1.getHash("files123"));
		MainActivity main = Flow.signIn(email, "files123");
		menu(main, 9);
		// Cancels the dialog the files screen opened and backs out before the replies arrive. The
		// wait lets those replies land after leaving.
		ShadowDialog.getLatestDialog().cancel();
		main.onBackPressed();
		Backend.idleFor(1000);
		// The late replies must neither crash nor replace the content, which stays a
		// ScheduleViewPagerFragment.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof ScheduleViewPagerFragment);

		// Invalidates this token on the server, so the next requests are refused and the sessions
		// must come from the schedule cached on the first visit.
		http("DELETE", API + "people/device/other", PreferencesUtil.getString("USER_TOKEN"), null); // signed out on another device
		menu(main, 9);
		ListView sessions = (ListView) main.findViewById(R.id.schedule_list);
		Backend.idleUntil(() -> sessions.getAdapter().getCount() > 3);
		assertTrue(texts(sessions.getAdapter().getView(2, null, sessions)).contains("Opening keynote"));
	}

	@Test
	public void pushedMessageFromServerShowsBannerThatOpensConversation() throws Exception {
		MainActivity main = Flow.signIn("anna@example.com", "anna1234");
		// A non-empty GCM_TOKEN shows push registration finished after sign-in.
		Backend.idleUntil(() -> PreferencesUtil.getString("GCM_TOKEN").length() > 0);
		// The extra second lets the app send that token to the server before the queue is read.
		Backend.idleFor(1000);
		String device = "http://api-host.example/gcm/" + PreferencesUtil.getString("GCM_TOKEN");
		// This first GET takes the pushes queued so far, so queued later finds only the one for
		// this message.
		http("GET", device, null, null);
		String text = "Lunch? " + System.nanoTime();
		http("POST", API + "messages/101", signInBen(), "message=" + text.replace(' ', '+'));
		deliver(queued(device));

		View banner = main.findViewById(R.id.button_notification_ll);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// texts joins the heading and the body with no separator, hence the plain concatenation.
		assertEquals("New message from Ben Carter" + text, texts(banner));
		banner.performClick();
		PrivateConversationActivity chat = Flow.waitFor(PrivateConversationActivity.class);
		assertEquals("Ben Carter", chat.getSupportActionBar().getTitle());
		Backend.idleUntil(() -> texts(chat.findViewById(R.id.conversation_list)).contains(text));
	}

	/** On a tablet a message banner opens the main screen at the messages once, not on each later resume. */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletMessageBannerOpensTheMessagesOnce() throws Exception {
		MainActivity signedIn = Flow.signIn("anna@example.com", "anna1234");
		ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class,
				new Intent(signedIn, MainActivity.class).putExtra("id_notification", 102)).setup();
		MainActivity main = opened.get();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof MessagesFragment);
		menu(main, 0);
		// A pause and resume must not apply the extra again; if it did, the content would switch
		// back to MessagesFragment.
		opened.pause().resume();
		// Runs the posted fragment transactions before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof MessagesFragment);
	}

	@Test
	public void pushedQuestionAndNewsShowTheirBanners() throws Exception {
		MainActivity main = Flow.signIn("anna@example.com", "anna1234");
		Backend.idleUntil(() -> PreferencesUtil.getString("GCM_TOKEN").length() > 0);
		Backend.idleFor(1000);
		String device = "http://api-host.example/gcm/" + PreferencesUtil.getString("GCM_TOKEN");
		// The questions screen for session 13 is in front, so the question banner must show on it.
		Activity questions = Flow.open(new Intent(main, SessionQuestionsActivity.class).putExtra("id", 13).putExtra("name", "Workshop"));
		Backend.idleFor(500);
		http("GET", device, null, null);
		String question = "Is there a recording " + System.nanoTime() + "?";
		http("POST", API + "session/13/questions", signInBen(), "message=" + question.replace(' ', '+'));
		deliver(queued(device));
		// Scoped to fragment_container so the banner read is this screen's own.
		View banner = questions.findViewById(R.id.fragment_container).findViewById(R.id.button_notification_ll);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertTrue(texts(banner).contains("A new question was asked."));
		banner.performClick();
		Backend.idleUntil(() -> texts(questions.findViewById(R.id.session_questions_list)).contains(question));

		// A type 3 push carries news and must show on the main screen's banner.
		deliver("{\"type\":3,\"news_id\":4,\"body\":\"The keynote moves to Hall B\"}");
		View mainBanner = main.findViewById(R.id.button_notification_ll);
		assertEquals("News: The keynote moves to Hall B", texts(mainBanner));
		mainBanner.performClick();
		Flow.waitFor(NewsActivity.class);
	}

	@Test
	public void pushInBackgroundPostsNotificationOpeningConversationOrNews() throws Exception {
		Flow.fresh();
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.topActivity = new ComponentName("example.launcher", "example.launcher.Home");
		// The only running task's top activity belongs to another package, so the app is in the
		// background and must post system notifications.
		shadowOf(am).setTasks(Arrays.asList(other));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

		deliver("{\"type\":1,\"person_id\":102,\"person_name\":\"Ben Carter\",\"message_body\":\"Hi\",\"avatar_timestamp\":1}");
		android.app.Notification message = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("New message from Ben Carter", message.tickerText.toString());
		Intent opens = shadowOf(message.contentIntent).getSavedIntent();
		assertEquals(PrivateConversationActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals(102, opens.getIntExtra("id", 0));
		assertEquals(1, opens.getIntExtra("NOTIFICATION", 0));
		// Each background push also bumps a counter; one message leaves MSG_EXCLAMATION at 1.
		assertEquals(1, PreferencesUtil.getInt("MSG_EXCLAMATION"));

		deliver("{\"type\":3,\"news_id\":4,\"body\":\"Doors open\"}");
		android.app.Notification news = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("News: Doors open", news.tickerText.toString());
		assertEquals(NewsActivity.class.getName(), shadowOf(news.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(1, PreferencesUtil.getInt("NEWS_EXCLAMATION"));

		// A question push in the background posts nothing new: the first notification is still the
		// news one.
		deliver("{\"type\":2,\"session_id\":13,\"push_type\":1}");
		assertEquals("News: Doors open", shadowOf(nm).getAllNotifications().get(0).tickerText.toString());
	}

	@Test
	public void pushPayloadParsingAndTypeDispatch() throws Exception {
		Flow.fresh();
		JSonParser parser = new JSonParser();
		// The &amp; in the name comes back decoded, and avatar_timestamp is read as the image
		// timestamp.
		Notification message = parser.getNotification("{\"type\":1,\"person_id\":102,\"person_name\":\"Ben &amp; Co\",\"message_body\":\"Hi\",\"avatar_timestamp\":4}");
		assertEquals(102, message.getPersonId());
		assertEquals("Ben & Co", message.getPersonName());
		assertEquals(4, message.getImageTimestamp());
		assertEquals(1, parser.getNotification("{\"type\":2,\"session_id\":13,\"push_type\":1}").getQuestionType());
		assertEquals("Doors open", parser.getNotification("{\"type\":3,\"news_id\":4,\"body\":\"Doors open\"}").getBody());
		// An unknown type, and a message push lacking its name and body, both parse to null.
		assertNull(parser.getNotification("{\"type\":4,\"body\":\"?\"}"));
		assertNull(parser.getNotification("{\"type\":1,\"person_id\":102}"));

		Context app = RuntimeEnvironment.getApplication();
		// Only question pushes broadcast, push_type 1 as a new rank and 2 as a new question. The
		// unknown type and null send nothing, which gives exactly two intents.
		CommonUtilities.displayMessage(app, parser.getNotification("{\"type\":2,\"session_id\":13,\"push_type\":1}"));
		CommonUtilities.displayMessage(app, parser.getNotification("{\"type\":2,\"session_id\":13,\"push_type\":2}"));
		Notification unknown = new Notification();
		unknown.setType(5);
		CommonUtilities.displayMessage(app, unknown);
		CommonUtilities.displayMessage(app, null);
		List<Intent> sent = Flow.app().getBroadcastIntents();
		assertEquals(2, sent.size());
		assertEquals(app.getString(R.string.question_notif_new_rank), sent.get(0).getStringExtra("message"));
		assertEquals(app.getString(R.string.question_notif_new_question), sent.get(1).getStringExtra("message"));
		assertEquals(2, sent.get(1).getIntExtra("pushtype", 0));
	}

	@Test
	public void forumTopicShowsPostsTakesReplyAndTopicZeroStartsNewTopic() throws Exception {
		MainActivity main = Flow.signIn("anna@example.com", "anna1234");
		// Topic id 1 opens an existing thread; id 0 below opens the form for a new topic.
		Activity topic = Flow.open(topicIntent(main, 1, "Dinner after day one?"));
		ViewGroup posts = (ViewGroup) topic.findViewById(R.id.conversation_list);
		Backend.idleUntil(() -> texts(posts).contains("Anyone up for dinner after the first day?"));
		String reply = "Me too " + System.nanoTime();
		((EditText) topic.findViewById(R.id.conversation_edit_text)).setText(reply);
		topic.findViewById(R.id.conversation_send_btn).performClick();
		// Poster name and text are adjacent TextViews, so texts joins them with no space.
		Backend.idleUntil(() -> texts(posts).contains("Anna Kowalska" + reply));

		ForumTopicActivity start = (ForumTopicActivity) Flow.open(topicIntent(main, 0, ""));
		String title = "Slides " + System.nanoTime();
		((EditText) start.findViewById(R.id.conversation_edit_text)).setText("Where are the slides?");
		// A body without a title must be refused with fill_in_all_fields.
		start.findViewById(R.id.conversation_send_btn).performClick();
		assertEquals(start.getString(R.string.fill_in_all_fields), ShadowToast.getTextOfLatestToast());
		((EditText) start.findViewById(R.id.conversation_title)).setText(title);
		start.findViewById(R.id.conversation_send_btn).performClick();
		Backend.idleUntil(() -> texts(start.findViewById(R.id.conversation_list)).contains("Where are the slides?"));
		assertEquals(title, start.getSupportActionBar().getTitle());
		assertEquals(View.GONE, start.findViewById(R.id.conversation_title).getVisibility());
		// The forum listing read straight from the server holds the new title, proving the topic
		// was created there.
		assertTrue(http("GET", API + "forum/", null, null).contains(title));
	}

	/** Opens a static menu entry as a tap on it does. */
	private static void menu(MainActivity main, int position) {
		// The menu is the fragment in content_frame; entries are chosen by position, not by label.
		MenuListFragment menu = (MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		ListView list = menu.getListView();
		// Builds the row view for the position and passes the position as the id as well.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// Idling the main looper commits the fragment change the click posts, before the caller
		// looks for views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the menu entry, goes on to the speakers, and only then lets its request fail or go on. */
	private static void leaveBeforeTheReply(MainActivity main, int position, String request, boolean fail) throws Exception {
		CountDownLatch left = new CountDownLatch(1);
		// Matching requests wait on the latch, so opening the entry and moving on happen while the
		// request is still open.
		ProxySelector network = Backend.holdRequests(request, left, fail);
		try {
			menu(main, position);
			menu(main, 1);
			// Released only after the switch, so the reply, failing or not, lands on a screen that
			// is no longer shown.
			left.countDown();
			Backend.idleFor(300);
		} finally {
			ProxySelector.setDefault(network);
		}
		// A warning showing now would mean the late reply reached the screen the user went to.
		assertTrue(!(ShadowDialog.getLatestDialog() instanceof WarningDialog) || !ShadowDialog.getLatestDialog().isShowing());
	}

	/** PrivateConversationActivity with the extras ConversationsListAdapter passes. */
	private static Activity conversationWith(int id, boolean enabled) {
		return Flow.open(new Intent(RuntimeEnvironment.getApplication(), PrivateConversationActivity.class).putExtra("id", id)
				.putExtra("name", "Someone").putExtra("from_list", true).putExtra("enabled", enabled).putExtra("image_timestamp", 1));
	}

	/** ForumTopicActivity with the extras ForumTopicsListAdapter and ForumFragment pass. */
	private static Intent topicIntent(Context context, int id, String name) {
		return new Intent(context, ForumTopicActivity.class).putExtra("id", id).putExtra("name", name).putExtra("from_list", true)
				.putExtra("enabled", true).putExtra("image_timestamp", 0);
	}

	/** Plays GCM's transport: hands the payload to GcmBroadcastReceiver, then runs the service it starts. */
	private static void deliver(String payload) throws Exception {
		// Uses the action GCM delivers with, and carries the payload in the message extra.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", payload));
		// A short idle lets the receiver run and ask for the service.
		Backend.idleFor(50);
		Intent service = Flow.app().getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		// Robolectric only records service starts, so the test builds the IntentService and runs
		// handleIntent on this thread itself.
		Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
		Backend.idleFor(50);
	}

	/** The one push the stand-in queued for the device, taken off its queue. */
	private static String queued(String device) throws Exception {
		// Pushes sit under data in the reply. Exactly one is required, so a stray earlier push is
		// never taken for this one.
		org.json.JSONArray queue = new JSONObject(http("GET", device, null, null)).getJSONArray("data");
		assertEquals(1, queue.length());
		return queue.getJSONObject(0).getString("message");
	}

	private static String signInBen() throws Exception {
		// Hex-encodes the SHA-1 digest byte by byte, two lowercase digits each; byte 0x0a becomes
		// "0a".
		StringBuilder sha1 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest("ben12345".getBytes(StandardCharsets.UTF_8))) {
			sha1.append(String.format("%02x", b));
		}
		// The @ of the address is sent percent-encoded as %40 in the form body.
		String reply = http("POST", API + "auth/signin", null, "email=ben%40example.com&password=" + sha1);
		// The token is read from data.token and is later sent as X-User-Token to act as the other
		// user.
		return new JSONObject(reply).getJSONObject("data").getString("token");
	}

	/**
	 * Sets the token header only when a token is given. A form body, which also turns on output,
	 * is sent only when form is non-null.
	 */
	private static String http(String method, String url, String token, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (token != null) {
			c.setRequestProperty("X-User-Token", token);
		}
		if (form != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Only the success stream is read; an error status makes getInputStream throw, which fails
		// the test.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The text of every shown TextView under the view, in order. */
	private static String texts(View v) {
		// Hidden and gone views add nothing, so the result matches what is shown.
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		// Buttons and EditTexts are TextViews too, so they give their own text.
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		StringBuilder sb = new StringBuilder();
		// Children are joined with no separator; a title "A" over a body "B" gives "AB".
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	@Test
	public void messageAndConversationTimesAreTheirAgeBeforeNow_underAndOverADay() throws Exception {
		Flow.fresh();
		String body = "{\"success\":1,\"data\":[{\"id\":1,\"secondsago\":120,\"tome\":1,\"message\":\"a\"},"
				+ "{\"id\":2,\"secondsago\":90000,\"tome\":0,\"message\":\"b\"}]}";
		List<Message> messages = new JSonParser().getMessages(body.getBytes(StandardCharsets.UTF_8));
		long now = System.currentTimeMillis();
		// secondsago becomes a time before now: 120 is two minutes ago and 90000 is 25 hours ago,
		// past the one-day mark. The delta of 5 seconds absorbs the time between parsing and
		// reading now.
		assertEquals(120, (now - messages.get(0).getTime().getTime()) / 1000, 5);
		assertEquals(90000, (now - messages.get(1).getTime().getTime()) / 1000, 5);
		String with = "{\"person_id\":7,\"person_first_name\":\"A\",\"person_last_name\":\"B\",\"person_position\":\"\","
				+ "\"person_company_name\":\"\",\"person_description\":\"\",\"person_type\":1,\"person_email\":\"\","
				+ "\"person_phone\":\"\",\"image_timestamp\":1}";
		// A conversation's time comes from the same field and is checked past a day as well.
		body = "{\"success\":1,\"data\":[{\"secondsago\":90000,\"status\":0,\"message\":\"c\",\"with\":" + with + "}]}";
		List<Conversation> conversations = new JSonParser().getConversations(body.getBytes(StandardCharsets.UTF_8));
		assertEquals(90000, (System.currentTimeMillis() - conversations.get(0).getWhen().getTime()) / 1000, 5);
	}

}
