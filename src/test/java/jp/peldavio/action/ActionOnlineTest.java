package jp.peldavio.action;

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
 * Match game 9 between two app processes: this test's app is the host (smaller id); the opponent's app runs in a
 * second JVM (main below). Both play over UDP on this machine until the time runs out, and both post their result.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionOnlineTest {
	static final int HOST_ID = 7101, GUEST_ID = 7102;

	/** the extras ContentsViewer.setArgsMatching gives game 9 when two players are matched */
	static Intent matchIntent(int me, int enemy, int myPort, int enemyPort) throws Exception {
		ExApplication app = (ExApplication) RuntimeEnvironment.getApplication();
		app.setSocket(myPort);	// the socket match-making leaves open
		Intent intent = new Intent(app, BattleActivity.class);
		intent.putExtra("lang", "ja");
		intent.putExtra("configLang", 0);
		intent.putExtra("userId", new int[] { me, enemy, 0, 0 });
		intent.putExtra("port", new int[] { myPort, enemyPort, 0, 0 });
		intent.putExtra("localIp", new String[] { "127.0.0.1", "127.0.0.1", null, null });
		intent.putExtra("globalIp", new String[] { "127.0.0.1", "127.0.0.1", null, null });
		intent.putExtra("winPointEnable", 1);
		return intent;
	}

	static int freePort() throws Exception {
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void twoAppsPlayOneMatch() throws Exception {
		ActionCpuBattleTest.setUp();
		int hostPort = freePort(), guestPort = freePort();
		Process guest = startGuest(guestPort, hostPort);
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(guest.getInputStream()));
			PrintStream in = new PrintStream(guest.getOutputStream(), true);
			assertTrue("the opponent's app is up", waitFor(out, "READY", 120));
			in.println("GO");
			BattleActivity a = Robolectric.buildActivity(BattleActivity.class, matchIntent(HOST_ID, GUEST_ID, hostPort, guestPort))
					.setup().get();
			final BattleView v = ActionCpuBattleTest.start(a);
			assertFalse(v.cpuBattle);
			assertTrue(v.hostFlag);
			assertEquals("Player" + GUEST_ID, v.unitData[1].name);
			// the opponent's moves arrive: its unit is drawn where its app put it
			assertTrue(Host.runUntil(5000, () -> v.libUDP.stopConnectCount == 0 && v.unitData[1].pos.x > 0));
			Host.run(1500);
			Host.screenshot(a, "action-online");

			// the host keeps the clock and hands it to the guest: both end on time over
			v.battle.rimitTime = 2;
			assertTrue("battle ends", Host.runUntil(10000, () -> v.scene == 7));
			assertEquals(0, v.connectErrorState);
			assertTrue("result posted", Host.runUntil(20000, () -> v.resultOK));
			assertTrue("the opponent's app ends too", waitFor(out, "END", 60));
			assertTrue(guest.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, guest.exitValue());
		} finally {
			guest.destroyForcibly();
		}
	}

	@Test
	public void opponentThatNeverAnswersEndsTheMatch() throws Exception {
		ActionCpuBattleTest.setUp();
		// matched with an opponent whose app never answers, directly or through the relay
		BattleActivity a = Robolectric.buildActivity(BattleActivity.class, matchIntent(HOST_ID, GUEST_ID, freePort(), freePort()))
				.setup().get();
		Host.fireSurfaces(a);
		final BattleView v = (BattleView) Host.surfaceViews(a.getWindow().getDecorView()).get(0);
		assertTrue(Host.runUntil(20000, () -> v.scene == MyConst.SCENE_SYNC));
		assertTrue("the match gives up", Host.runUntil(30000, () -> v.scene == MyConst.SCENE_END));
		assertEquals(MyConst.DRAW, v.result);
		assertTrue(v.resultNG);	// nothing to post
		Host.run(300);
		Host.screenshot(a, "action-online-failed");
		ActionCpuBattleTest.touch(v, 256 + 143, 570 + 62, 256 + 143, 570 + 62, 50);
		assertTrue(a.isFinishing());
	}

	/** a second JVM with this test class path and settings, running the opponent's app (main) */
	static Process startGuest(int myPort, int enemyPort) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-Xmx1g");
		for (String p : new String[] { "jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
				"jp.peldavio.serverIp", "robolectric.usePreinstrumentedJars", "java.awt.headless", "screens.dir" }) {
			if (System.getProperty(p) != null) cmd.add("-D" + p + "=" + System.getProperty(p));
		}
		cmd.add("-Daction.peer=" + GUEST_ID + ":" + HOST_ID + ":" + myPort + ":" + enemyPort);
		cmd.add("-cp");
		cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		cmd.add(ActionOnlineTest.class.getName());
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

	/** the opponent's app process */
	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(Guest.class).wasSuccessful() ? 0 : 1);
	}

	/** the opponent's app: waits for GO, then plays its side of the match to the end screen */
	@RunWith(RobolectricTestRunner.class)
	public static class Guest {
		@Test
		public void play() throws Exception {
			String[] p = System.getProperty("action.peer").split(":");
			PrintStream out = System.out;
			System.setOut(System.err);	// only the signals go to the host's test
			Host.setUp();
			Intent intent = matchIntent(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
			out.println("READY");
			out.flush();
			new BufferedReader(new InputStreamReader(System.in)).readLine();
			BattleActivity a = Robolectric.buildActivity(BattleActivity.class, intent).setup().get();
			final BattleView v = ActionCpuBattleTest.start(a);
			assertFalse(v.hostFlag);
			assertTrue(Host.runUntil(60000, () -> v.scene == 7));
			assertTrue(Host.runUntil(20000, () -> v.resultOK));
			Host.screenshot(a, "action-online-guest");
			out.println("END");
			out.flush();
		}
	}
}
