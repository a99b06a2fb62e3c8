package jp.peldavio.dorakenbrowser2.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import jp.peldavio.dorakenbrowser2.util.ContentsViewer;
import jp.peldavio.dorakenbrowser2.util.Util;
import jp.peldavio.testhost.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/** how the core screens' tests reach a screen: as the main screen does, through ContentsViewer */
final class Screens {
	/**
	 * Not instantiable; only static helpers.
	 */
	private Screens() {
	}

	/**
	 * the stand-in server up, media an hour long: a screen's looping background music of a 1 s clip makes the host's
	 * media player post ever more events, which floods the main looper in a run longer than a few seconds
	 */
	static standin.StandInServer setUp() {
		standin.StandInServer s = Host.setUp();
		// Every source reports 3600000 ms (one hour) with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(src -> new MediaInfo(3600000, 0));
		return s;
	}

	/** a registered player (reg_app_exec.php); its customer id */
	static String player(String sid, String name) {
		HashMap<String, String> a = new HashMap<String, String>();
		a.put("sid", sid);
		a.put("login_id", name);
		a.put("bearth", "19900101");
		a.put("char", "2-1-1");
		a.put("nav_char", "2");
		// The player is registered through the app's own request code, so the server stores it
		// exactly as the app would.
		String url = Util.sendRequest("https://game-portal.example/mobile/reg_app_exec.php", a);
		// The customer id is the digits after customer_id=; for example "...customer_id=100020"
		// gives "100020".
		return Util.getClipString(url, "customer_id=(\\d+)");
	}

	/** the content a main screen's link leads to (ContentsViewer.startUrl), as the intent it starts */
	static Intent open(String url, String customerId) {
		// the screen size, as the start-up saved it
		android.util.DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		RuntimeEnvironment.getApplication().getSharedPreferences("frame", 0).edit().putInt("displayWidth", dm.widthPixels)
				.putInt("displayHeight", dm.heightPixels).commit();
		// A plain activity plays the main screen, and the intent that startUrl starts is read from
		// it.
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		ContentsViewer cv = new ContentsViewer();
		cv.activity = main;
		cv.context = main.getApplicationContext();
		cv.application = RuntimeEnvironment.getApplication();
		cv.lang = "ja";
		cv.customerId = customerId;
		// The session is derived from the customer id: 100020 gives s-100020.
		cv.sessionId = "s-" + customerId;
		cv.charId = "2-1";
		// Fails here if startUrl does not handle the url.
		assertTrue(cv.startUrl(url));
		return next(main, 5000);
	}

	/** the next activity the given one starts within ms */
	static Intent next(Activity a, long ms) {
		// A one-element array lets the lambda keep what it found, since a lambda may capture only
		// effectively final locals. The result is null if nothing starts within ms.
		Intent[] found = new Intent[1];
		Host.runUntil(ms, () -> (found[0] = shadowOf(a).getNextStartedActivity()) != null);
		return found[0];
	}

	/** the requests of one player (the stand-in serves every test of this JVM) */
	static java.util.List<standin.Request> requests(standin.StandInServer s, String path, String param, String value) {
		java.util.List<standin.Request> mine = new java.util.ArrayList<standin.Request>();
		for (standin.Request r : s.requests(path)) {
			if (value.equals(r.param(param))) mine.add(r);
		}
		return mine;
	}

	static void press(int button) {
		Dialog d = ShadowDialog.getLatestDialog();
		((AlertDialog) d).getButton(button).performClick();
		Host.run(50);
	}

	static void yes() {
		press(DialogInterface.BUTTON_POSITIVE);
	}
}
