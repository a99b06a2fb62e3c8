package jp.peldavio.puzzle;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.TextView;

import java.io.BufferedReader;
import java.util.concurrent.TimeUnit;

import jp.peldavio.dorakenbrowser2.MainScreen;
import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.testhost.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Match game 5 between two app processes on one address (the other app: PuzzleBattlePeerTest's): both tap the match
 * link on the main screen and raid the boss together with two CPU allies, talking through the relay; the boss falls
 * and both reach the end screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PuzzleBossCoopTest {
	@After
	public void close() {
		PuzzleBossSoloTest.closeAll();
	}

	@Test
	public void twoAppsOnOneAddressRaidToTheEnd() throws Exception {
		Host.setUp();
		Activity main = MainScreen.open();
		BufferedReader[] out = new BufferedReader[1];
		// The other app is told to tap game 5, the boss raid.
		Process other = PuzzleBattlePeerTest.otherApp(5, out);
		try {
			Activity a = PuzzleBattlePeerTest.battle(main, 5);
			assertNotNull("the other player's raid starts", Host.waitFor(out[0], "STARTED", 60));
			// The raid gets 90 s, with the MVP dialog confirmed along the way.
			assertTrue("end screen", PuzzleBattlePeerTest.toTheEnd(a, 90000));
			Host.screenshot(a, "puzzle-5-two-apps");
			assertEquals("We win!", ((TextView) a.findViewById(R.id.textViewGameOver)).getText().toString());
			// In the raid both players share one result, so both apps must report "We win!".
			assertEquals("the other app's end screen", "END We win!", Host.waitFor(out[0], "END", 60));
			// The other app must end on its own within 30 s, with exit status 0.
			assertTrue(other.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, other.exitValue());
		} finally {
			other.destroyForcibly();
		}
	}
}
