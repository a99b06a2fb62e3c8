package jp.peldavio.puzzle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import jp.peldavio.dorakenbrowser2.MainScreen;
import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.testhost.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Match game 3 between two app processes on one address (the other in a second JVM, main below): both tap the match
 * link on the main screen and are paired; with one global address the two talk through the relay. The battle starts
 * on both, and when the host's time is up both reach the end screen with matching results.
 */
@RunWith(RobolectricTestRunner.class)
public class PuzzleBattlePeerTest {
	@After
	public void close() {
		PuzzleBossSoloTest.closeAll();
	}

	/**
	 * taps the main screen's match link of game 3 or 5; returns the game once its battle has started (loading gone) with
	 * the other player in it (a boss raid starts without a player it can't reach, who is then down)
	 */
	static Activity battle(Activity main, int game) {
		Intent match = MainScreen.match(main, game);
		// Index 1 is the paired player. CPU places use 0 or negative ids, so a value above 0 means
		// a real app.
		int mate = match.getIntArrayExtra("userId")[1];
		assertTrue("paired with the other app", mate > 0);
		String[] ip = match.getStringArrayExtra("globalIp");
		// Equal global addresses mean the two apps cannot reach each other directly and must use
		// the relay.
		assertEquals("one address: the relay path", ip[0], ip[1]);
		// The same low boss HP as the solo tests, so the raid ends in test time.
		if (game == 5) match.putExtra("enemyHp", new int[] { 200, 0, 0 });	// a boss the CPU allies fell in a test's time
		Class<? extends Activity> type = game == 3 ? PuzzleBattleActivity.class : PuzzleBossActivity.class;
		assertEquals(type.getName(), match.getComponent().getClassName());
		Activity a = PuzzleBossSoloTest.started(Robolectric.buildActivity(type, match).setup());
		Host.fireSurfaces(a);
		assertTrue("battle starts", Host.runUntil(20000, () -> a.findViewById(R.id.linearLayoutLoading).getVisibility() != View.VISIBLE
				&& a.findViewById(R.id.surfaceView).getVisibility() == View.VISIBLE));
		if (game == 5) {
			assertEquals("Player" + mate, ((TextView) a.findViewById(R.id.textViewNamePlayer1)).getText().toString());
			// An HP of "0" would mean the other player could not be reached and started down.
			assertNotEquals("the other player is in the raid", "0", ((TextView) a.findViewById(R.id.textViewHpPlayer1)).getText().toString());
		}
		return a;
	}

	/** runs the game until its end screen's button shows (taking the boss raid's MVP dialog on the way) */
	static boolean toTheEnd(Activity a, long ms) {
		return Host.runUntil(ms, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Confirms any showing dialog, such as the raid's MVP dialog, so the end screen can
			// appear.
			if (d != null && d.isShowing()) d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			return a.findViewById(R.id.imageViewEndButton).getVisibility() == View.VISIBLE;
		});
	}

	/**
	 * the other player's app, up on its main screen (registered after this app's player: a higher id, the guest) and
	 * told to tap the match link of the game; its signals come on out[0]
	 */
	static Process otherApp(int game, BufferedReader[] out) throws Exception {
		// The other app's stderr appears in this test's output, while its stdout carries only the
		// signal lines.
		Process other = Host.otherApp(PuzzleBattlePeerTest.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		out[0] = new BufferedReader(new InputStreamReader(other.getInputStream()));
		// Allows 120 s for the second JVM and Robolectric to start.
		assertNotNull("the other player's app is up", Host.waitFor(out[0], "READY", 120));
		// The other side parses the game with substring(3), so the line must stay "GO " followed
		// by the number.
		new PrintStream(other.getOutputStream(), true).println("GO " + game);
		return other;
	}

	@Test
	public void twoAppsOnOneAddressBattleToTheEnd() throws Exception {
		Host.setUp();
		Activity main = MainScreen.open();
		BufferedReader[] out = new BufferedReader[1];
		Process other = otherApp(3, out);
		try {
			Activity a = battle(main, 3);
			assertNotNull("the other player's battle starts", Host.waitFor(out[0], "STARTED", 60));
			// the host's clock runs on to the time-up; its end reaches the other app
			View end = a.findViewById(R.id.imageViewEndButton);
			// 1500 steps of 100 ms give 150 s for the host's clock to reach time-up.
			for (int i = 0; i < 1500 && end.getVisibility() != View.VISIBLE; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			assertEquals("end screen", View.VISIBLE, end.getVisibility());
			Host.screenshot(a, "puzzle-3-two-apps");
			String result = ((TextView) a.findViewById(R.id.textViewGameOver)).getText().toString();
			String otherEnd = Host.waitFor(out[0], "END", 60);
			assertNotNull("the other app's end screen", otherEnd);
			// substring(4) drops "END ". The other app's result must be the mirror image: win and
			// lose swap, and any other text stays the same.
			assertEquals(result.equals("You win") ? "You lose" : result.equals("You lose") ? "You win" : result, otherEnd.substring(4));
			// The other app must end on its own within 30 s, with exit status 0.
			assertTrue(other.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, other.exitValue());
		} finally {
			// In finally, so a failed assertion never leaves the second JVM running.
			other.destroyForcibly();
		}
	}

	/** the other player's app process */
	public static void main(String[] args) {
		Host.runApp(OtherApp.class);
	}

	/** the other player's app: on "GO <game>" it taps that match link, then plays on until its game's end */
	@RunWith(RobolectricTestRunner.class)
	public static class OtherApp {
		@Test
		public void play() throws Exception {
			PrintStream out = System.out;
			// Anything the app prints goes to stderr, so only the signals reach the first test's
			// reader.
			System.setOut(System.err);	// only the signals go to the first app's test
			Host.setUp();
			Activity main = MainScreen.open();
			out.println("READY");
			out.flush();
			// substring(3) strips "GO ".
			int game = Integer.parseInt(new BufferedReader(new InputStreamReader(System.in)).readLine().substring(3));
			Activity a = battle(main, game);
			out.println("STARTED");
			out.flush();
			TextView over = a.findViewById(R.id.textViewGameOver);
			assertTrue("end screen", toTheEnd(a, 120000));
			Host.screenshot(a, "puzzle-" + game + "-two-apps-other");
			out.println("END " + over.getText());
			out.flush();
			// This process has no @After run by the first test, so its screens are closed here.
			PuzzleBossSoloTest.closeAll();
		}
	}
}
