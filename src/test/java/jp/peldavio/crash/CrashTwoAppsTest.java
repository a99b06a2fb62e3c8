package jp.peldavio.crash;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.testhost.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * Match game 4 between two app processes: this test's app and the other player's app in a second JVM (main below).
 * Both tap the match link on the main screen and are paired; each flicks once over UDP, then the host's time runs
 * out and both apps end with opposite results.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CrashTwoAppsTest {
	BattleActivity a;

	@After
	public void endBattle() {
		if (a != null) a.exitGame();
	}

	/** a registered device after start-up, on the classic main screen */
	public static Activity mainScreen() throws Exception {
		CrashCpuDuelTest.setUp();
		return jp.peldavio.dorakenbrowser2.MainScreen.open();
	}

	/** taps the page's match link of the game and waits for the game that match-making starts */
	public static Intent match(Activity main, int game) {
		WebView web = (WebView) main.findViewById(R.id.webViewMain);
		String url = "http://app.example/matching_start.php?game=" + game;
		// As the WebView would: the URL is loaded only if the client does not take it itself.
		if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) web.loadUrl(url);
		return CrashCpuDuelTest.matched(main);
	}

	/** plays this side: one flick toward the other piece when the turn gauge is full */
	static BattleView play(BattleActivity a) {
		final BattleView v = CrashCpuDuelTest.start(a);
		assertFalse(v.cpuBattle);
		final DataUnit my = v.unitData[0];
		for (int i = 0; i < 5 && !my.actionFlag; i++) {
			assertTrue(Host.runUntil(20000, () -> my.actVal >= MyConst.MAX_ACT_VAL && !v.battle.battleActionFlag));
			CrashCpuDuelTest.touch(v, 400, 600, 400, 850);
			Host.runUntil(3000, () -> my.actionFlag);
		}
		assertTrue("flicked", my.actionFlag);
		return v;
	}

	@Test
	public void twoAppsDuel() throws Exception {
		Activity main = mainScreen();
		// The second JVM runs this class's main. Its stderr is inherited, and its stdout carries
		// only the signals READY, FLICKED and END.
		Process other = Host.otherApp(CrashTwoAppsTest.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(other.getInputStream()));
			PrintStream in = new PrintStream(other.getOutputStream(), true);
			assertNotNull("the other player's app is up", Host.waitFor(out, "READY", 120));
			// Sent before this side taps, so both apps poll at about the same time.
			in.println("GO");
			Intent match = match(main, 4);
			assertTrue(match.getIntArrayExtra("userId")[1] > 0);
			a = Robolectric.buildActivity(BattleActivity.class, match).setup().get();
			final BattleView v = play(a);
			final DataUnit enemy = v.unitData[1];
			// The shown name may be a shortened form of "Player" plus the id.
			assertTrue(("Player" + enemy.userId).startsWith(enemy.name));
			assertNotNull("the other player flicked", Host.waitFor(out, "FLICKED", 60));
			Host.runUntil(10000, () -> !v.battle.battleActionFlag);
			Host.screenshot(a, "crash-two-apps");

			// the host's time runs out: the UPDATE with time 0 ends both
			in.println("FINISH");
			// Only the host's time is cut. The guest's battle ends through the host's UPDATE with
			// time 0.
			if (v.hostFlag) v.battle.rimitTime = 1;
			assertTrue("duel ends", Host.runUntil(20000, () -> v.scene == MyConst.SCENE_END));
			String end = Host.waitFor(out, "END", 60);
			assertNotNull("the other player's app ends too", end);
			// "END " is 4 characters, so the result number follows it.
			int otherResult = Integer.parseInt(end.substring(4));
			// Results mirror each other: 1 and 2 swap, while 3 is the same on both sides.
			assertEquals(v.result == 3 ? 3 : 3 - v.result, otherResult);
			assertTrue(Host.runUntil(20000, () -> v.resultOK));
			assertTrue(other.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, other.exitValue());
		} finally {
			// Runs on every path, so a hung second app does not outlive the test.
			other.destroyForcibly();
		}
	}

	/** the other player's app process */
	public static void main(String[] args) {
		Host.runApp(OtherApp.class);
	}

	/** the other player's app: on GO it taps the match link, flicks once, and on FINISH plays on to the end */
	@RunWith(RobolectricTestRunner.class)
	@Config(qualifiers = "ja-rJP")
	@ConscryptMode(ConscryptMode.Mode.OFF)
	public static class OtherApp {
		@Test
		public void play() throws Exception {
			PrintStream out = System.out;
			System.setOut(System.err);	// only the signals go to the first app's test
			Activity main = mainScreen();
			out.println("READY");
			out.flush();
			final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			// Blocks until GO.
			in.readLine();
			BattleActivity a = Robolectric.buildActivity(BattleActivity.class, match(main, 4)).setup().get();
			final BattleView v = CrashTwoAppsTest.play(a);
			out.println("FLICKED");
			out.flush();
			assertTrue(Host.runUntil(60000, () -> {
				try {
					// Polled instead of readLine, so the loop keeps running while waiting for
					// FINISH.
					return in.ready();
				} catch (java.io.IOException e) {
					throw new IllegalStateException(e);
				}
			}));
			if (v.hostFlag) v.battle.rimitTime = 1;
			assertTrue(Host.runUntil(30000, () -> v.scene == MyConst.SCENE_END));
			assertTrue(Host.runUntil(20000, () -> v.resultOK));
			Host.screenshot(a, "crash-two-apps-other");
			out.println("END " + v.result);
			out.flush();
			// This class has no @After, so it ends its battle here.
			a.exitGame();
		}
	}
}
