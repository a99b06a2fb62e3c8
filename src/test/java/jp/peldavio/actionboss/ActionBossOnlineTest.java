package jp.peldavio.actionboss;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.content.Intent;

import jp.peldavio.action.MainScreen;
import jp.peldavio.testhost.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * Match game 10 between two app processes: this test's app and the other player's app, which runs in a second JVM
 * (main below). Both tap the match link and are put in one raid with two CPU allies; they raid over UDP on this
 * machine to the win and post their results.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+ja-rJP")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ActionBossOnlineTest {
	@Test
	public void twoAppsRaidTogether() throws Exception {
		Activity main = MainScreen.open();
		// The second JVM runs this class's main with action.otherApp set; its stderr passes
		// straight through, and its stdout carries only the signals.
		Process other = Host.otherApp("-Daction.otherApp=true", ActionBossOnlineTest.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(other.getInputStream()));
			// Auto-flush makes each println reach the other process at once.
			PrintStream in = new PrintStream(other.getOutputStream(), true);
			// This waits for the other app's start-up, so both apps tap the match link at about
			// the same time.
			assertNotNull("the other player's app is up", Host.waitFor(out, "READY", 120));
			// both players tap the match link at once: match-making pairs them
			in.println("GO");
			Intent match = MainScreen.match(main, 10);
			// A nonzero second user id means a real partner was paired, not CPU allies only.
			assertTrue(match.getIntArrayExtra("userId")[1] > 0);
			BattleActivity a = Robolectric.buildActivity(BattleActivity.class, match).setup().get();
			final BattleView v = ActionBossSoloTest.start(a);
			assertFalse(v.cpuOnlyBattle);
			// the CPU allies' ids sort first, then the two players; the smaller player id hosts
			final DataUnit mate = v.unitData[v.myIdx == 2 ? 3 : 2];
			assertEquals(v.unitData[v.myIdx].userId < mate.userId, v.hostIdx == v.myIdx);
			assertTrue(("Player" + mate.userId).startsWith(mate.name));
			// the other player's moves arrive
			assertTrue(Host.runUntil(5000, () -> mate.stopConnectCount == 0 && mate.pos.x > 0));
			// a chat phrase reaches the other app (through the host when this app is a guest)
			ActionBossSoloTest.waitForControls(v);
			ActionBossSoloTest.say(v);
			Host.run(1500);
			Host.screenshot(a, "actionboss-online");

			// the host runs the enemies: when all three fall, both apps win
			in.println("FINISH");
			finish(v);
			assertTrue("raid ends", Host.runUntil(15000, () -> v.scene == 5));
			assertEquals(1, v.result);
			assertTrue("result posted", Host.runUntil(20000, () -> v.resultOK));
			assertNotNull("the other player's app ends too", Host.waitFor(out, "END", 60));
			assertTrue(other.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, other.exitValue());
		} finally {
			// This also runs after a normal exit, so a failed assert never leaves the second JVM
			// running.
			other.destroyForcibly();
		}
	}

	/** the host's enemies fall (the guest's follow the host's) */
	static void finish(BattleView v) {
		// Only the host applies the damage, so both apps can call finish and only one of them
		// acts.
		if (v.hostIdx != v.myIdx) return;
		// Indexes 4 to 6 are the three enemies.
		for (int i = 4; i < 7; i++) {
			// Subtracting the current hp takes it to zero.
			v.battle.upDateHp(v.unitData[i], -v.unitData[i].hp);
		}
	}

	/** the other player's app process */
	public static void main(String[] args) {
		Host.runApp(OtherApp.class);
	}

	/** the other player's app: on GO it taps the match link, then plays its side of the match to the end screen */
	@RunWith(RobolectricTestRunner.class)
	@Config(qualifiers = "+ja-rJP")
	@ConscryptMode(ConscryptMode.Mode.OFF)
	public static class OtherApp {
		@Test
		public void play() throws Exception {
			// The runner also finds this nested class in the first process; there it returns at
			// once and passes.
			if (!Boolean.getBoolean("action.otherApp")) return;	// it plays only in the second process
			PrintStream out = System.out;
			// Everything printed from here on goes to stderr; out keeps the real stdout for READY
			// and END.
			System.setOut(System.err);	// only the signals go to the first app's test
			Activity main = MainScreen.open();
			out.println("READY");
			// Flushed so that the first app's waitFor sees the line without delay.
			out.flush();
			final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			// Blocks until GO; the line's text is ignored.
			in.readLine();
			BattleActivity a = Robolectric.buildActivity(BattleActivity.class, MainScreen.match(main, 10)).setup().get();
			final BattleView v = ActionBossSoloTest.start(a);
			assertFalse(v.cpuOnlyBattle);
			final String phrase = a.getString(jp.peldavio.dorakenbrowser2.R.string.msg1_0);
			final DataUnit mate = v.unitData[v.myIdx == 2 ? 3 : 2];
			final boolean[] shown = new boolean[1];
			// Polls until the first app sends its next line; shown[0] stays true once the phrase
			// was seen, even if the bubble changes later.
			assertTrue(Host.runUntil(60000, () -> {
				try {
					shown[0] |= phrase.equals(ActionBossSoloTest.talk(v, mate.idx));
					return in.ready();
				} catch (Exception e) {
					// The lambda can't throw checked exceptions, so they are rethrown unchecked.
					throw new IllegalStateException(e);
				}
			}));
			assertTrue("the first app's phrase shown over its unit", shown[0]);
			finish(v);
			assertTrue(Host.runUntil(60000, () -> v.scene == 5));
			assertEquals(1, v.result);
			assertTrue(Host.runUntil(20000, () -> v.resultOK));
			Host.screenshot(a, "actionboss-online-other");
			out.println("END");
			out.flush();
		}
	}
}
