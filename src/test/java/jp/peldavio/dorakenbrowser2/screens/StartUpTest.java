package jp.peldavio.dorakenbrowser2.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.TextView;

import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.dorakenbrowser2.SplashActivity;
import jp.peldavio.dorakenbrowser2.StartActivity;
import jp.peldavio.dorakenbrowser2.UI1MainActivity;
import jp.peldavio.testhost.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/** start-up: first-run downloads, start config, logo and opening video, then the title screen (new player) */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartUpTest {
	@Test
	public void firstRunReachesTitle() {
		standin.StandInServer server = Host.setUp();
		Context app = RuntimeEnvironment.getApplication();
		// Counted first because the server keeps earlier tests' requests; the check below wants
		// exactly one more.
		int configs = server.requests("/api/start.php").size();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// the 17 movie files come down, then the logo video's surface appears
		Host.runUntil(20000, () -> splash.findViewById(R.id.surfaceView) != null); System.out.println("log=" + server.log);
		// Exact count: any other file written to the application's files directory by now breaks
		// it.
		assertEquals(17, app.fileList().length);
		// The video waits for its surface callbacks; they are fired again below for the surface
		// recreated for the opening video.
		Host.fireSurfaces(splash);
		Host.screenshot(splash, "core-splash");
		// the logo plays to its end, then the opening video on the recreated surface
		assertTrue(Host.runUntil(5000, () -> server.requests("/api/start.php").size() == configs + 1));
		// 1.5 s for the logo to end and the surface to be recreated before it is fired.
		Host.run(1500);
		Host.fireSurfaces(splash);
		Intent next = null;
		// Polls up to 60 × 100 ms = 6 s for the opening video to hand over.
		for (int i = 0; i < 60 && next == null; i++) {
			Host.run(100);
			next = shadowOf(splash).getNextStartedActivity();
		}
		assertNotNull(next);
		// the server's ui "2" for Japanese picks the new title screen
		assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
		// The default is true, so this passes only if false was saved.
		assertFalse(app.getSharedPreferences("config", 0).getBoolean("classicCheck", true));
		// the device and the screen, as the later screens read them
		assertEquals(app.getResources().getDisplayMetrics().widthPixels, app.getSharedPreferences("frame", 0).getInt("displayWidth", 0));
		assertEquals("1.0.0", app.getSharedPreferences("device", 0).getString("version", ""));

		StartActivity start = Robolectric.buildActivity(StartActivity.class, next).setup().get();
		assertTrue(Host.runUntil(10000, () -> start.findViewById(R.id.linearLayoutTouchStart).getVisibility() == android.view.View.VISIBLE));
		// With no player saved, the customer id field shows New Game.
		assertEquals("New Game", ((TextView) start.findViewById(R.id.textViewStartCustomerId)).getText().toString());
		// the first launch of a new player opens the browser's redirect page once
		Intent browser = shadowOf(start).getNextStartedActivity();
		assertTrue(browser.getDataString().startsWith("https://kiteworks.example/mobile/index_app.php?action=redirect&"));
		Host.screenshot(start, "core-title-new");
	}

	/** a member's title screen: a newer version on the server asks for the update; the advice link and the take-over */
	@Test
	public void memberUpdateAdviceAndTakeOver() {
		standin.StandInServer server = Host.setUp();
		Screens.player("ad-member-1", "Taro");
		RegistrationTest.device("ad-member-1");
		// The server now reports 1.0.1 against the device's 1.0.0, so the update dialog shows at
		// once. It is removed in finally because later tests in this JVM share the server state.
		server.state.put("core.version", "1.0.1");
		try {
			StartActivity start = RegistrationTest.title().get();
			AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(update.isShowing());
			update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.run(50);
			// The positive button opens the store page for the package.
			assertEquals("market://details?id=jp.peldavio.dorakenbrowser2", shadowOf(start).getNextStartedActivity().getDataString());

			start.onClickDataTakeOver(null);
			// The take-over page carries the device's ad id as spid.
			assertTrue(shadowOf(start).getNextStartedActivity().getDataString().startsWith("https://kiteworks.example/mobile/save.php?spid=ad-member-1&"));

			// a link in the advice opens the main screen at that page, after the greeting voice
			TextView advice = (TextView) start.findViewById(R.id.textViewStartAdvice);
			// The advice names the player registered above.
			assertTrue(advice.getText().toString().contains("Taro"));
			start.onUrlClick(advice, Uri.parse("/member/info.php"));
			Intent main = Screens.next(start, 5000);
			assertNotNull(main);
			assertEquals("/member/info.php", main.getStringExtra("loadUrl"));
		} finally {
			server.state.remove("core.version");
		}
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** an English device starts in the classic UI, without voice; the video turned off, after a second */
	@Test
	@Config(qualifiers = "en-rUS")
	public void englishDeviceGoesClassic() {
		Host.setUp();
		// With videoCheck off the opening video is skipped; the 20 s wait below covers the
		// downloads.
		app().getSharedPreferences("config", 0).edit().putBoolean("videoCheck", false).commit();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = Screens.next(splash, 20000);
		assertEquals(UI1MainActivity.class.getName(), next.getComponent().getClassName());
		// English saves configLang 1; a Japanese device keeps 0.
		assertEquals(1, app().getSharedPreferences("config", 0).getInt("configLang", 0));
		assertFalse(app().getSharedPreferences("config", 0).getBoolean("voiceCheck", true));
	}
}
