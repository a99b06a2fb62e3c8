/*
 * Plays online duels of match game 4 against a Peer thread that answers the BattleActivity's
 * datagrams by their prefix, using the setup, matching and touch helpers of CrashCpuDuelTest. Each
 * test waits until the app is polling the matching service, then lets the Peer poll so the two are
 * paired. It starts the battle from the resulting intent and then watches the battle view's fields
 * and the Peer's received list. The side that hosts follows from the ids, and the Peer's host flag
 * is set to agree with it.
 */
package jp.peldavio.crash;

import static org.junit.Assert.*;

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

import org.junit.After;
import org.junit.Test;
import standin.StandInServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Match game 4 between this app (the host: the lower id) and a second player whose side is scripted here from
 * LibUDP's protocol: sync, gauges (UPDATE / UP_OK), its flick (ACT_SEND), the host's motions, a chat stamp, then
 * its connection drops.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashOnlineDuelTest {
	/** the battle under test: ended after each test, so its UDP receiver stops */
	BattleActivity a;

	@After
	public void endBattle() {
		// a is set only once a test has built the activity.
		if (a != null) a.exitGame();
	}


	/** the other player's side of the protocol */
	static class Peer extends Thread {
		final DatagramSocket sock;
		/**
		 * Copy-on-write so the test thread can stream over the list while the Peer thread appends
		 * to it.
		 */
		final List<String> got = new CopyOnWriteArrayList<String>();
		/**
		 * When set, the Peer still records datagrams but answers none, which the app meets as a
		 * dropped connection.
		 */
		volatile boolean silent;
		/**
		 * The fifth value of the last UPDATE received.
		 */
		volatile float myAct;
		/**
		 * The reply address comes from each incoming datagram, so the Peer can send only after the
		 * app has sent first.
		 */
		InetAddress appIp;
		int appPort;
		/**
		 * The last number handed out by data, so each numbered datagram takes the next one.
		 */
		int idx;
		boolean acted;
		boolean talked;
		/**
		 * Only a hosting Peer turns flicks into motions and counts UP_OK.
		 */
		boolean host;
		String map;

		Peer(boolean host, String map) throws Exception {
			sock = new DatagramSocket(0);
			sock.setSoTimeout(200);
			this.host = host;
			this.map = map;
		}

		/** the stage this side sends: a background, 4 walls and the 154-cell map */
		static String stage(int back, int leftWall, int hostCell, int guestCell) {
			// stage(3, w, 137, 16) marks cell 137 with -1 and cell 16 with -2 and leaves all
			// others 0. With -1 for both cells, no cell is marked.
			StringBuilder map = new StringBuilder("SYC_SEND" + back + "," + leftWall + ",0,0,0,MAP");
			for (int i = 0; i < 154; i++) map.append(i == hostCell ? -1 : i == guestCell ? -2 : 0).append(",");
			return map.append("MAP").toString();
		}

		/** registers for match-making as ContentsViewer does: the UDP address check, then one poll */
		void poll(int id) throws Exception {
			InetAddress server = InetAddress.getByName(ExApplication.serverIp("203.0.113.17"));
			byte[] b = String.valueOf(sock.getLocalPort()).getBytes();
			// Sends the local port as text to port 50010 and reads back port:address, with both
			// parts trimmed for the poll.
			sock.send(new DatagramPacket(b, b.length, server, 50010));
			DatagramPacket p = new DatagramPacket(new byte[64], 64);
			sock.receive(p);
			String[] r = new String(p.getData(), 0, p.getLength()).split(":");
			// The poll's reply is not read, because the Peer learns the app's address from the
			// app's first datagram.
			new URL("http://matching.example/udp/matching.php?version=1.0.0&id=" + id + "&game=4&local_ip=127.0.0.1&port="
					+ r[0].trim() + "&global_ip=" + r[1].trim() + "&flag=1").openStream().close();
		}

		void send(String text) throws Exception {
			byte[] b = text.getBytes("UTF-8");
			sock.send(new DatagramPacket(b, b.length, appIp, appPort));
		}

		synchronized void data(String text) throws Exception {
			// synchronized so the test thread and the Peer thread never share a number:
			// "TAG_TALK0,1" after idx 2 goes out as "TAG_TALK0,1,IDX3,".
			send(text + ",IDX" + (++idx) + ",");
		}

		static String idx(String text) {
			// The number between IDX and the next comma.
			return text.split("IDX")[1].split(",")[0];
		}

		@Override
		public void run() {
			byte[] buf = new byte[4096];
			boolean synced = false;
			// Runs until interrupted, and the 200 ms timeout returns control often enough to see
			// the interrupt.
			while (!isInterrupted()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					sock.receive(p);
					String t = new String(buf, 0, p.getLength(), "UTF-8");
					got.add(t);
					if (silent) continue;
					// Replies go to wherever the latest datagram came from.
					appIp = p.getAddress();
					appPort = p.getPort();
					if (t.startsWith("SYC_SEND")) {
						// Each sync is acked, and the first one also sends this side's stage,
						// once.
						send("SYC_RE" + idx(t) + ",0,");
						if (!synced) {
							synced = true;
							data(map);
						}
					} else if (host && t.startsWith("ACT_SEND")) {
						// As host, the flick is acked and replayed as a motion:
						// "ACT_SEND0,0.0,30.0" becomes "TAG_MOTION0,1,0.0,30.0" with the next
						// number.
						send("ACT_OK" + idx(t) + ",");
						String[] f = t.substring(8).split(",");
						data("TAG_MOTION" + f[0] + ",1," + f[1] + "," + f[2]);
					} else if (host && t.startsWith("UP_OK")) {
						// Marks the gauge update as answered.
						acted = true;
					} else if (t.startsWith("UPDATE")) {
						// The fifth value after the prefix is taken: in "UPDATE1,2,3,4,1000.0,..."
						// it is 1000.0.
						myAct = Float.parseFloat(t.substring(6).split(",")[4]);
						send("UP_OK" + idx(t) + ",0,,");
						// A value of 1000 triggers the flick, and acted lets it happen only once.
						if (myAct >= 1000 && !acted) {
							acted = true;
							data("ACT_SEND0,0.0,30.0");	// down the field, toward the host's piece
						}
					} else if (t.startsWith("TAG_MOTION") || t.startsWith("TAG_SIM_MOTION") || t.startsWith("TAG_TALK")
							|| t.startsWith("CHK_SEND")) {
						send("TAG_RE" + idx(t) + ",");
						// The first motion the host replays for a flick is answered with one chat
						// stamp.
						if (t.startsWith("TAG_MOTION0,1,") && !talked) {
							talked = true;
							data("TAG_TALK0,1");
						}
					}
				} catch (SocketTimeoutException e) {
					// nothing this time
				} catch (Exception e) {
					// Errors, including the socket closed in the finally blocks, end the thread.
					return;
				}
			}
		}
	}

	@Test
	public void onlineDuelRunsUntilTheOtherSideDrops() throws Exception {
		StandInServer server = CrashCpuDuelTest.setUp();
		// 7101 is the lower id, so the app hosts and the Peer plays the guest.
		Peer peer = new Peer(false, Peer.stage(0, 0, -1, -1));
		// this app polls first; the other player, polling while this one waits, is paired with it
		android.app.Activity menu = CrashCpuDuelTest.startMatching("7101");
		// The app must be polling before the Peer polls, so the service pairs the Peer with the
		// waiting player.
		assertTrue(Host.runUntil(5000, () -> server.requests("/udp/matching.php").stream().anyMatch(r -> "7101".equals(r.param("id")))));
		peer.poll(7102);
		Intent intent = CrashCpuDuelTest.matched(menu);
		assertArrayEquals(new int[] { 7101, 7102, 0, 0 }, intent.getIntArrayExtra("userId"));
		// Started after poll, which receives on the same socket.
		peer.start();
		try {
			a = Robolectric.buildActivity(BattleActivity.class, intent).setup().get();
			final BattleView v = CrashCpuDuelTest.start(a);
			assertFalse(v.cpuBattle);
			assertTrue(v.hostFlag);
			assertEquals("Player7102", v.unitData[1].name);
			assertTrue(v.firstSyncFlag && v.enemyDataFlag);
			// the guest took the host's stage
			assertTrue(peer.got.stream().anyMatch(t -> t.startsWith("SYC_SEND" + v.battle.stageBackNum + ",")));
			// a chat stamp from the box (open at the start) goes to the other player
			CrashCpuDuelTest.touch(v, 155, 1095, 155, 1095);
			// A touch that does not move, at (155, 1095) on the design grid, picks a stamp from
			// the open box.
			assertTrue(Host.runUntil(3000, () -> peer.got.stream().anyMatch(t -> t.startsWith("TAG_TALK0,0,"))));

			// the other player's flick comes back as the host's motion, its gauge spent
			final DataUnit enemy = v.unitData[1];
			final float y0 = enemy.pos.y;
			// The Peer flicks once its gauge reaches 1000, and the host relays the flick as
			// TAG_MOTION0,1 with the same 0.0 and 30.0.
			assertTrue("its flick runs", Host.runUntil(20000, () -> peer.got.stream().anyMatch(t -> t.startsWith("TAG_MOTION0,1,0.0,30.0,"))));
			assertTrue("its piece moves down", Host.runUntil(3000, () -> enemy.pos.y > y0 + 30));
			assertTrue(v.battle.firstActionFlag);
			// Waits for the motion to settle, without asserting whether it did.
			Host.runUntil(5000, () -> !v.battle.battleActionFlag);
			Host.screenshot(a, "crash-online");

			// its chat stamp is answered; then its connection drops and the host wins
			assertTrue(Host.runUntil(3000, () -> peer.talked));
			// From here on the Peer stays silent, so the battle must end on the lost connection
			// with result 1 and no error state.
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

	@Test
	public void aStatusGoesOnlyToThePlayerWithThatId() throws Exception {
		StandInServer server = CrashCpuDuelTest.setUp();
		Peer peer = new Peer(false, Peer.stage(0, 0, -1, -1));
		android.app.Activity menu = CrashCpuDuelTest.startMatching("7401");
		assertTrue(Host.runUntil(5000, () -> server.requests("/udp/matching.php").stream().anyMatch(r -> "7401".equals(r.param("id")))));
		// The id 17401 contains this player's 7401 as its digits, yet the status must still go
		// only to the whole id.
		peer.poll(17401);	// its id holds this player's
		Intent intent = CrashCpuDuelTest.matched(menu);
		// The Peer takes no further part, so its socket closes at once.
		peer.sock.close();
		a = Robolectric.buildActivity(BattleActivity.class, intent).setup().get();
		// The view is taken without CrashCpuDuelTest.start, since only its data units are read.
		final BattleView v = (BattleView) Host.surfaceViews(a.getWindow().getDecorView()).get(0);
		final DataUnit enemy = v.unitData[1];
		assertEquals(17401, enemy.userId);
		v.libHTTP.getUserStatus(17401);
		assertTrue(Host.runUntil(5000, () -> enemy.initFlag));
		// Player17401 cut to 10 characters gives Player1740.
		assertEquals("Player1740", enemy.name);	// cut to 10 characters
		assertFalse("this player's own record is still awaited", v.unitData[0].initFlag);
	}

	@Test
	public void onTheGuestSideTheHostsStageAndMovesArePlayed() throws Exception {
		StandInServer server = CrashCpuDuelTest.setUp();
		// the host's stage: background 3, spring wall on its left, its piece near the bottom, the guest's near the top
		Peer peer = new Peer(true, Peer.stage(3, MyConst.WALL_SPD, 12 * 11 + 5, 11 + 5));
		// The cells marked -1 and -2 are 12 * 11 + 5 = 137 and 11 + 5 = 16.
		android.app.Activity menu = CrashCpuDuelTest.startMatching("7202");
		assertTrue(Host.runUntil(5000, () -> server.requests("/udp/matching.php").stream().anyMatch(r -> "7202".equals(r.param("id")))));
		// 7201 is the lower id, so the Peer hosts and the app is the guest.
		peer.poll(7201);
		Intent intent = CrashCpuDuelTest.matched(menu);
		peer.start();
		try {
			a = Robolectric.buildActivity(BattleActivity.class, intent).setup().get();
			final BattleView v = CrashCpuDuelTest.start(a);
			final DataUnit my = v.unitData[0];
			assertFalse(v.hostFlag);
			assertEquals(3, v.battle.stageBackNum);
			assertEquals(MyConst.WALL_SPD, v.battle.wallFlag[MyConst.WALL_LEFT]);
			// positions are the host's: this piece is at the top there, and drawn at the bottom here
			assertTrue(my.pos.y < v.unitData[1].pos.y);
			assertTrue(my.getGestRealRect().top > 700);

			// the host's gauges arrive; a pull down on this screen sends a flick up it, which is down in the host's space
			peer.data("UPDATE" + v.unitData[1].maxHp + ",300.0,0.0," + my.maxHp + ",1000.0,0.0,0,170");
			// The UPDATE carries 1000.0 as this app's gauge in the fifth place and 170 as the time
			// left, and acted turns true once the app answers with UP_OK.
			assertTrue(Host.runUntil(3000, () -> my.actVal >= MyConst.MAX_ACT_VAL && peer.acted));
			assertEquals(170, v.battle.rimitTime);
			final float y0 = my.pos.y;
			// A pull from (400, 500) to (400, 750) on the design grid.
			CrashCpuDuelTest.touch(v, 400, 500, 400, 750);
			assertTrue("the host sends the move back", Host.runUntil(3000, () -> my.pos.y > y0 + 30));
			// The flick goes out with a positive third value, which is downward in the host's
			// space.
			assertTrue(peer.got.stream().anyMatch(t -> t.startsWith("ACT_SEND0,") && Float.parseFloat(t.split(",")[2]) > 0));
			Host.runUntil(8000, () -> !v.battle.battleActionFlag);
			Host.screenshot(a, "crash-guest");

			// the host's time runs out: the larger share of HP wins
			peer.data("UPDATE1," + my.actVal + ",0.0," + my.maxHp + ",0.0,0.0,0,0");
			// The host at HP 1 against this piece at full HP, with 0 time left, ends the battle as
			// a win here.
			assertTrue(Host.runUntil(3000, () -> v.scene == MyConst.SCENE_END));
			assertEquals(1, v.result);
		} finally {
			peer.interrupt();
			peer.join(2000);
			peer.sock.close();
		}
	}
}
