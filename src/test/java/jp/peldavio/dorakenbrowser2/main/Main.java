package jp.peldavio.dorakenbrowser2.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.util.HashMap;

import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.dorakenbrowser2.util.Util;
import jp.peldavio.testhost.Host;

import org.robolectric.RuntimeEnvironment;

/** what the main-screen tests share: the prefs the start-up leaves, a registered player, the WebView's last page */
final class Main {
	private Main() {
	}

	/** the stand-in up, the prefs of a device after start-up; returns the device's new customer id ("" if unregistered) */
	static String device(boolean register) {
		Host.setUp();
		Context app = RuntimeEnvironment.getApplication();
		// Each call makes a new adId from the nanosecond clock, so every registration is a new
		// device. For example "main123456789012" registers login_id "56789012", its last 8
		// characters.
		String sid = "main" + System.nanoTime();
		app.getSharedPreferences("device", 0).edit().putString("adId", sid).putString("androidId", "a1")
				.putString("version", "1.0.0").putString("emu", "0").apply();
		app.getSharedPreferences("frame", 0).edit().putInt("displayWidth", 540).putInt("displayHeight", 960).apply();
		app.getSharedPreferences("config", 0).edit().putBoolean("bgmCheck", false).putBoolean("voiceCheck", false)
				.putBoolean("tickerCheck", true).apply();
		// Unregistered: the prefs are set but nothing is sent, and the caller gets "".
		if (!register) return "";
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("sid", sid);
		form.put("login_id", sid.substring(sid.length() - 8));
		form.put("bearth", "20000101");
		form.put("char", "2-1-1");
		form.put("nav_char", "3");
		String page = Util.sendRequest("https://game-portal.example/mobile/reg_app_exec.php", form);
		// The customer id is the digits after "customer_id=" in the registration page.
		return Util.getClipString(page, "customer_id=(\\d+)");
	}

	/** logs in as StartActivity does and keeps the session in the userData prefs */
	static void login() {
		Context app = RuntimeEnvironment.getApplication();
		String sid = app.getSharedPreferences("device", 0).getString("adId", "");
		// Logs in with the adId that device() stored, so device() has to run first.
		String json = Util.sendRequest("https://kiteworks.example/api/index.php?sid=" + sid + "&ui=2&lang=ja");
		// The session is the PHPSESSID value of the JSON. customerId may come back empty.
		// navCharId "3" matches the nav_char that device() registers.
		app.getSharedPreferences("userData", 0).edit().putString("sessionId", Util.getClipString(json, "\"PHPSESSID\":\"([^\"]+)"))
				.putString("customerId", Util.getClipString(json, "\"customer_id\":\"([^\"]*)")).putString("navCharId", "3").apply();
	}

	/**
	 * The last URL loaded into webViewMain, null until the first load; the tests wait for it to be
	 * non-null.
	 */
	static String page(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.webViewMain)).getLastLoadedUrl();
	}

	/** the next activity the screen starts, within ms */
	static Intent next(Activity a, long ms) {
		// A one-element array, because the lambda cannot assign a local. Each poll takes the next
		// started intent off the queue, and null means none came within ms.
		Intent[] next = new Intent[1];
		Host.runUntil(ms, () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	/** a tap on a link of the page, as the WebView hands it to its client */
	static void tap(Activity a, String url) {
		WebView web = (WebView) a.findViewById(R.id.webViewMain);
		// Calls the client directly, so the client's handling is the whole effect of the tap; its
		// return value is dropped.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}
}
