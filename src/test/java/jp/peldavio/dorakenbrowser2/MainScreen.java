package jp.peldavio.dorakenbrowser2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.util.HashMap;

import jp.peldavio.dorakenbrowser2.util.ContentsViewer;
import jp.peldavio.dorakenbrowser2.util.Util;
import jp.peldavio.testhost.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** How a player reaches the games: a newly registered device's classic main screen, its match link, match-making. */
public final class MainScreen {
	private MainScreen() {
	}

	/** the prefs start-up leaves on a 540x960 device, and the device registered with the stand-in (a new player) */
	public static void register() {
		Context app = RuntimeEnvironment.getApplication();
		String sid = "device" + System.nanoTime();
		app.getSharedPreferences("device", 0).edit().putString("adId", sid).putString("androidId", "a1")
				.putString("version", "1.0.0").putString("emu", "0").apply();
		app.getSharedPreferences("frame", 0).edit().putInt("displayWidth", 540).putInt("displayHeight", 960).apply();
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("sid", sid);
		form.put("login_id", sid.substring(sid.length() - 8));
		form.put("bearth", "20000101");
		form.put("char", "2-1-1");
		form.put("nav_char", "3");
		// The device registers as a new player.
		Util.sendRequest("https://game-portal.example/mobile/reg_app_exec.php", form);
	}

	/** the content viewer a screen of the main app hands this player's links and match-making to (app version 1.0.0) */
	public static ContentsViewer contents(String customerId, String lang) {
		// A plain Activity stands as the main app's screen.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		ContentsViewer cv = new ContentsViewer();
		cv.activity = screen;
		cv.context = screen;
		cv.application = screen.getApplication();
		cv.customerId = customerId;
		cv.version = "1.0.0";
		cv.lang = lang;
		return cv;
	}

	/** a registered device after start-up, on the classic main screen (the caller has set the host up) */
	public static Activity open() {
		register();
		final Activity main = Robolectric.buildActivity(UI1MainActivity.class).setup().get();
		assertTrue("main page", Host.runUntil(5000, () -> shadowOf((WebView) main.findViewById(R.id.webViewMain)).getLastLoadedUrl() != null));
		return main;
	}

	/** taps the page's match link of the game and waits for the game that match-making starts */
	public static Intent match(Activity main, int game) {
		WebView web = (WebView) main.findViewById(R.id.webViewMain);
		String url = "http://app.example/matching_start.php?game=" + game;
		// When the client does not take the link, the WebView loads it as the page would.
		if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) web.loadUrl(url);
		Intent[] next = new Intent[1];
		// Match-making may take up to 20 s.
		assertTrue("matched", Host.runUntil(20000, () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null));
		return next[0];
	}
}
