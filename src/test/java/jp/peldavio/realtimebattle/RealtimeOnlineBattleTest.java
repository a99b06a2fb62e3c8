package jp.peldavio.realtimebattle;

import static org.junit.Assert.*;

import android.content.Intent;

import java.io.File;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.peldavio.dorakenbrowser2.ExApplication;
import jp.peldavio.testhost.Host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Match game 2 between two app processes: this JVM plays the lower id (the host), a second JVM the other player;
 * they sync over UDP on this machine, fight to the end, and the guest's chat sticker shows on the host.
 */
@RunWith(RobolectricTestRunner.class)
public class RealtimeOnlineBattleTest {
	static final int HOST = 8001, GUEST = 8002;

	/** the extras ContentsViewer.setArgsMatching gives each of the two matched players */
	static Intent matchIntent(int me, int enemy, int myPort, int enemyPort) throws Exception {
		ExApplication app = (ExApplication) RuntimeEnvironment.getApplication();
		app.setSocket(myPort);
		Intent intent = new Intent(app, BattleActivity.class);
		intent.putExtra("lang", "en");
		intent.putExtra("configLang", 1);
		intent.putExtra("userId", new int[] { me, enemy, 0, 0 });
		intent.putExtra("port", new int[] { myPort, enemyPort, 0, 0 });
		intent.putExtra("localIp", new String[] { "127.0.0.1", "127.0.0.1", null, null });
		intent.putExtra("globalIp", new String[] { "127.0.0.1", "127.0.0.1", null, null });
		intent.putExtra("winPointEnable", 1);
		return intent;
	}

	/** one player's game: sync, attack whenever the gauge is full, until the end screen */
	static BattleView play(ActivityController<BattleActivity> c) {
		Host.fireSurfaces(c.get());
		final BattleView v = RealtimeCpuBattleTest.view(c.get());
		assertTrue("synced", Host.runUntil(40000, () -> v.gameScene == BattleView.SCENE_BATTLE));
		assertFalse(v.unit.cpuBattle);
		for (int i = 0; i < 900 && v.gameScene != BattleView.SCENE_END; i++) {
			if (v.unit.unitData[0].actVal >= 1000 && !v.unit.unitData[0].cmdSelectFlag) RealtimeCpuBattleTest.tap(v, 90, 1067);
			Host.run(100);
		}
		assertEquals(BattleView.SCENE_END, v.gameScene);
		return v;
	}

	@Test
	public void onlineBattleBetweenTwoProcesses() throws Exception {
		Host.setUp();
		int myPort = freePort(), peerPort = freePort();
		Process peer = startPeer(Guest.class, myPort, peerPort);
		ActivityController<BattleActivity> c = Robolectric.buildActivity(BattleActivity.class,
				matchIntent(HOST, GUEST, myPort, peerPort)).setup();
		try {
			final BattleView v = play(c);
			assertTrue(v.unit.hostFlag);
			assertEquals("Player" + GUEST, v.unit.unitData[1].name);
			assertTrue("result posted", Host.runUntil(20000, () -> v.resultOK));
			java.lang.reflect.Field talk = GameMsgBox.class.getDeclaredField("mTalkCount");
			talk.setAccessible(true);
			assertTrue("guest's sticker shown", Host.runUntil(30000, () -> {
				try {
					return ((int[]) talk.get(v.msgBox))[1] > 0;
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}));
			Host.screenshot(c.get(), "realtime-rb-online-end");
			assertTrue(peer.waitFor(60, TimeUnit.SECONDS));
			assertEquals("the guest's game ran to its end", 0, peer.exitValue());
		} finally {
			peer.destroy();
			RealtimeCpuBattleTest.close(c);
		}
	}

	/** the other player's app, run in its own JVM (the game's UDP socket is static, one player per process) */
	@RunWith(RobolectricTestRunner.class)
	public static class Guest {
		@Test
		public void guestPlays() throws Exception {
			Host.setUp();
			int myPort = Integer.getInteger("realtime.myPort"), hostPort = Integer.getInteger("realtime.hostPort");
			ActivityController<BattleActivity> c = Robolectric.buildActivity(BattleActivity.class,
					matchIntent(GUEST, HOST, myPort, hostPort)).setup();
			try {
				final BattleView v = play(c);
				assertFalse(v.unit.hostFlag);
				// the end screen's chat box: the first sticker goes to the other player
				RealtimeCpuBattleTest.tap(v, 163, 1190);
				Host.run(3000);
			} finally {
				RealtimeCpuBattleTest.close(c);
			}
		}
	}

	/** starts the other player's app: the given test class run in a second JVM, told both ports */
	public static Process startPeer(Class<?> peerTest, int hostPort, int peerPort) throws Exception {
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-Xmx2g");
		for (String p : new String[] { "robolectric.usePreinstrumentedJars", "robolectric.conscryptMode", "standin.addr",
				"java.awt.headless", "jdk.net.hosts.file", "javax.net.ssl.trustStore",
				"javax.net.ssl.trustStorePassword", "jp.peldavio.serverIp", "screens.dir" }) {
			if (System.getProperty(p) != null) cmd.add("-D" + p + "=" + System.getProperty(p));
		}
		cmd.add("-Drealtime.myPort=" + peerPort);
		cmd.add("-Drealtime.hostPort=" + hostPort);
		cmd.add("-cp");
		cmd.add(cp);
		cmd.add(JUnitCore.class.getName());
		cmd.add(peerTest.getName());
		File log = new File(System.getProperty("screens.dir", "target"), "../" + peerTest.getName() + ".log");
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
	}

	public static int freePort() throws Exception {
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}
}
