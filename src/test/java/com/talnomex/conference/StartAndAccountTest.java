/*
 * Drives the app's start, sign-in, sign-up, social sign-in and client-login screens under
 * Robolectric against the backend at API, checking what each screen shows and what the server
 * stored. Tests open activities through Flow, wait on conditions with Backend.idleUntil, and read
 * views through the text helpers and dialogs through warning(). Several tests change global state:
 * preferences, the content directory, Customization.oneEvent and the JVM's default ProxySelector.
 * Each one that changes a static or the backend's state restores it in a finally block, and many
 * begin with Flow.fresh(). The post helper calls the backend directly to set up users or to check
 * results on the server.
 */
package com.talnomex.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Customization;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Sha1;
import com.jalvito.util.WarningDialog;
import com.talnomex.conference.activity.CreateAccountActivity;
import com.talnomex.conference.activity.EditProfileActivity;
import com.talnomex.conference.activity.LinkedInActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.ResetPasswordActivity;
import com.talnomex.conference.activity.SetPasswordActivity;
import com.talnomex.conference.activity.SignInActivity;
import com.talnomex.conference.activity.SplashActivity;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.conference.activity.StartLoginActivity;
import com.talnomex.conference.activity.TermsOfServiceActivity;
import com.talnomex.conference.activity.WelcomeActivity;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.webrtc2014.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 4 and 22: the start, signing in and up, and the client login. */
@RunWith(RobolectricTestRunner.class)
public class StartAndAccountTest {

	/**
	 * Base of the backend's API; post() appends paths such as auth/signin to it for setup calls
	 * and server-side checks.
	 */
	private static final String API = "http://eventhub.example/api/v2/";

	/**
	 * Runs a cold start. After the splash, the content directory must hold config.json and
	 * session.json, and Welcome follows because no user is stored. An id and token from a real
	 * sign-in are then put in preferences with no name, so the main screen can only show the name
	 * by fetching the profile.
	 */
	@Test
	public void start_storesConfigAndSchedule_thenWelcome_orMainForAStoredUser() throws Exception {
		SplashActivity splash = Flow.start(SplashActivity.class);
		assertEquals("WebRTC Conference 2014", text(splash, R.id.splash_title));
		File content = SDCardUtil.getContentDir(RuntimeEnvironment.getApplication());
		assertTrue(new File(content, "config.json").exists() && new File(content, "session.json").exists());
		Flow.waitFor(WelcomeActivity.class);

		// a stored user (id and token, no name): the profile is fetched before the main screen
		JSONObject signed = new JSONObject(post(API + "auth/signin", "email=ben@example.com&password=" + Sha1.getHash("ben12345")));
		PreferencesUtil.putInt("USER_ID", signed.getJSONObject("data").getInt("id"));
		PreferencesUtil.putString("USER_TOKEN", signed.getJSONObject("data").getString("token"));
		MainActivity main = Flow.start(MainActivity.class);
		assertEquals("Ben Carter", text(main, R.id.user_name));
	}

	/**
	 * Waits rather than asserting at once, because the picture arrives after the placeholder is
	 * shown. The loop ends when the drawable's bitmap is 36 pixels wide.
	 */
	@Test
	public void signIn_showsTheUsersNameAndPictureInTheMenu() throws Exception {
		MainActivity main = Flow.signIn("anna@example.com", "anna1234");
		assertEquals("Anna Kowalska", text(main, R.id.user_name));
		ImageView picture = (ImageView) main.findViewById(R.id.user_img);
		// the 36 px picture from the server, not the 48 px placeholder
		Backend.idleUntil(() -> ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 36);
	}

	/**
	 * Wraps the JVM-wide proxy selector to record every URI the app asks about, then requires
	 * https for each /api request. It waits for the device registration request so that the main
	 * screen's calls are recorded too.
	 */
	@Test
	public void signIn_sendsThePasswordAndTheTokenOnlyOverHttps() throws Exception {
		// every address the app connects to passes the JVM's proxy selector
		List<URI> asked = new CopyOnWriteArrayList<>();
		// The previous default is kept so the wrapper can delegate to it and the finally block can
		// put it back; otherwise later tests would keep recording.
		ProxySelector direct = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				asked.add(uri);
				// Delegating keeps routing unchanged, so the wrapper only observes.
				return direct.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			Flow.signIn("ben@example.com", "ben12345");
			// the main screen registers the device for pushes, with the user's token
			Backend.idleUntil(() -> asked.stream().anyMatch(uri -> uri.toString().endsWith("/people/device/")));
		} finally {
			ProxySelector.setDefault(direct);
		}
		// Proves the recording worked, since the https loop below would also pass on an empty
		// list.
		assertTrue(asked.stream().anyMatch(uri -> uri.toString().endsWith("/auth/signin")));
		for (URI uri : asked) {
			// String.valueOf turns a null path, which an opaque URI has, into the text null. That
			// does not start with /api, so such URIs are skipped instead of throwing.
			if (String.valueOf(uri.getPath()).startsWith("/api")) {
				assertEquals(uri.toString(), "https", uri.getScheme());
			}
		}
	}

	/**
	 * A saved picture that decodes to null must count as missing. The test plants a broken file at
	 * the cache path and signs in; the 36-pixel server image must then be shown and written over
	 * that file.
	 */
	@Test
	public void signIn_aSavedPictureThatWillNotDecodeIsFetchedAgain() throws Exception {
		Flow.fresh();
		// nanoTime makes the address differ on every run, so signup always gets an e-mail it has
		// not seen.
		String email = "eva" + System.nanoTime() + "@example.com";
		int id = new JSONObject(post(API + "auth/signup", "email=" + email + "&password=" + Sha1.getHash("eva12345"))).getJSONObject("data").getInt("id");
		// a download cut short left the menu picture's file (named by the URL's hash and the image timestamp 1) with no whole image in it
		ShadowBitmapFactory.setAllowInvalidImageData(false); // such a file decodes to null, as on a device
		// a new app process: no picture in memory from an earlier test's user with the same id
		Field manager = ImageManager.class.getDeclaredField("imageManager");
		manager.setAccessible(true);
		manager.set(null, null);
		// The cache name is the URL's hashCode followed by the timestamp digit; a hashCode of
		// -12345, for example, gives the file name -123451.
		String url = Customization.STATIC_USER + id + "/36x36.jpg";
		File saved = new File(SDCardUtil.getContentDir(RuntimeEnvironment.getApplication()) + (url.hashCode() + "1"));
		// Four bytes, too few for a whole image, so decodeFile yields null while invalid data is
		// disallowed.
		Files.write(saved.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });

		MainActivity main = Flow.signIn(email, "eva12345");
		ImageView picture = (ImageView) main.findViewById(R.id.user_img);
		// Checks the type and a non-null bitmap first, because the drawable may not yet be a
		// bitmap drawable while the download runs.
		Backend.idleUntil(() -> picture.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) picture.getDrawable()).getBitmap() != null
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 36);
		// and saved over the broken file
		assertEquals(36, BitmapFactory.decodeFile(saved.getPath()).getWidth());
	}

	/**
	 * A wrong password keeps SignIn open behind the warning. The reset screen then reports an
	 * unknown address by toast and closes for a known one, leaving the reminder toast.
	 */
	@Test
	public void signIn_wrongPasswordShowsError_forgotPasswordSendsReminder() throws Exception {
		WelcomeActivity welcome = Flow.start(WelcomeActivity.class);
		welcome.findViewById(R.id.button3).performClick();
		SignInActivity signIn = Flow.waitFor(SignInActivity.class);
		((EditText) signIn.findViewById(R.id.sign_in_email)).setText("anna@example.com");
		((EditText) signIn.findViewById(R.id.sign_in_password)).setText("wrong");
		// Sign-in is triggered from the options menu item, not a button.
		Flow.clickMenu(signIn, R.id.sign_in);
		assertEquals(signIn.getString(R.string.incorrect_email_or_password_), text(warning(), R.id.warning_dialog_text));
		// Not finishing proves the error leaves the screen open so the user can retry.
		assertFalse(signIn.isFinishing());

		signIn.findViewById(R.id.sign_in_text).performClick();
		ResetPasswordActivity reset = Flow.waitFor(ResetPasswordActivity.class);
		((EditText) reset.findViewById(R.id.reset_password_email)).setText("nobody@example.com");
		reset.findViewById(R.id.reset_password_ok).performClick();
		Backend.idleUntil(() -> "No account with this e-mail address".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) reset.findViewById(R.id.reset_password_email)).setText("ben@example.com");
		reset.findViewById(R.id.reset_password_ok).performClick();
		// The toast is read only after the screen finishes, so the success toast is the latest
		// one.
		Backend.idleUntil(reset::isFinishing);
		assertEquals(reset.getString(R.string.password_reminder_sent), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * PIN 9012 opens Welcome with Create Account offered. After the new account signs in, the
	 * create screen's result code is handed back to Welcome by hand, because Robolectric does not
	 * deliver activity results itself. Welcome must then finish.
	 */
	@Test
	public void createAccount_afterThePinCheck_signsInAndClosesWelcome() throws Exception {
		SplashActivity splash = startPinEvent();
		((EditText) splash.findViewById(R.id.splash_pin)).setText("9012");
		splash.findViewById(R.id.splash_pin_ok).performClick();
		WelcomeActivity welcome = Flow.waitFor(WelcomeActivity.class);
		welcome.findViewById(R.id.button2).performClick();
		CreateAccountActivity create = Flow.waitFor(CreateAccountActivity.class);
		// Taken right after the start, so the request intent can be replayed with the result
		// further down.
		ShadowActivity.IntentForResult request = shadowOf(welcome).getNextStartedActivityForResult();
		((EditText) create.findViewById(R.id.create_account_first_name)).setText("Carla");
		((EditText) create.findViewById(R.id.create_account_last_name)).setText("Nowak");
		((EditText) create.findViewById(R.id.create_account_email)).setText("carla" + System.nanoTime() + "@example.com");
		((EditText) create.findViewById(R.id.create_account_password)).setText("carla123");
		create.findViewById(R.id.create_account_ok).performClick();
		MainActivity main = Flow.waitFor(MainActivity.class);
		assertEquals("Carla Nowak", text(main, R.id.user_name));
		// The same code is passed on to Welcome unchanged; finishing depends on it.
		assertEquals(122, shadowOf(create).getResultCode());
		shadowOf(welcome).receiveResult(request.intent, shadowOf(create).getResultCode(), null);
		assertTrue(welcome.isFinishing());
		// the server bound the PIN to the new account
		assertEquals(1, new JSONObject(post(API + "auth/pin", "pin=9012")).getJSONObject("data").getInt("used"));
	}

	/**
	 * PIN 0000 is rejected with a warning while the splash stays open. PIN 1234 then leads to
	 * Welcome with Create Account made INVISIBLE, which keeps its place in the layout.
	 */
	@Test
	public void pinCheck_unknownPinShowsError_usedPinHidesCreateAccount() throws Exception {
		SplashActivity splash = startPinEvent();
		((EditText) splash.findViewById(R.id.splash_pin)).setText("0000");
		splash.findViewById(R.id.splash_pin_ok).performClick();
		assertEquals("Invalid PIN", text(warning(), R.id.warning_dialog_text));
		((EditText) splash.findViewById(R.id.splash_pin)).setText("1234");
		splash.findViewById(R.id.splash_pin_ok).performClick();
		WelcomeActivity welcome = Flow.waitFor(WelcomeActivity.class);
		assertEquals(View.INVISIBLE, welcome.findViewById(R.id.button2).getVisibility());
	}

	/**
	 * Button4 leads to the profile editor. The test waits for the latest dialog to close before
	 * typing, and saving then opens main with the entered name.
	 */
	@Test
	public void facebookSignIn_connectsThenCompletesTheProfile() throws Exception {
		WelcomeActivity welcome = Flow.start(WelcomeActivity.class);
		welcome.findViewById(R.id.button4).performClick();
		EditProfileActivity edit = Flow.waitFor(EditProfileActivity.class);
		Backend.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		((EditText) edit.findViewById(R.id.edit_profile_first_name)).setText("Fiona");
		((EditText) edit.findViewById(R.id.edit_profile_last_name)).setText("Berg");
		edit.findViewById(R.id.edit_profile_save).performClick();
		MainActivity main = Flow.waitFor(MainActivity.class);
		assertEquals("Fiona Berg", text(main, R.id.user_name));
	}

	/**
	 * Plays the browser's part: the authorize URL the WebView loaded is fetched without following
	 * redirects. Its Location callback is then handed to the WebView client as if the page had
	 * navigated there.
	 */
	@Test
	public void linkedInSignIn_oauthThenConnectsAndCompletesTheProfile() throws Exception {
		WelcomeActivity welcome = Flow.start(WelcomeActivity.class);
		welcome.findViewById(R.id.button1).performClick();
		LinkedInActivity linkedIn = Flow.waitFor(LinkedInActivity.class);
		WebView web = (WebView) linkedIn.findViewById(R.id.linkedin_webview);
		Backend.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
		// what the WebView does: load the authorize page, which redirects to the app's callback
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// This keeps the 3xx response itself, so its Location header can be read.
		page.setInstanceFollowRedirects(false);
		String callback = page.getHeaderField("Location");
		assertTrue(callback.startsWith("oauth://linkedin?"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
		EditProfileActivity edit = Flow.waitFor(EditProfileActivity.class);
		assertEquals(122, shadowOf(linkedIn).getResultCode());
		// The company field is filled asynchronously from the profile, so the test waits for it
		// before saving; the save then carries it.
		Backend.idleUntil(() -> text(edit, R.id.edit_profile_company).equals("Linkworks"));
		edit.findViewById(R.id.edit_profile_save).performClick();
		MainActivity main = Flow.waitFor(MainActivity.class);
		assertEquals("Lena Lindqvist", text(main, R.id.user_name));
	}

	/**
	 * Covers two failure points. With the backend down, no page loads, and the screen finishes
	 * with the connection toast and no dialog showing. With it down only for the verifier
	 * exchange, the screen ends RESULT_CANCELED with the sign-in error toast.
	 */
	@Test
	public void linkedInSignIn_failedOAuthStepEndsCancelledWithAnError() throws Exception {
		WelcomeActivity welcome = Flow.start(WelcomeActivity.class);
		Backend.stop();
		try {
			// no request token: no page to load
			welcome.findViewById(R.id.button1).performClick();
			LinkedInActivity linkedIn = Flow.waitFor(LinkedInActivity.class);
			Backend.idleUntil(linkedIn::isFinishing);
			assertEquals(linkedIn.getString(R.string.internet_connection_error), ShadowToast.getTextOfLatestToast());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());

			// the network fails while the verifier is exchanged for the access token
			Backend.start();
			welcome.findViewById(R.id.button1).performClick();
			LinkedInActivity again = Flow.waitFor(LinkedInActivity.class);
			WebView web = (WebView) again.findViewById(R.id.linkedin_webview);
			Backend.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
			HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
			page.setInstanceFollowRedirects(false);
			String callback = page.getHeaderField("Location");
			// Stopped only after the authorize page answered, so the failure hits the exchange
			// that the callback starts.
			Backend.stop();
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
			Backend.idleUntil(again::isFinishing);
			assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
			Backend.idleUntil(() -> again.getString(R.string.cannot_sign_in_with_this_linkedin_account_).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Restarted in finally, so later tests have a backend even if an assertion fails.
			Backend.start();
		}
	}

	/**
	 * In client mode the account's events are listed after login. The second row opens the splash
	 * for that event, which asks for a PIN.
	 */
	@Test
	public void clientLogin_listsTheClientsEvents_andOpensSplashForThePickedOne() throws Exception {
		Flow.fresh();
		Customization.oneEvent = false; // a client app with several events
		try {
			StartLoginActivity login = (StartLoginActivity) Flow.open(new Intent(RuntimeEnvironment.getApplication(), StartLoginActivity.class));
			// Runs main-looper tasks due within two seconds, so the login screen has settled
			// before typing.
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			EditText email = (EditText) login.findViewById(R.id.start_email);
			shadowOf(login).setCurrentFocus(email); // the user taps the field
			email.setText("client@example.com");
			((EditText) login.findViewById(R.id.start_password)).setText("wrong");
			login.findViewById(R.id.start_login).performClick();
			assertEquals(login.getString(R.string.incorrect_email_or_password_), text(warning(), R.id.warning_dialog_text));
			warning().dismiss();
			((EditText) login.findViewById(R.id.start_password)).setText("client123");
			login.findViewById(R.id.start_login).performClick();
			ListView list = (ListView) login.findViewById(R.id.start_list);
			// Waits until both events are laid out as rows.
			Backend.idleUntil(() -> list.getChildCount() == 2);
			list.getChildAt(1).performClick();
			SplashActivity splash = Flow.waitFor(SplashActivity.class);
			assertEquals("WebRTC Workshops Day", text(splash, R.id.splash_title));
			assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_pin_layout).getVisibility());
		} finally {
			// Restored in finally because oneEvent is static and the other tests assume a single
			// event.
			Customization.oneEvent = true;
		}
	}

	/** A row the list recycles for another event opens the event it shows now. */
	@Test
	public void clientLogin_recycledRowOpensTheEventItShows() throws Exception {
		Flow.fresh();
		Customization.oneEvent = false;
		try {
			StartLoginActivity login = (StartLoginActivity) Flow.open(new Intent(RuntimeEnvironment.getApplication(), StartLoginActivity.class));
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			EditText email = (EditText) login.findViewById(R.id.start_email);
			shadowOf(login).setCurrentFocus(email);
			email.setText("client@example.com");
			((EditText) login.findViewById(R.id.start_password)).setText("client123");
			login.findViewById(R.id.start_login).performClick();
			ListView list = (ListView) login.findViewById(R.id.start_list);
			Backend.idleUntil(() -> list.getChildCount() == 2);
			// Asks the adapter for row 1 while handing it row 0's view to reuse, as ListView does
			// when scrolling. The returned view must open event 2, not the event row 0 was built
			// for.
			list.getAdapter().getView(1, list.getChildAt(0), list).performClick();
			assertEquals("WebRTC Workshops Day", text(Flow.waitFor(SplashActivity.class), R.id.splash_title));
			// EVENT_ID 2 shows the choice reached preferences, not only the title.
			assertEquals(2, PreferencesUtil.getInt("EVENT_ID"));
		} finally {
			Customization.oneEvent = true;
		}
	}

	/**
	 * A stored user sets a new password and reaches main; a direct sign-in with that password must
	 * then return success 1. The terms screen must show its string resource.
	 */
	@Test
	public void setPasswordAndTermsOfService_workWhenStarted() throws Exception {
		Flow.fresh();
		String email = "dora" + System.nanoTime() + "@example.com";
		JSONObject signed = new JSONObject(post(API + "auth/signup", "email=" + email + "&password=" + Sha1.getHash("old12345")));
		PreferencesUtil.putInt("USER_ID", signed.getJSONObject("data").getInt("id"));
		PreferencesUtil.putString("USER_TOKEN", signed.getJSONObject("data").getString("token"));
		Activity set = Flow.open(new Intent(RuntimeEnvironment.getApplication(), SetPasswordActivity.class));
		((EditText) set.findViewById(R.id.set_password_password)).setText("new12345");
		set.findViewById(R.id.set_password_ok).performClick();
		Flow.waitFor(MainActivity.class);
		assertEquals(1, new JSONObject(post(API + "auth/signin", "email=" + email + "&password=" + Sha1.getHash("new12345"))).getInt("success"));

		Activity terms = Flow.open(new Intent(RuntimeEnvironment.getApplication(), TermsOfServiceActivity.class));
		assertEquals(terms.getString(R.string.terms_of_service_text), text(terms, R.id.terms_of_service_text));
	}

	/**
	 * Runs the parser on three bodies. Success 1 is valid with no error. Success 0 is invalid, and
	 * both isError and getError give code 3. Non-JSON is invalid and isError gives null, while
	 * getError still returns an object whose message is null.
	 */
	@Test
	public void responseEnvelope_successErrorAndMalformedBodies() throws Exception {
		JSonParser parser = new JSonParser();
		byte[] success = "{\"success\":1,\"data\":{}}".getBytes("UTF-8");
		byte[] error = "{\"success\":0,\"error\":{\"code\":3,\"message\":\"Expired\"}}".getBytes("UTF-8");
		byte[] malformed = "<html>502</html>".getBytes("UTF-8");
		assertTrue(parser.isValid(success));
		assertNull(parser.isError(success));
		assertFalse(parser.isValid(error));
		assertEquals(3, parser.isError(error).getCode());
		assertEquals("Expired", parser.getError(error).getMessage());
		assertEquals(3, parser.getError(error).getCode());
		assertFalse(parser.isValid(malformed));
		assertNull(parser.isError(malformed));
		assertNull(parser.getError(malformed).getMessage());
	}

	/**
	 * An id and token the server does not know must be reset to -1 and an empty string. The start
	 * then runs again and reaches splash and welcome, as with no user.
	 */
	@Test
	public void start_unknownUserToken_clearsTheUserAndStartsAgain() throws Exception {
		Flow.fresh();
		PreferencesUtil.putInt("USER_ID", 101);
		PreferencesUtil.putString("USER_TOKEN", "expired-token");
		Flow.open(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
		// This second StartActivity is the restart that follows the clearing.
		Flow.waitFor(StartActivity.class);
		assertEquals(-1, PreferencesUtil.getInt("USER_ID"));
		assertEquals("", PreferencesUtil.getString("USER_TOKEN"));
		// the new start goes on as for no user
		Flow.waitFor(SplashActivity.class);
		Flow.waitFor(WelcomeActivity.class);
	}

	/**
	 * With the server down and nothing cached, the warning offers Exit, which finishes the screen.
	 * Reload after the server returns goes on to splash and welcome. Once config and schedule are
	 * cached, a start with the server down runs from them.
	 */
	@Test
	public void start_serverDown_reloadOrExit_andWithACacheStartsFromIt() throws Exception {
		Flow.fresh();
		Backend.stop();
		try {
			// nothing cached: the error dialog; Exit closes the app
			StartActivity start = (StartActivity) Flow.open(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
			WarningDialog dialog = warning();
			assertEquals(start.getString(R.string.internet_connection_error_first), text(dialog, R.id.warning_dialog_text));
			assertEquals(start.getString(R.string.exit), text(dialog, R.id.warning_dialog_cancel_btn));
			dialog.findViewById(R.id.warning_dialog_cancel_btn).performClick();
			assertTrue(start.isFinishing());

			// Reload once the server is back
			start = (StartActivity) Flow.open(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
			dialog = warning();
			assertEquals(start.getString(R.string.reload), text(dialog, R.id.warning_dialog_ok_btn));
			Backend.start();
			dialog.findViewById(R.id.warning_dialog_ok_btn).performClick();
			Flow.waitFor(SplashActivity.class);
			Flow.waitFor(WelcomeActivity.class);

			// the config and schedule are cached now: with the server down the app starts from them
			Backend.stop();
			// Clearing preferences and the in-memory session list leaves only the files on disk.
			// The title and a non-empty session list can then come only from the cache.
			PreferencesUtil.clearPreferences();
			App.setSessionList(null);
			Flow.open(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
			SplashActivity splash = Flow.waitFor(SplashActivity.class);
			assertEquals("WebRTC Conference 2014", text(splash, R.id.splash_title));
			assertFalse(App.getSessionList().isEmpty());
			Flow.waitFor(WelcomeActivity.class);
		} finally {
			Backend.start();
		}
	}

	/** Opens the app for event 2, which uses PINs, as after a client login that picked it. */
	private static SplashActivity startPinEvent() throws Exception {
		Flow.fresh();
		// EVENT_TOKEN selects the PIN event before the splash starts.
		PreferencesUtil.putString("EVENT_TOKEN", "evt-webrtc-workshops");
		SplashActivity splash = Flow.start(SplashActivity.class);
		// Checked here, so every caller starts from a visible PIN field.
		assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_pin_layout).getVisibility());
		return splash;
	}

	/**
	 * Waits until the latest dialog is a WarningDialog and is showing, so callers never read an
	 * older or closed dialog; this also makes the cast below safe to perform.
	 */
	private static WarningDialog warning() throws InterruptedException {
		Backend.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof WarningDialog && ShadowDialog.getLatestDialog().isShowing());
		return (WarningDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Casts to TextView, so the id must name a TextView or one of its subclasses, such as
	 * EditText.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * A separate overload because Activity and Dialog have no common type that declares
	 * findViewById.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * setDoOutput makes the request a POST. The form is sent as raw UTF-8 bytes, and the whole
	 * reply body is returned.
	 */
	private static String post(String url, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.getBytes("UTF-8"));
		}
		try (Scanner in = new Scanner(conn.getInputStream(), "UTF-8")) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// body as one token; an empty body makes next() throw NoSuchElementException.
			return in.useDelimiter("\\A").next();
		}
	}
}
