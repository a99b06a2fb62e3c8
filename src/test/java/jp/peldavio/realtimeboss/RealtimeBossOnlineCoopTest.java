package jp.peldavio.realtimeboss;

import static org.junit.Assert.*;

import android.content.Intent;

import java.util.concurrent.TimeUnit;

import jp.peldavio.dorakenbrowser2.ExApplication;
import jp.peldavio.realtimebattle.RealtimeOnlineBattleTest;
import jp.peldavio.testhost.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Match game 6 between two app processes: this JVM is the host (lower id), a second JVM the other player, two CPU
 * allies fill the empty slots. The guest's cell move reaches the host, both raid to the end screen, and the
 * guest's chat sticker shows on the host.
 */
@RunWith(RobolectricTestRunner.class)
public class RealtimeBossOnlineCoopTest {
	static final int HOST = 8101, GUEST = 8102;

	static Intent matchIntent(int me, int other, int myPort, int otherPort) throws Exception {
		Intent intent = RealtimeBossCpuRaidTest.matchIntent(me);
		ExApplication app = (ExApplication) RuntimeEnvironment.getApplication();
		app.getSocket().close();
		app.setSocket(myPort);
		intent.putExtra("userId", new int[] { me, other, 0, 0 });
		intent.putExtra("port", new int[] { myPort, otherPort, 0, 0 });
		intent.putExtra("localIp", new String[] { "127.0.0.1", "127.0.0.1", "", "" });
		intent.putExtra("globalIp", new String[] { "127.0.0.1", "127.0.0.1", "", "" });
		return intent;
	}

	/** one player's raid: attack whenever the gauge is full, until the end screen */
	static BattleView raid(ActivityController<BattleActivity> c, boolean moveFirst) {
		final BattleView v = RealtimeBossCpuRaidTest.startRaid(c);
		final DataUnit me = v.unit.unitData[v.unit.myIdx];
		if (moveFirst) {
			int free = v.unit.myIdx * 2;
			RealtimeBossCpuRaidTest.tap(v, free % 2 * 210 + 450 + 75, free / 2 * 230 + 135 + 75);
		}
		for (int i = 0; i < 1500 && v.mGameScene != BattleView.SCENE_END; i++) {
			if (me.actionVal >= 1000 && me.state != 2) RealtimeBossCpuRaidTest.tap(v, 90, 1147);
			Host.run(100);
		}
		assertEquals(BattleView.SCENE_END, v.mGameScene);
		return v;
	}

	@Test
	public void coopRaidBetweenTwoProcesses() throws Exception {
		Host.setUp();
		int myPort = RealtimeOnlineBattleTest.freePort(), peerPort = RealtimeOnlineBattleTest.freePort();
		Process peer = RealtimeOnlineBattleTest.startPeer(Guest.class, myPort, peerPort);
		ActivityController<BattleActivity> c = Robolectric.buildActivity(BattleActivity.class,
				matchIntent(HOST, GUEST, myPort, peerPort)).setup();
		try {
			final BattleView v = RealtimeBossCpuRaidTest.startRaid(c);
			assertEquals("the lower id hosts", v.unit.hostIdx, v.unit.myIdx);
			int guestIdx = v.unit.myIdx + 1;
			assertEquals(GUEST, v.unit.unitData[guestIdx].id);
			assertTrue("the guest's move reaches the host",
					Host.runUntil(10000, () -> v.unit.unitData[guestIdx].cell == guestIdx * 2));
			Host.screenshot(c.get(), "realtime-boss-online");
			raid(c, false);
			assertTrue("result posted", Host.runUntil(20000, () -> v.resultOk));
			// the guest's sticker comes through the host (TALK_MSG) as its bubble here
			java.lang.reflect.Field talk = GameTalk.class.getDeclaredField("mTalkText");
			talk.setAccessible(true);
			String sticker = c.get().getString(c.get().getResources().getIdentifier("msg0_0", "string", c.get().getPackageName()));
			assertTrue("guest's sticker shown", Host.runUntil(30000, () -> {
				try {
					return sticker.equals(((String[]) talk.get(v.talk))[guestIdx]);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}));
			Host.screenshot(c.get(), "realtime-boss-online-end");
			assertTrue(peer.waitFor(60, TimeUnit.SECONDS));
			assertEquals("the guest's raid ran to its end", 0, peer.exitValue());
		} finally {
			peer.destroy();
			RealtimeBossCpuRaidTest.close(c);
		}
	}

	/** the other player's app, in its own JVM */
	@RunWith(RobolectricTestRunner.class)
	public static class Guest {
		@Test
		public void guestRaids() throws Exception {
			Host.setUp();
			int myPort = Integer.getInteger("realtime.myPort"), hostPort = Integer.getInteger("realtime.hostPort");
			ActivityController<BattleActivity> c = Robolectric.buildActivity(BattleActivity.class,
					matchIntent(GUEST, HOST, myPort, hostPort)).setup();
			try {
				final BattleView v = raid(c, true);
				assertNotEquals(v.unit.hostIdx, v.unit.myIdx);
				// the end screen's chat box: the first sticker goes to the others
				assertTrue(Host.runUntil(5000, () -> v.msgBox.state == 1));
				RealtimeBossCpuRaidTest.tap(v, 162, 1115);
				Host.run(3000);
			} finally {
				RealtimeBossCpuRaidTest.close(c);
			}
		}
	}
}
