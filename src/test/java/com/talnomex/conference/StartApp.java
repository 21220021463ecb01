/*
 * Walks the app one screen per pass: it builds the activity the current intent names, waits on
 * Backend.idleFor until that activity has started another or the wait runs out, draws its window
 * to a PNG, and then follows the intent it started. The walk ends when nothing was started or
 * after twelve screens, so screens that start each other cannot loop forever.
 */
package com.talnomex.conference;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.talnomex.conference.activity.StartActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start command (see README): starts the backend stand-in, then runs the app from StartActivity
 * as the launcher does, follows each activity the app starts, and writes a PNG of each screen reached
 * to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void run() throws Exception {
		Backend.start();
		File dir = new File("target/screens");
		dir.mkdirs();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), StartActivity.class.getName());
		for (int n = 1; intent != null && n <= 12; n++) {
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			// let the replies land until the screen starts the next one, or settles
			for (int i = 0; i < 100 && app.peekNextStartedActivity() == null; i++) {
				// There are at most 100 calls of 50 each. A screen that never starts another is
				// therefore waited on for 5000 in total, in idleFor's unit, plus the 300 below.
				Backend.idleFor(50);
			}
			Backend.idleFor(300);
			View root = activity.getWindow().getDecorView();
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			// The zero-padded pass number keeps the files in order: a third screen that is
			// StartActivity is saved as 03-StartActivity.png.
			File file = new File(dir, String.format("%02d-%s.png", n, screen.getSimpleName()));
			try (FileOutputStream out = new FileOutputStream(file)) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen " + file);
			// Unlike the peek above, getNextStartedActivity also takes the intent off the queue,
			// so each start is followed once.
			intent = app.getNextStartedActivity();
		}
	}
}
