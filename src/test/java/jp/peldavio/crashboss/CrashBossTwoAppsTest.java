/*
 * Runs a raid between this test's app and a second JVM started through main. The two processes
 * pass line signals over the child's stdin and stdout: READY, GO, FINISH and "END <result>". Each
 * side matches game 8, starts the battle and calls raid, which flicks at the boss whenever the
 * player can. On FINISH the host sets the boss to 1 HP, so the next hit ends the raid. The test
 * checks that the lower userId is the host and that both sides end with result 1.
 */
package jp.peldavio.crashboss;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import jp.peldavio.crash.CrashTwoAppsTest;
import jp.peldavio.testhost.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * Match game 8 between two app processes (the other in a second JVM, main below): both tap the match link, raid
 * with two CPU allies over UDP, flick at the boss until it falls, and both reach the MVP result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CrashBossTwoAppsTest {
	BattleActivity a;

	@After
	public void endBattle() {
		if (a != null) a.exitGame();
	}

	/** flicks at the boss whenever this player can, until the raid ends (the host leaves the boss 1 HP on the signal) */
	static void raid(BattleView v, BufferedReader signal) throws Exception {
		DataUnit my = v.unitData[v.myIdx];
		DataUnit boss = v.unitData[MyConst.BOSS];
		// weak goes true on the first signal, so the boss's HP is forced to 1 only once.
		boolean weak = false;
		// 600 rounds of 100 ms give the raid about a minute.
		for (int i = 0; i < 600 && v.scene == MyConst.SCENE_BATTLE; i++) {
			// ready does not block, so the loop goes on flicking until the signal line arrives.
			if (!weak && signal.ready()) {
				weak = true;
				// Only the host writes the boss's HP.
				if (v.hostIdx == v.myIdx) boss.hp = 1;
			}
			if (my.actVal >= MyConst.MAX_ACT_VAL && !my.actionSelectFlag && !v.battle.battleActionFlag && !v.battle.stopGageFlag) {
				// dx and dy run from my piece's position plus 50 to the boss's position plus 100.
				float dx = boss.pos.x + 100 - my.pos.x - 50, dy = boss.pos.y + 100 - my.pos.y - 50;
				float len = (float) Math.sqrt(dx * dx + dy * dy);
				// The drag runs 250 away from the boss, starting at (400, 500). For a boss
				// straight up (dx 0, dy -300) it ends at (400, 750), which flicks my piece upward.
				CrashBossRaidTest.touch(v, 400, 500, 400 - dx / len * 250, 500 - dy / len * 250);
			}
			Host.run(100);
		}
	}

	@Test
	public void twoAppsRaidTogether() throws Exception {
		// The main screen is up before the second JVM starts, so both devices exist when matching
		// begins.
		Activity main = CrashTwoAppsTest.mainScreen();
		Process other = Host.otherApp(CrashBossTwoAppsTest.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(other.getInputStream()));
			PrintStream in = new PrintStream(other.getOutputStream(), true);
			assertNotNull("the other player's app is up", Host.waitFor(out, "READY", 120));
			in.println("GO");
			Intent match = CrashTwoAppsTest.match(main, 8);
			assertTrue(match.getIntArrayExtra("userId")[1] > 0);
			a = Robolectric.buildActivity(BattleActivity.class, match).setup().get();
			final BattleView v = CrashBossRaidTest.start(a);
			assertFalse(v.cpuBattle);
			// The other human player is in whichever of slots 2 and 3 is not mine.
			final DataUnit mate = v.unitData[v.myIdx == 2 ? 3 : 2];
			// The host is the player with the lower userId.
			assertEquals(v.unitData[v.myIdx].userId < mate.userId, v.hostIdx == v.myIdx);
			// This waits until the other player is connected and its gauge is filling.
			assertTrue(Host.runUntil(10000, () -> mate.stopConnectCount == 0 && mate.actVal > 0));
			Host.screenshot(a, "crashboss-two-apps");

			in.println("FINISH");
			// A reader already holding FINISH makes this side see the signal on its first round.
			raid(v, new BufferedReader(new java.io.StringReader("FINISH\n")));
			assertEquals("raid ends", MyConst.SCENE_END, v.scene);
			assertEquals(1, v.result);
			assertTrue(Host.runUntil(20000, () -> v.resultOK));
			// The other app reports its own result, which must also be a win.
			assertEquals("END 1", Host.waitFor(out, "END", 60));
			assertTrue(other.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, other.exitValue());
		} finally {
			// The child is killed even if an assertion fails, so no JVM is left running.
			other.destroyForcibly();
		}
	}

	/** the other player's app process */
	public static void main(String[] args) {
		Host.runApp(OtherApp.class);
	}

	@RunWith(RobolectricTestRunner.class)
	@Config(qualifiers = "ja-rJP")
	@ConscryptMode(ConscryptMode.Mode.OFF)
	public static class OtherApp {
		@Test
		public void play() throws Exception {
			PrintStream out = System.out;
			System.setOut(System.err);	// only the signals go to the first app's test
			Activity main = CrashTwoAppsTest.mainScreen();
			out.println("READY");
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			// This blocks until GO arrives; the line's text is not checked.
			in.readLine();
			BattleActivity a = Robolectric.buildActivity(BattleActivity.class, CrashTwoAppsTest.match(main, 8)).setup().get();
			BattleView v = CrashBossRaidTest.start(a);
			// After GO has been read, the next line on stdin is FINISH, which raid treats as the
			// signal.
			raid(v, in);
			assertEquals(MyConst.SCENE_END, v.scene);
			assertTrue(Host.runUntil(20000, () -> v.resultOK));
			Host.screenshot(a, "crashboss-two-apps-other");
			out.println("END " + v.result);
			out.flush();
			a.exitGame();
		}
	}
}
