package jp.peldavio.crash;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.peldavio.dorakenbrowser2.ExApplication;
import jp.peldavio.testhost.Host;

import org.junit.Test;
import standin.StandInServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Match game 4 between this app (the host: the lower id) and a second player whose side is scripted here from
 * LibUDP's protocol: sync, gauges (UPDATE / UP_OK), its flick (ACT_SEND), the host's motions, a chat stamp, then
 * its connection drops.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashOnlineDuelTest {

	/** the other player's side of the protocol */
	static class Peer extends Thread {
		final DatagramSocket sock;
		final List<String> got = new CopyOnWriteArrayList<String>();
		volatile boolean silent;
		volatile float myAct;
		InetAddress appIp;
		int appPort;
		int idx;
		boolean acted;
		boolean talked;

		Peer() throws Exception {
			sock = new DatagramSocket(0);
			sock.setSoTimeout(200);
		}

		/** registers for match-making as ContentsViewer does: the UDP address check, then one poll */
		void poll(int id) throws Exception {
			InetAddress server = InetAddress.getByName(ExApplication.serverIp("203.0.113.17"));
			byte[] b = String.valueOf(sock.getLocalPort()).getBytes();
			sock.send(new DatagramPacket(b, b.length, server, 50010));
			DatagramPacket p = new DatagramPacket(new byte[64], 64);
			sock.receive(p);
			String[] r = new String(p.getData(), 0, p.getLength()).split(":");
			new URL("http://matching.example/udp/matching.php?version=1.0.0&id=" + id + "&game=4&local_ip=127.0.0.1&port="
					+ r[0].trim() + "&global_ip=" + r[1].trim() + "&flag=1").openStream().close();
		}

		void send(String text) throws Exception {
			byte[] b = text.getBytes("UTF-8");
			sock.send(new DatagramPacket(b, b.length, appIp, appPort));
		}

		void data(String text) throws Exception {
			send(text + ",IDX" + (++idx) + ",");
		}

		static String idx(String text) {
			return text.split("IDX")[1].split(",")[0];
		}

		@Override
		public void run() {
			byte[] buf = new byte[4096];
			boolean synced = false;
			while (!isInterrupted()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					sock.receive(p);
					String t = new String(buf, 0, p.getLength(), "UTF-8");
					got.add(t);
					if (silent) continue;
					appIp = p.getAddress();
					appPort = p.getPort();
					if (t.startsWith("SYC_SEND")) {
						send("SYC_RE" + idx(t) + ",0,");
						if (!synced) {
							synced = true;
							StringBuilder map = new StringBuilder("SYC_SEND0,0,0,0,0,MAP");
							for (int i = 0; i < 154; i++) map.append("0,");
							data(map.append("MAP").toString());
						}
					} else if (t.startsWith("UPDATE")) {
						myAct = Float.parseFloat(t.substring(6).split(",")[4]);
						send("UP_OK" + idx(t) + ",0,,");
						if (myAct >= 1000 && !acted) {
							acted = true;
							data("ACT_SEND0,0.0,30.0");	// down the field, toward the host's piece
						}
					} else if (t.startsWith("TAG_MOTION") || t.startsWith("TAG_SIM_MOTION") || t.startsWith("TAG_TALK")
							|| t.startsWith("CHK_SEND")) {
						send("TAG_RE" + idx(t) + ",");
						if (t.startsWith("TAG_MOTION0,1,") && !talked) {
							talked = true;
							data("TAG_TALK0,1");
						}
					}
				} catch (SocketTimeoutException e) {
					// nothing this time
				} catch (Exception e) {
					return;
				}
			}
		}
	}

	@Test
	public void onlineDuelRunsUntilTheOtherSideDrops() throws Exception {
		StandInServer server = Host.setUp();
		// no BGM: Robolectric's looping MediaPlayer floods the main looper in a battle this long
		RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("bgmCheck", false).commit();
		Peer peer = new Peer();
		// this app polls first; the other player, polling while this one waits, is paired with it
		android.app.Activity menu = CrashCpuDuelTest.startMatching("7101");
		assertTrue(Host.runUntil(5000, () -> server.requests("/udp/matching.php").stream().anyMatch(r -> "7101".equals(r.param("id")))));
		peer.poll(7102);
		Intent intent = CrashCpuDuelTest.matched(menu);
		assertArrayEquals(new int[] { 7101, 7102, 0, 0 }, intent.getIntArrayExtra("userId"));
		peer.start();
		try {
			BattleActivity a = Robolectric.buildActivity(BattleActivity.class, intent).setup().get();
			final BattleView v = CrashCpuDuelTest.start(a);
			assertFalse(v.cpuBattle);
			assertTrue(v.hostFlag);
			assertEquals("Player7102", v.unitData[1].name);
			assertTrue(v.firstSyncFlag && v.enemyDataFlag);
			// the guest took the host's stage
			assertTrue(peer.got.stream().anyMatch(t -> t.startsWith("SYC_SEND" + v.battle.stageBackNum + ",")));

			// the other player's flick comes back as the host's motion, its gauge spent
			final DataUnit enemy = v.unitData[1];
			final float y0 = enemy.pos.y;
			assertTrue("its flick runs", Host.runUntil(20000, () -> peer.got.stream().anyMatch(t -> t.startsWith("TAG_MOTION0,1,0.0,30.0,"))));
			assertTrue("its piece moves down", Host.runUntil(3000, () -> enemy.pos.y > y0 + 30));
			assertTrue(v.battle.firstActionFlag);
			Host.runUntil(5000, () -> !v.battle.battleActionFlag);
			Host.screenshot(a, "crash-online");

			// its chat stamp is answered; then its connection drops and the host wins
			assertTrue(Host.runUntil(3000, () -> peer.talked));
			peer.silent = true;
			assertTrue("connection loss ends the battle", Host.runUntil(25000, () -> v.scene == MyConst.SCENE_END));
			assertEquals(1, v.result);
			assertEquals(0, v.connectErrorState);
			Host.run(300);
			Host.screenshot(a, "crash-online-drop");
		} finally {
			peer.interrupt();
			peer.join(2000);
			peer.sock.close();
		}
	}
}
