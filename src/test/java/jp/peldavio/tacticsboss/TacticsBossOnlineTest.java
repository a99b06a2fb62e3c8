package jp.peldavio.tacticsboss;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import android.content.Intent;

import jp.peldavio.testhost.Host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Match game 7 between two app processes: this test's app (player 7201) and the other player's app (7202) in a second
 * JVM (main below). Match-making puts them in one raid with two CPU partners; they connect straight over UDP, the
 * smaller id hosts, the guest's step reaches the host, and both win when the host's boss falls.
 */
@RunWith(RobolectricTestRunner.class)
public class TacticsBossOnlineTest {
	@Test
	public void twoAppsRaidTogether() throws Exception {
		Host.setUp();
		Process other = startOtherApp();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(other.getInputStream()));
			PrintStream in = new PrintStream(other.getOutputStream(), true);
			assertTrue("the other player's app is up", waitFor(null, out, "READY", 120000));
			in.println("GO");
			Intent match = Raid.matchIntent("7201");
			assertEquals(7202, match.getIntArrayExtra("userId")[1]);
			Raid r = new Raid(match);
			assertTrue(r.a.isHost());
			TacticsBossPlayer mate = r.model().getPlayerByID(7202);
			assertEquals(17, mate.getObjectType());
			assertEquals("Player7202", mate.getName());

			// the other player steps: the host sees it
			TacticsBossPoint2D from = new TacticsBossPoint2D(mate.getPosition());
			in.println("STEP");
			assertTrue("guest's step arrives", r.until(20000, () -> mate.getPosition().getDistance(from) > 0.5));
			Host.screenshot(r.a, "tacticsboss-online");

			// the host's boss falls: both apps win
			r.boss().setHP(300);
			assertTrue("raid ends", r.until(60000, () -> r.a.getAppStatus() == TacticsBossMainActivity.APP_STATUS.GAME_RESULT));
			assertTrue(r.boss().isDead());
			assertTrue("the other player's app wins too", waitFor(r, out, "WIN", 60000));
			assertTrue(other.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, other.exitValue());
		} finally {
			other.destroyForcibly();
		}
	}

	/** a second JVM with this test's class path and settings, running the other player's app (main) */
	static Process startOtherApp() throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-Xmx1g");
		for (String p : new String[] { "jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
				"jp.peldavio.serverIp", "standin.addr", "robolectric.usePreinstrumentedJars", "robolectric.conscryptMode",
				"java.awt.headless", "screens.dir" }) {
			if (System.getProperty(p) != null) cmd.add("-D" + p + "=" + System.getProperty(p));
		}
		cmd.add("-cp");
		cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		cmd.add(TacticsBossOnlineTest.class.getName());
		return new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	/** waits for the other app's signal, running this app (its raid, if there is one) meanwhile */
	static boolean waitFor(Raid r, BufferedReader out, String word, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			while (out.ready()) {
				String line = out.readLine();
				if (line == null) return false;
				if (line.equals(word)) return true;
			}
			if (r != null) r.run(90);
			else Host.run(90);
		}
		return false;
	}

	/** the other player's app process */
	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(OtherApp.class).wasSuccessful() ? 0 : 1);
	}

	/** the other player's app: on GO it joins the match, on STEP it steps, then it plays to the end screen */
	@RunWith(RobolectricTestRunner.class)
	public static class OtherApp {
		@Test
		public void play() throws Exception {
			PrintStream out = System.out;
			System.setOut(System.err);	// only the signals go to the first app's test
			Host.setUp();
			out.println("READY");
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			in.readLine();
			Raid r = new Raid(Raid.matchIntent("7202"));
			assertFalse(r.a.isHost());
			assertTrue(r.until(60000, () -> {
				try {
					return in.ready();
				} catch (java.io.IOException e) {
					throw new IllegalStateException(e);
				}
			}));
			in.readLine();
			TacticsBossPlayer me = r.me();
			TacticsBossGameModel m = r.model();
			assertTrue(r.until(10000, me::canAction));
			int px = me.getLeftCol(), py = me.getTopRow();
			for (int[] d : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } }) {
				if (m.canMove(px + d[0], py + d[1]) && m.getFieldObjectByPosition(px + d[0], py + d[1]) == null) {
					r.tap(r.cell(px + d[0], py + d[1]));
					break;
				}
			}
			assertTrue(r.until(90000, () -> r.a.getAppStatus() == TacticsBossMainActivity.APP_STATUS.GAME_RESULT));
			assertTrue(r.boss().isDead());
			r.run(600);
			Host.screenshot(r.a, "tacticsboss-online-guest");
			out.println("WIN");
			out.flush();
		}
	}
}
