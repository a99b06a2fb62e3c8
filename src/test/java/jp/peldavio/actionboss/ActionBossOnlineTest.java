package jp.peldavio.actionboss;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import android.content.Intent;

import jp.peldavio.dorakenbrowser2.ExApplication;
import jp.peldavio.testhost.Host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Match game 10 between two app processes, with two CPU allies: this test's app is the host (smaller id); the other
 * player's app runs in a second JVM (main below). Both raid over UDP on this machine to the win and post their result.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionBossOnlineTest {
	static final int HOST_ID = 8101, GUEST_ID = 8102;

	/** the extras ContentsViewer.setArgsMatching gives game 10 when two players are matched */
	static Intent matchIntent(int me, int other, int myPort, int otherPort) throws Exception {
		Intent intent = ActionBossSoloTest.matchIntent(me, "20,23");
		ExApplication app = (ExApplication) RuntimeEnvironment.getApplication();
		app.getSocket().close();
		app.setSocket(myPort);	// the socket match-making leaves open
		intent.putExtra("userId", new int[] { me, other, -1, -2 });
		intent.putExtra("port", new int[] { myPort, otherPort, 0, 0 });
		intent.putExtra("localIp", new String[] { "127.0.0.1", "127.0.0.1", "", "" });
		intent.putExtra("globalIp", new String[] { "127.0.0.1", "127.0.0.1", "", "" });
		return intent;
	}

	static int freePort() throws Exception {
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void twoAppsRaidTogether() throws Exception {
		Host.setUp();
		int hostPort = freePort(), guestPort = freePort();
		Process guest = startGuest(guestPort, hostPort);
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(guest.getInputStream()));
			PrintStream in = new PrintStream(guest.getOutputStream(), true);
			assertTrue("the other player's app is up", waitFor(out, "READY", 120));
			in.println("GO");
			BattleActivity a = Robolectric.buildActivity(BattleActivity.class, matchIntent(HOST_ID, GUEST_ID, hostPort, guestPort))
					.setup().get();
			final BattleView v = ActionBossSoloTest.start(a);
			assertFalse(v.cpuOnlyBattle);
			assertEquals(v.hostIdx, v.myIdx);
			final DataUnit other = v.unitData[v.myIdx + 1];
			assertEquals("Player" + GUEST_ID, other.name);
			// the other player's moves arrive
			assertTrue(Host.runUntil(5000, () -> other.stopConnectCount == 0 && other.pos.x > 0));
			Host.run(1500);
			Host.screenshot(a, "actionboss-online");

			// the host runs the enemies: when all three fall, both apps win
			for (int i = 4; i < 7; i++) {
				v.battle.upDateHp(v.unitData[i], -v.unitData[i].hp);
			}
			assertTrue("raid ends", Host.runUntil(10000, () -> v.scene == 5));
			assertEquals(1, v.result);
			assertTrue("result posted", Host.runUntil(20000, () -> v.resultOK));
			assertTrue("the other app ends too", waitFor(out, "END", 60));
			assertTrue(guest.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, guest.exitValue());
		} finally {
			guest.destroyForcibly();
		}
	}

	/** a second JVM with this test class path and settings, running the other player's app (main) */
	static Process startGuest(int myPort, int enemyPort) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-Xmx1g");
		for (String p : new String[] { "jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
				"jp.peldavio.serverIp", "robolectric.usePreinstrumentedJars", "java.awt.headless", "screens.dir" }) {
			if (System.getProperty(p) != null) cmd.add("-D" + p + "=" + System.getProperty(p));
		}
		cmd.add("-Dactionboss.peer=" + GUEST_ID + ":" + HOST_ID + ":" + myPort + ":" + enemyPort);
		cmd.add("-cp");
		cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		cmd.add(ActionBossOnlineTest.class.getName());
		return new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	static boolean waitFor(BufferedReader out, String word, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			while (out.ready()) {
				String line = out.readLine();
				if (line == null) return false;
				if (line.equals(word)) return true;
			}
			Host.run(100);
		}
		return false;
	}

	/** the other player's app process */
	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(Guest.class).wasSuccessful() ? 0 : 1);
	}

	/** the other player's app: waits for GO, then plays its side of the match to the end screen */
	@RunWith(RobolectricTestRunner.class)
	public static class Guest {
		@Test
		public void play() throws Exception {
			String[] p = System.getProperty("actionboss.peer").split(":");
			PrintStream out = System.out;
			System.setOut(System.err);	// only the signals go to the host's test
			Host.setUp();
			Intent intent = matchIntent(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
			out.println("READY");
			out.flush();
			new BufferedReader(new InputStreamReader(System.in)).readLine();
			BattleActivity a = Robolectric.buildActivity(BattleActivity.class, intent).setup().get();
			final BattleView v = ActionBossSoloTest.start(a);
			assertNotEquals(v.hostIdx, v.myIdx);
			assertTrue(Host.runUntil(60000, () -> v.scene == 5));
			assertEquals(1, v.result);
			assertTrue(Host.runUntil(20000, () -> v.resultOK));
			Host.screenshot(a, "actionboss-online-guest");
			out.println("END");
			out.flush();
		}
	}
}
