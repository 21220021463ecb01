/*
 * Drives the app through Robolectric as a launcher and a user would. open builds and resumes an
 * activity from an explicit intent. next and waitFor take the next start request the app recorded
 * on the shadow application and open it. start follows that chain from StartActivity until the
 * wanted screen appears. fresh has to run before anything touches preferences, because
 * PreferencesUtil keeps them in a static field. restored, newProcess and reopened imitate the
 * system tearing a screen down and rebuilding it from a saved Bundle.
 */
package com.talnomex.conference;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.EditText;

import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.SignInActivity;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.conference.activity.WelcomeActivity;
import com.talnomex.webrtc2014.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Runs the app as a user does: from the launcher, through the activities it starts, with the
 * backend stand-in answering.
 */
public final class Flow {

	private Flow() {
	}

	/**
	 * Reads RuntimeEnvironment again on each call, so callers always get the shadow of the
	 * application for the running test.
	 */
	public static ShadowApplication app() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	/** Builds and shows the activity that the app asked to start last (the oldest first). */
	public static Activity next() {
		// getNextStartedActivity removes the intent from the queue, so each start request is
		// opened at most once. Calling next again before the app starts another screen throws.
		Intent intent = app().getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError("no activity was started");
		}
		return open(intent);
	}

	public static Activity open(Intent intent) {
		try {
			// The class is loaded from the component name, so the intent must be explicit. An
			// implicit intent has a null component and fails here with a NullPointerException.
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup() runs create, start, post-create, resume and visible. The returned activity
			// therefore has its views laid out and has sent whatever requests it makes while
			// starting.
			return Robolectric.buildActivity(screen, intent).setup().get();
		} catch (ClassNotFoundException e) {
			// Turns a missing class into a test failure, so callers need not declare a checked
			// exception.
			throw new AssertionError(e);
		}
	}

	/** Waits until the app starts an activity of the given class, and opens it. */
	public static <T extends Activity> T waitFor(Class<T> screen) throws InterruptedException {
		// peek leaves the intent queued, so the wait itself consumes nothing; the next line
		// removes it.
		Backend.idleUntil(() -> app().peekNextStartedActivity() != null);
		Intent intent = app().getNextStartedActivity();
		// Only the very next start is checked. If the app started a different screen first, the
		// test fails instead of skipping past it.
		if (!screen.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + screen.getSimpleName() + " but " + intent.getComponent().getClassName() + " was started");
		}
		return screen.cast(open(intent));
	}

	/**
	 * Starts the backend stand-in if it isn't running, and gives the app the new test's preferences:
	 * PreferencesUtil keeps the first application's in a static field.
	 */
	public static void fresh() throws Exception {
		Backend.start();
		// Reassigned on every call so that reads and writes through PreferencesUtil reach the
		// default preferences of the application this test runs on.
		PreferencesUtil.settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Starts the app as the launcher does and follows it to the screen it settles on. */
	public static <T extends Activity> T start(Class<T> settlesOn) throws Exception {
		fresh();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), StartActivity.class.getName());
		Activity activity = open(launch);
		// Screens in between are opened with next(), so each runs its own create and resume code
		// as on a device. Only the first instance of settlesOn is returned.
		while (!settlesOn.isInstance(activity)) {
			Backend.idleUntil(() -> app().peekNextStartedActivity() != null);
			activity = next();
		}
		return settlesOn.cast(activity);
	}

	/** Selects an action-bar item, as a tap on it does. */
	public static boolean clickMenu(Activity activity, int id) {
		// Goes through the window's options panel, so the activity's menu handling receives the id
		// as if the item were tapped. The result is whether any handler took it.
		return activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
	}

	/** Signs in through the welcome and sign-in screens (job 2) and returns the main screen. */
	public static MainActivity signIn(String email, String password) throws Exception {
		WelcomeActivity welcome = start(WelcomeActivity.class);
		// The click must start SignInActivity, which waitFor checks on the next line.
		welcome.findViewById(R.id.button3).performClick();
		Activity signIn = waitFor(SignInActivity.class);
		((EditText) signIn.findViewById(R.id.sign_in_email)).setText(email);
		((EditText) signIn.findViewById(R.id.sign_in_password)).setText(password);
		// The sign-in request leaves from the menu action. waitFor keeps idling until the reply
		// has made the app start MainActivity.
		clickMenu(signIn, R.id.sign_in);
		return waitFor(MainActivity.class);
	}

	/** The system destroys the screen, its state saved, and later builds it again from that state. */
	public static ActivityController<MainActivity> restored(ActivityController<MainActivity> screen, Intent intent) {
		Bundle saved = new Bundle();
		// Follows the lifecycle order: state is saved after stop and before destroy, so the Bundle
		// holds what the screen writes just before it goes away.
		screen.pause().stop().saveInstanceState(saved).destroy();
		// Setting up from the saved Bundle gives onCreate a non-null savedInstanceState. The
		// returned controller lets the test drive the rebuilt screen further.
		return Robolectric.buildActivity(MainActivity.class, intent).setup(saved);
	}

	/** The system ends the app: App's data is gone, while files and settings stay. */
	public static void newProcess() {
		// Nulling and emptying these means a screen rebuilt afterwards cannot fall back on data
		// loaded earlier in the test. Preferences and files on disk are left alone.
		App.setEventInfo(null);
		App.setSessionList(null);
		App.setFeedback(null);
		App.getPersonList().clear();
		App.getPersonMap().clear();
	}

	/** The screen as the system brings it back from its saved state after it ended the app. */
	public static Activity reopened(Activity screen) {
		Bundle saved = new Bundle();
		// Saves through Instrumentation without pausing or destroying the old screen, then wipes
		// App before building the new one. The rebuilt screen therefore has only the Bundle and
		// persistent storage to work from.
		new Instrumentation().callActivityOnSaveInstanceState(screen, saved);
		newProcess();
		return Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup(saved).get();
	}
}
