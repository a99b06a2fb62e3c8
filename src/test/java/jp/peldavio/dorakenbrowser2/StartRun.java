package jp.peldavio.dorakenbrowser2;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.SurfaceView;

import jp.peldavio.testhost.Host;

/**
 * The start command (README): launches the app from its launcher entry with the stand-in server up, plays the part of
 * the system (starts each activity the app asks for, fires surface callbacks, runs the clock), prints each activity shown
 * and saves what it shows to target/screens/start-N-Name.png. The device speaks Japanese, the language the new UI is for
 * (-Dstart.lang=en: English, which the app shows in the classic UI). On the title screen it taps "touch start" as a player would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+ja-rJP")
public class StartRun {
	@Test
	public void start() throws Exception {
		Host.setUp();
		if ("en".equals(System.getProperty("start.lang"))) {
			RuntimeEnvironment.setQualifiers("+en-rUS");
			java.util.Locale.setDefault(java.util.Locale.US);
		}
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		long seconds = Long.getLong("start.seconds", 20);
		Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
		Intent next = launch;
		int shown = 0;
		// By identity, so each SurfaceView gets its callbacks once.
		Set<SurfaceView> fired = Collections.newSetFromMap(new IdentityHashMap<>());
		// Wall-clock limit, 20 s unless start.seconds is set.
		long end = System.currentTimeMillis() + seconds * 1000;
		while (System.currentTimeMillis() < end) {
			if (next != null) {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
				// The activity below is paused and stopped, as when a new one covers it.
				if (!stack.isEmpty()) stack.peek().pause().stop();
				if (c != SplashActivity.class && c != StartActivity.class) {
					// past the intro video and the greeting voice, media plays an hour (Robolectric's looping player
					// floods the main looper with short tracks)
					org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
							source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3600000, 0));
				}
				ActivityController<? extends Activity> ac = Robolectric.buildActivity(c, next).setup();
				stack.push(ac);
				System.out.println("START: shown " + c.getName() + " " + next);
				// Surfaces are fired again after 2.5 s, since views may come up late.
				fire(ac.get(), fired);
				Host.run(2500);
				fire(ac.get(), fired);
				// Finishing activities are not saved.
				if (!ac.get().isFinishing()) Host.screenshot(ac.get(), "start-" + (++shown) + "-" + c.getSimpleName());
				if (ac.get() instanceof StartActivity) {
					System.out.println("START: tap touch start");
					ac.get().findViewById(R.id.linearLayoutTouchStart).performClick();
				}
			}
			Host.run(200);
			if (!stack.isEmpty()) fire(stack.peek().get(), fired);
			// Each finished activity on top is destroyed, and the one below restarts and resumes,
			// until the top one is still running.
			while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
				stack.pop().pause().stop().destroy();
				if (!stack.isEmpty()) stack.peek().restart().resume();
			}
			next = shadowOf(app).getNextStartedActivity();
			// Intents with no component leave the app; they are printed and skipped.
			while (next != null && next.getComponent() == null) {
				System.out.println("START: outside the app: " + next);
				next = shadowOf(app).getNextStartedActivity();
			}
		}
		for (ActivityController<? extends Activity> ac : stack) System.out.println("START: still open " + ac.get().getClass().getName());
		// The last screen left open is saved too.
		if (!stack.isEmpty()) Host.screenshot(stack.peek().get(), "start-" + (++shown) + "-" + stack.peek().get().getClass().getSimpleName());
	}

	/** surface callbacks for each SurfaceView that has come up since the last look, as a device gives them once it shows */
	private static void fire(Activity a, Set<SurfaceView> fired) {
		for (SurfaceView v : Host.surfaceViews(a.getWindow().getDecorView())) {
			if (fired.add(v)) Host.fireSurface(v);
		}
	}
}
