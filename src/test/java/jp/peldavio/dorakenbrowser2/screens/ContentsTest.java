package jp.peldavio.dorakenbrowser2.screens;

import static jp.peldavio.dorakenbrowser2.screens.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import jp.peldavio.dorakenbrowser2.NavSelectActivity;
import jp.peldavio.dorakenbrowser2.PrologueActivity;
import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.dorakenbrowser2.SceneVideoActivity;
import jp.peldavio.dorakenbrowser2.Talk1Activity;
import jp.peldavio.dorakenbrowser2.Talk2Activity;
import jp.peldavio.dorakenbrowser2.TrainingActivity;
import jp.peldavio.dorakenbrowser2.UI2MainActivity;
import jp.peldavio.dorakenbrowser2.UranaiActivity;
import jp.peldavio.dorakenbrowser2.UserBattleActivity;
import jp.peldavio.testhost.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** the main screen's contents 1-7 and 10, each from the main screen's link to its end, back on the main screen */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ContentsTest {
	/**
	 * Base URL for every boot and data address opened here; the jsonUrl and loadUrl checks compare
	 * against paths under it.
	 */
	static final String HOST = "http://game.example";
	standin.StandInServer server;

	@Before
	public void setUp() {
		server = Screens.setUp();
	}

	/**
	 * Waits up to 10 s of run time for the loading overlay to go away; clicks made before that
	 * would reach a screen that is still waiting for its data.
	 */
	static void loaded(android.app.Activity a) {
		assertTrue(Host.runUntil(10000, () -> a.findViewById(R.id.linearLayoutLoading).getVisibility() == View.GONE));
	}

	/**
	 * A null intent means next timed out without the screen starting anything, so the non-null
	 * check comes before the class check.
	 */
	static void assertMain(Intent i) {
		assertNotNull(i);
		assertEquals(UI2MainActivity.class.getName(), i.getComponent().getClassName());
	}

	@Test
	public void fortuneTelling() {
		Intent i = open(HOST + "/member/uranai/boot.php", "100007");
		UranaiActivity a = Robolectric.buildActivity(UranaiActivity.class, i).setup().get();
		loaded(a);
		// Skipping with a null view goes straight to the message, whose text is read next.
		a.onClickSkip(null);
		String fortune = ((TextView) a.findViewById(R.id.textViewUranaiMessage)).getText().toString();
		assertTrue(fortune, fortune.startsWith("Today's fortune: "));
		Host.screenshot(a, "core-uranai");
		a.onClickClose(null);
		// Gives the close up to a second to start the main screen.
		assertMain(next(a, 1000));
	}

	@Test
	public void tavern() {
		Intent i = open(HOST + "/member/talk/boot.php", "100008");
		// The customer id from the boot call picks the data file: 100008 gives talk100008.json.
		assertEquals(HOST + "/member/talk/data/talk100008.json", i.getStringExtra("jsonUrl"));
		Talk1Activity a = Robolectric.buildActivity(Talk1Activity.class, i).setup().get();
		loaded(a);
		assertEquals("Guest 1", ((TextView) a.findViewById(R.id.textViewTalkSelect1)).getText().toString());
		// a guest's story, then the next one, then back to the list
		a.findViewById(R.id.textViewTalkSelect2).performClick();
		// The 900 ms lets the screen's delayed switch to the story happen before the header is
		// read.
		Host.run(900);
		assertEquals("Guest 2 says:", ((TextView) a.findViewById(R.id.textViewTalkHeader)).getText().toString());
		a.findViewById(R.id.textViewTalkMenu2).performClick();
		Host.run(300);
		Host.screenshot(a, "core-talk1");
		a.findViewById(R.id.textViewTalkMenu1).performClick();
		Host.run(900);
		assertEquals(View.VISIBLE, a.findViewById(R.id.linearLayoutTalkSelect).getVisibility());
		// guest 6 leads to a page of the main screen
		a.findViewById(R.id.textViewTalkSelect6).performClick();
		Intent back = next(a, 1000);
		assertMain(back);
		assertEquals("/member/quest.php", back.getStringExtra("loadUrl"));
	}

	/** the tavern's data does not come: it is asked for again every half second, not at once */
	@Test
	public void tavernAsksAgainAfterAPause() {
		Intent i = open(HOST + "/member/talk/boot.php", "100015");
		// Points the data at a path the server does not answer, so every fetch fails and the retry
		// timing can be measured.
		i.putExtra("jsonUrl", HOST + "/talk/missing.json");
		assertAskedAgainAfterAPause("/talk/missing.json", () -> Robolectric.buildActivity(Talk1Activity.class, i).setup());
	}

	/** the tavern closed while a story fades back to the list: the fade's end finds the screen gone */
	@Test
	public void tavernClosedDuringTheFade() {
		ActivityController<Talk1Activity> c = Robolectric.buildActivity(Talk1Activity.class, open(HOST + "/member/talk/boot.php", "100016")).setup();
		Talk1Activity a = c.get();
		loaded(a);
		a.findViewById(R.id.textViewTalkSelect2).performClick();
		Host.run(900);
		// Menu1 starts the fade back to the list; Menu3 right after leaves for the main screen
		// before the fade ends.
		a.findViewById(R.id.textViewTalkMenu1).performClick();
		a.findViewById(R.id.textViewTalkMenu3).performClick();
		assertMain(shadowOf(a).getNextStartedActivity());
		c.pause().stop().destroy();
		// Runs the pending fade end after destroy; the test passes as long as nothing throws.
		Host.run(900);
	}

	@Test
	public void dungeonAgency() {
		Talk2Activity a = Robolectric.buildActivity(Talk2Activity.class, open(HOST + "/member/talk2/boot.php", "100009")).setup().get();
		loaded(a);
		// Select1 opens a list whose third entry must read Topic 3 before it is chosen.
		a.findViewById(R.id.textViewTalkSelect1).performClick();
		assertEquals("Topic 3", ((TextView) a.findViewById(R.id.textViewTalkSelect3)).getText().toString());
		a.findViewById(R.id.textViewTalkSelect3).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.scrollView).getVisibility());
		Host.run(500);
		Host.screenshot(a, "core-talk2");
		a.findViewById(R.id.textViewTalkMenu1).performClick();
		// After returning with Menu1, topic 2 of the list leads to the main screen with its page
		// as loadUrl.
		a.findViewById(R.id.textViewTalkSelect2).performClick();
		Intent back = next(a, 1000);
		assertMain(back);
		assertEquals("/member/dan3/topic2.php", back.getStringExtra("loadUrl"));
	}

	@Test
	public void training() {
		TrainingActivity a = Robolectric.buildActivity(TrainingActivity.class, open(HOST + "/member/training/boot.php", "100010")).setup().get();
		loaded(a);
		a.findViewById(R.id.textViewTrainingCommandPhysical).performClick();
		Host.run(1500);
		Host.screenshot(a, "core-training");
		Intent back = null;
		// Up to 20 rounds of 800 ms (16 s) with a tap on Next each time; next(a, 10) only looks
		// briefly, so the loop stops as soon as the main screen is started.
		for (int n = 0; n < 20 && back == null; n++) {
			Host.run(800);
			a.findViewById(R.id.linearLayoutTrainingNext).performClick();
			back = next(a, 10);
		}
		assertMain(back);
		// Training ends with the showMypage action rather than a loadUrl.
		assertEquals("showMypage", back.getAction());
	}

	@Test
	public void userBattle() {
		UserBattleActivity a = Robolectric.buildActivity(UserBattleActivity.class, open(HOST + "/member/user_battle/boot.php", "100011")).setup().get();
		loaded(a);
		Host.run(300);
		a.findViewById(R.id.textViewVersusCommandAttack).performClick();
		Intent back = null;
		// Up to 40 rounds of 600 ms (24 s); the screenshot at round 3 catches the battle in
		// progress.
		for (int n = 0; n < 40 && back == null; n++) {
			Host.run(600);
			if (n == 3) Host.screenshot(a, "core-userbattle");
			a.findViewById(R.id.linearLayoutVersusNext).performClick();
			back = next(a, 10);
		}
		assertMain(back);
		assertEquals("/member/battle_result.php", back.getStringExtra("loadUrl"));
	}

	/** the battle's data does not parse (the server sends a page): it is asked for again every half second */
	@Test
	public void userBattleAsksAgainForDataThatDoesNotParse() {
		Intent i = open(HOST + "/member/user_battle/boot.php", "100017");
		// This path returns a page instead of JSON, so parsing fails and the data is asked for
		// again.
		i.putExtra("jsonUrl", HOST + "/member/user_battle/maintenance.php");
		// A one-element array lets the lambda hand the activity back, since captured locals must
		// be effectively final.
		UserBattleActivity[] a = new UserBattleActivity[1];
		assertAskedAgainAfterAPause("/member/user_battle/maintenance.php", () -> a[0] = Robolectric.buildActivity(UserBattleActivity.class, i).setup().get());
		// After the retries the screen still shows its loading overlay.
		assertEquals(View.VISIBLE, a[0].findViewById(R.id.linearLayoutLoading).getVisibility());
	}

	/** the screen asks for the path once, then again after a pause: two or three times a second, not at once */
	void assertAskedAgainAfterAPause(String path, Runnable screen) {
		// Requests made before the screen starts are subtracted so that only this screen's asks
		// are counted.
		int before = server.requests(path).size();
		screen.run();
		assertTrue(Host.runUntil(5000, () -> server.requests(path).size() > before));
		Host.run(1000);
		int asked = server.requests(path).size() - before;
		// A retry every half second gives about 2 or 3 asks in the first wait plus 1 s; an
		// immediate retry loop would exceed 5, and no retry would leave 1.
		assertTrue("asked " + asked + " times", asked >= 2 && asked <= 5);
	}

	@Test
	public void navigatorChange() {
		// player gives a customer id whose nav_char post is later found by matching customer_id.
		String cid = player("ad-nav-1", "Navi");
		Intent i = open(HOST + "/member/nav/boot.php", cid);
		assertEquals(0, i.getIntExtra("navChar", 0));
		// Starting at navigator 2, one left swipe and the exit must report "3" both in the
		// returned extra and in the posted nav_char.
		i.putExtra("navChar", 2);
		// Window focus is delivered after setup, as a visible screen would receive it.
		NavSelectActivity a = Robolectric.buildActivity(NavSelectActivity.class, i).setup().windowFocusChanged(true).get();
		a.findViewById(R.id.textViewTalkNext).performClick();
		Host.run(3000);
		// a swipe to the left brings the next navigator; the exit button takes it
		long t = SystemClock.uptimeMillis();
		// Down at x 200 and up at x 100 within 50 ms: a 100 px swipe to the left.
		a.onTouch(a.findViewById(R.id.imageViewTalkChar), MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
		a.onTouch(a.findViewById(R.id.imageViewTalkChar), MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		Host.run(500);
		Host.screenshot(a, "core-navselect");
		a.findViewById(R.id.textViewTalkExit).performClick();
		Intent back = next(a, 5000);
		assertMain(back);
		assertEquals("3", back.getStringExtra("navCharS"));
		assertEquals("3", requests(server, "/member/nav_char.php", "customer_id", cid).get(0).param("nav_char"));
	}

	/** a swipe past the last navigator and a tap before the slide has ended: the first navigator is taken */
	@Test
	public void navigatorSwipeThenTapAtOnce() {
		String cid = player("ad-nav-2", "Navi");
		Intent i = open(HOST + "/member/nav/boot.php", cid);
		// Navigator 4 is the last one here, so one left swipe goes past it and wraps to the first.
		i.putExtra("navChar", 4);
		NavSelectActivity a = Robolectric.buildActivity(NavSelectActivity.class, i).setup().windowFocusChanged(true).get();
		a.findViewById(R.id.textViewTalkNext).performClick();
		Host.run(3000);
		View v = a.findViewById(R.id.imageViewTalkChar);
		// The tap goes at the middle of the display width.
		int centre = a.getResources().getDisplayMetrics().widthPixels / 2;
		long t = SystemClock.uptimeMillis();
		a.onTouch(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
		a.onTouch(v, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		// This tap comes 100 ms after the swipe, before its slide has ended; the navigator taken
		// must still be the first, posted as "1".
		a.onTouch(v, MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, centre, 100, 0));
		a.onTouch(v, MotionEvent.obtain(t + 100, t + 120, MotionEvent.ACTION_UP, centre, 100, 0));
		assertMain(next(a, 5000));
		assertEquals("1", requests(server, "/member/nav_char.php", "customer_id", cid).get(0).param("nav_char"));
	}

	@Test
	public void prologue() {
		// The stored prUrl is where the prologue returns: it comes back unchanged as loadUrl.
		RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().putString("prUrl", "/member/prologue.php?lang=ja").commit();
		Intent i = open(HOST + "/member/prologue/boot.php?n=1", "100012");
		// The n=1 in the boot URL becomes mode 1 in the intent.
		assertEquals(1, i.getIntExtra("mode", 0));
		PrologueActivity a = Robolectric.buildActivity(PrologueActivity.class, i).setup().get();
		Intent back = null;
		for (int n = 0; n < 10 && back == null; n++) {
			Host.run(200);
			if (n == 3) Host.screenshot(a, "core-prologue");
			// Two taps per 200 ms round advance the pages quickly; 10 rounds bound the wait at
			// about 2 s.
			a.findViewById(R.id.linearLayoutPrologueNext).performClick();
			a.findViewById(R.id.linearLayoutPrologueNext).performClick();
			back = next(a, 10);
		}
		assertMain(back);
		assertEquals("/member/prologue.php?lang=ja", back.getStringExtra("loadUrl"));
	}

	@Test
	public void sceneVideo() throws Exception {
		// the scene's movie, as the start-up downloaded it
		try (java.io.OutputStream o = RuntimeEnvironment.getApplication().openFileOutput("video_scene3.mp4", 0)) {
			// A file named after video=3 must exist; these few bytes are enough for it to be
			// there, and the playback itself is not checked.
			o.write(new byte[] { 0, 0, 0, 0x18 });
		}
		// next_url is URL-encoded in the boot link and comes back decoded as loadUrl
		// /member/info.php?id=2.
		Intent i = open(HOST + "/member/scene/boot.php?video=3&next_url=%2Fmember%2Finfo.php%3Fid%3D2", "100013");
		SceneVideoActivity a = Robolectric.buildActivity(SceneVideoActivity.class, i).setup().get();
		Host.fireSurfaces(a);
		Host.run(500);
		Host.screenshot(a, "core-scenevideo");
		a.onClickClose(null);
		Intent back = next(a, 1000);
		assertMain(back);
		assertEquals("/member/info.php?id=2", back.getStringExtra("loadUrl"));
	}

	/** the scene left with the back key, music off: the music volume it muted comes back */
	@Test
	public void sceneVideoLeftWithBack() {
		// With music turned off in the config, setup mutes the music stream (volume 7 drops to 0),
		// and leaving by back and destroy must restore 7.
		RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().putBoolean("bgmCheck", false).commit();
		android.media.AudioManager am = (android.media.AudioManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.AUDIO_SERVICE);
		am.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 7, 0);
		Intent i = open(HOST + "/member/scene/boot.php?video=3&next_url=%2Fmember%2Finfo.php", "100014");
		org.robolectric.android.controller.ActivityController<SceneVideoActivity> c = Robolectric.buildActivity(SceneVideoActivity.class, i).setup();
		assertEquals(0, am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
		c.get().onBackPressed();
		c.pause().stop().destroy();
		assertEquals(7, am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
	}
}
