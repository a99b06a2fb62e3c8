package jp.peldavio.action;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.util.HashMap;

import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.dorakenbrowser2.UI1MainActivity;
import jp.peldavio.dorakenbrowser2.util.Util;
import jp.peldavio.testhost.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** How a player reaches the action games: a registered device's main screen, its match link, match-making. */
public final class MainScreen {
	private MainScreen() {
	}

	/** a registered device after start-up, on the classic main screen */
	public static Activity open() throws Exception {
		ActionCpuBattleTest.setUp();
		Context app = RuntimeEnvironment.getApplication();
		String sid = "action" + System.nanoTime();
		app.getSharedPreferences("device", 0).edit().putString("adId", sid).putString("androidId", "a1")
				.putString("version", "1.0.0").putString("emu", "0").apply();
		app.getSharedPreferences("frame", 0).edit().putInt("displayWidth", 540).putInt("displayHeight", 960).apply();
		app.getSharedPreferences("config", 0).edit().putBoolean("bgmCheck", true).putBoolean("seCheck", true).apply();
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("sid", sid);
		form.put("login_id", sid.substring(sid.length() - 8));
		form.put("bearth", "20000101");
		form.put("char", "2-1-1");
		form.put("nav_char", "3");
		Util.sendRequest("https://game-portal.example/mobile/reg_app_exec.php", form);
		final Activity a = Robolectric.buildActivity(UI1MainActivity.class).setup().get();
		assertTrue(Host.runUntil(5000, () -> shadowOf((WebView) a.findViewById(R.id.webViewMain)).getLastLoadedUrl() != null));
		return a;
	}

	/** taps the page's match link for the game and waits for the game the match-making starts */
	public static Intent match(Activity main, int game) {
		WebView web = (WebView) main.findViewById(R.id.webViewMain);
		String url = "http://app.example/matching_start.php?game=" + game;
		if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) web.loadUrl(url);
		Intent[] next = new Intent[1];
		assertTrue("match found", Host.runUntil(20000, () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null));
		return next[0];
	}
}
