/*
 * Walks both guided tours to their end by acting as the player. tour loops up to 400 times, each
 * pass advancing the host 60 ms and taking the first action that applies: confirm a showing
 * dialog, answer a started activity, or tap the control the current step expects. It reads the
 * step from the activity's private state field. Talk and game activities the tour opens are
 * answered by delivering a new intent back to the tour; any other started activity is the tour's
 * end and is returned. classicTour reaches its tour through a ContentsViewer link, newUiTour
 * through a link on the new main screen.
 */
package jp.peldavio.dorakenbrowser2.screens;

import static jp.peldavio.dorakenbrowser2.screens.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import jp.peldavio.dorakenbrowser2.GameStartActivity;
import jp.peldavio.dorakenbrowser2.MainScreen;
import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.dorakenbrowser2.Talk1Activity;
import jp.peldavio.dorakenbrowser2.UI1MainActivity;
import jp.peldavio.dorakenbrowser2.UI1TutorialActivity;
import jp.peldavio.dorakenbrowser2.UI2MainActivity;
import jp.peldavio.dorakenbrowser2.UI2TutorialActivity;
import jp.peldavio.testhost.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/** contents 8 and 9: the guided tours of the classic and the new main screen, every step to the end */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TutorialTest {
	/**
	 * getDeclaredField searches only the runtime class itself, so each tour activity must declare
	 * its own int field named state; otherwise NoSuchFieldException is thrown.
	 */
	static int state(Activity a) throws Exception {
		java.lang.reflect.Field f = a.getClass().getDeclaredField("state");
		f.setAccessible(true);
		return f.getInt(a);
	}

	/** taps through the tour as a player would: rule pages read, the contents it opens played and returned from */
	static Intent tour(ActivityController<? extends Activity> c, String name) throws Exception {
		Activity a = c.get();
		Host.fireSurfaces(a);
		WebView web = (WebView) a.findViewById(R.id.webViewMain);
		boolean shot = false;
		// 400 passes of 60 ms each give the tour about 24 s of host time, plus 4 s for each game
		// return; a tour still running after that fails below.
		for (int n = 0; n < 400; n++) {
			Host.run(60);
			Dialog d = ShadowDialog.getLatestDialog();
			// Dialogs are handled first and the pass restarts, so no tap reaches the screen behind
			// an open dialog.
			if (d instanceof AlertDialog && d.isShowing()) {
				((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				continue;
			}
			Intent started = shadowOf(a).getNextStartedActivity();
			if (started != null) {
				String cls = started.getComponent().getClassName();
				if (!cls.equals(Talk1Activity.class.getName()) && !cls.equals(GameStartActivity.class.getName())) return started;
				// the talk or game opened with tutorial=true comes back to the tour with the page to show
				assertTrue(started.getBooleanExtra("tutorial", false));
				// The same activity receives the game-clear page through newIntent, as on a return
				// from the talk or game; the 4000 ms let that page load.
				c.newIntent(new Intent(a, a.getClass()).putExtra("loadUrl", "/member/field3/gameclear.php?api=on&voice=0"));
				Host.run(4000);
				continue;
			}
			int s = state(a);
			// Only the first pass at step 6 takes the screenshot; the flag stops repeats while the
			// step lasts.
			if (!shot && s == 6) {
				Host.screenshot(a, name);
				shot = true;
			}
			android.view.ViewGroup rules = (android.view.ViewGroup) a.findViewById(R.id.linearLayoutTutoDialog);
			if (rules.getVisibility() == View.VISIBLE) {
				// the rule page read, its close button
				rules.getChildAt(1).performClick();
			} else if (s == 16) {
				a.findViewById(R.id.textViewTutoBouken1).performClick();
			} else if (s == 17) {
				// the stage page ends with its result page
				shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://app.example/member/game.php?result=1");
				// The URL override and then the page-finished call play out the web view reaching
				// the result page without any real load.
				shadowOf(web).getWebViewClient().onPageFinished(web, "http://app.example/member/game.php?result=1");
				Host.run(4000);
			} else if (a.findViewById(R.id.imageViewTap).getVisibility() == View.VISIBLE) {
				a.findViewById(R.id.imageViewTap).performClick();
			} else {
				a.findViewById(R.id.linearLayoutTutoMessage).performClick();
			}
		}
		fail("the tour did not end, at step " + state(a));
		// fail always throws, so this return only satisfies Java's rule that the method end with a
		// return.
		return null;
	}

	@Test
	public void classicTour() throws Exception {
		setUp();
		// Set before open, so the link is handled with the classic setting; the tour then ends on
		// UI1MainActivity.
		RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().putBoolean("classicCheck", true).commit();
		// open saves the display size, builds a ContentsViewer for customer 100020, and returns
		// the intent its link starts.
		Intent i = open("http://app.example/member/tutorial1/boot.php", "100020");
		ActivityController<UI1TutorialActivity> c = Robolectric.buildActivity(UI1TutorialActivity.class, i).setup().windowFocusChanged(true);
		Intent end = tour(c, "core-tutorial1");
		assertEquals(UI1MainActivity.class.getName(), end.getComponent().getClassName());
		assertEquals("/member/info.php", end.getStringExtra("loadUrl"));
	}

	@Test
	public void newUiTour() throws Exception {
		setUp();
		// a registered player's new main screen, its page's link to the tour
		MainScreen.register();
		UI2MainActivity main = Robolectric.buildActivity(UI2MainActivity.class, new Intent("normalBoot")).setup().get();
		String sid = main.getSharedPreferences("device", 0).getString("adId", "");
		// The name shown is the last 8 characters of the adId, e.g. an adId ending in 12345678
		// shows 12345678; an adId shorter than 8 characters makes substring throw.
		String name = sid.substring(sid.length() - 8);
		assertTrue(Host.runUntil(5000, () -> ((TextView) main.findViewById(R.id.textViewName)).getText().toString().startsWith(name)));
		WebView web = (WebView) main.findViewById(R.id.webViewMain);
		// Calling the client directly stands for tapping the page's tour link.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://app.example/member/tutorial2/boot.php");
		Intent i = next(main, 5000);
		ActivityController<UI2TutorialActivity> c = Robolectric.buildActivity(UI2TutorialActivity.class, i).setup().windowFocusChanged(true);
		// The tour screen must show exactly the name that the main screen's label starts with.
		assertEquals(name, ((TextView) c.get().findViewById(R.id.textViewName)).getText().toString());
		Intent end = tour(c, "core-tutorial2");
		assertEquals(UI2MainActivity.class.getName(), end.getComponent().getClassName());
		assertEquals("/member/info.php", end.getStringExtra("loadUrl"));
	}
}
