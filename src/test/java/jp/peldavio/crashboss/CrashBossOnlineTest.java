/*
 * Plays a two-player raid of match game 8 against a scripted second player that talks UDP from its
 * own thread. match drives the app's matching dialog and then has the Peer register through the
 * polling port and the matching HTTP call, so both end up in the same battle intent. Peer.poll
 * reads the socket directly, so the Peer thread is only started after match returns, leaving one
 * reader on the socket. While running, the Peer answers sync and game-data messages, acknowledges
 * every other tagged message and reports TAG_END_ACT after each TAG_DO_ACT. Setting silent makes
 * it stop answering, so the host's drop handling can be checked.
 */
package jp.peldavio.crashboss;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.peldavio.dorakenbrowser2.MainScreen;
import jp.peldavio.dorakenbrowser2.ExApplication;
import jp.peldavio.dorakenbrowser2.util.ContentsViewer;
import jp.peldavio.testhost.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import standin.StandInServer;

/**
 * Match game 8 with two players: this app is the host (lowest id) and the other player's side is scripted from
 * LibUDP's protocol (sync, game data, its flick gathered into TAG_DO_ACT, TAG_END_ACT / UP_OK, chat), then it drops.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashBossOnlineTest {
	/** the battle under test: ended after each test, so its UDP receiver stops */
	BattleActivity a;

	@After
	public void endBattle() {
		// The field is still null when a test fails before the activity is built, hence the guard.
		if (a != null) a.exitGame();
	}


	/**
	 * The other player. Its replies go to the address and port of the last packet it received, and
	 * it numbers its own messages.
	 */
	static class Peer extends Thread {
		final DatagramSocket sock;
		/**
		 * Written by the Peer thread and read by the test thread inside runUntil lambdas, hence a
		 * copy-on-write list.
		 */
		final List<String> got = new CopyOnWriteArrayList<String>();
		/**
		 * Set by the test thread and read in the loop. When true, messages are still recorded in
		 * got but none is answered and the reply address is no longer updated.
		 */
		volatile boolean silent;
		/**
		 * Taken from each received non-INFO packet while not silent. send has no other
		 * destination, so the Peer must hear from the app before it sends.
		 */
		InetAddress appIp;
		int appPort;
		/**
		 * Raised before each data message, so the first one carries 1.
		 */
		int idx;
		/**
		 * This side's player slot, matching unitData[3] in the tests.
		 */
		int myIdx = 3;

		Peer() throws Exception {
			sock = new DatagramSocket(0);
			// The 200 ms timeout lets run wake up and see an interrupt. In poll, a missing reply
			// throws SocketTimeoutException out to the test.
			sock.setSoTimeout(200);
		}

		/**
		 * Sends the local port number as text to port 50010 and reads back a reply shaped "P:G".
		 * It then registers with the matching script using port=P and global_ip=G, both trimmed.
		 */
		void poll(int id) throws Exception {
			InetAddress server = InetAddress.getByName(ExApplication.serverIp("203.0.113.17"));
			byte[] b = String.valueOf(sock.getLocalPort()).getBytes();
			sock.send(new DatagramPacket(b, b.length, server, 50010));
			DatagramPacket p = new DatagramPacket(new byte[64], 64);
			sock.receive(p);
			String[] r = new String(p.getData(), 0, p.getLength()).split(":");
			// The response body is never read; the stream is opened only so that the request is
			// made.
			new URL("http://matching.example/udp/matching_boss.php?version=1.0.0&id=" + id + "&game=8&local_ip=127.0.0.1&port="
					+ r[0].trim() + "&global_ip=" + r[1].trim() + "&flag=1").openStream().close();
		}

		void send(String text) throws Exception {
			byte[] b = text.getBytes("UTF-8");
			sock.send(new DatagramPacket(b, b.length, appIp, appPort));
		}

		/** a message to the host: "<payload>,IDX<from>,<n>," */
		synchronized void data(String text) throws Exception {
			// Example: with idx at 0, data("ACT_SEND0,3,0.0,-30.0") sends
			// "ACT_SEND0,3,0.0,-30.0,IDX3,1,". Synchronized because both the Peer thread and the
			// test thread call it, so numbers go out in order.
			send(text + ",IDX" + myIdx + "," + (++idx) + ",");
		}

		void reply(String tag, String t) throws Exception {
			// Echoes the number that follows "IDX<n>," in the incoming text. Example: "…,IDX2,5,"
			// gives "SYC_REIDX3,5,0," or "GAME_REIDX3,5,". Text without IDX throws here, which
			// ends the thread through the catch in run.
			send(tag + "IDX" + myIdx + "," + t.split("IDX")[1].split(",")[1] + "," + (tag.equals("SYC_RE") ? "0," : ""));
		}

		@Override
		public void run() {
			// One buffer is reused for every packet; the text is cut to each packet's length.
			byte[] buf = new byte[8192];
			while (!isInterrupted()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					sock.receive(p);
					String t = new String(buf, 0, p.getLength(), "UTF-8");
					// INFO messages are neither recorded nor answered.
					if (t.startsWith("INFO")) continue;
					got.add(t);
					if (silent) continue;
					appIp = p.getAddress();
					appPort = p.getPort();
					if (t.startsWith("SYC_SEND")) {
						reply("SYC_RE", t);
					} else if (t.startsWith("GAME_SEND")) {
						reply("GAME_RE", t);
					} else if (t.startsWith("ACT_OK") || t.startsWith("TAG_RE")) {
						// answers to this side's messages
					} else if (t.contains("IDX")) {
						// Any other message that carries IDX is acknowledged with TAG_RE.
						reply("TAG_RE", t);
						// the moves run here too; when they stop this side says so
						if (t.startsWith("TAG_DO_ACT")) data("TAG_END_ACT");
					}
				} catch (SocketTimeoutException e) {
					// nothing this time
				} catch (Exception e) {
					// Any other failure ends the thread, including the socket being closed in the
					// test's finally block.
					return;
				}
			}
		}
	}

	/** this player starts game 8 from its main screen and the peer polls as peerId while it waits: the raid they are matched into */
	static Intent match(String id, Peer peer, int peerId) throws Exception {
		StandInServer server = CrashBossRaidTest.setUp();
		ContentsViewer cv = MainScreen.contents(id, "ja");
		Activity menu = cv.activity;
		cv.showDialogMatchingStart("http://app.example/matching_start.php?game=8");
		// Waits for the app's own matching request, so the Peer always registers second.
		assertTrue(Host.runUntil(5000, () -> server.requests("/udp/matching_boss.php").stream().anyMatch(r -> id.equals(r.param("id")))));
		peer.poll(peerId);
		Intent[] next = new Intent[1];
		// The battle intent is the next activity started from the menu. The array lets the lambda
		// hand it out.
		assertTrue("matched", Host.runUntil(10000, () -> (next[0] = Shadows.shadowOf(menu).getNextStartedActivity()) != null));
		return next[0];
	}

	@Test
	public void coopRaidWithASecondPlayer() throws Exception {
		Peer peer = new Peer();
		Intent match = match("7301", peer, 7302);
		// The peer's id fills slot 1 of the matched players.
		assertEquals(7302, match.getIntArrayExtra("userId")[1]);
		// Started only now, because poll read replies from the same socket.
		peer.start();
		try {
			a = Robolectric.buildActivity(BattleActivity.class, match).setup().get();
			final BattleView v = CrashBossRaidTest.start(a);
			assertFalse(v.cpuBattle);
			assertEquals(2, v.myIdx);
			assertEquals(2, v.hostIdx);
			// Slot 3 is the Peer's myIdx.
			final DataUnit other = v.unitData[3];
			assertEquals("Player7302", other.name);
			assertTrue(other.syncFlag && other.gameDataOkFlag);
			assertTrue(peer.got.stream().anyMatch(t -> t.startsWith("GAME_SEND") && t.contains("TAG_CPU,CPU 1,")));
			assertTrue(Host.runUntil(3000, () -> peer.got.stream().anyMatch(t -> t.startsWith("TAG_START_WEAK"))));

			// its flick is gathered and sent to everyone as TAG_DO_ACT; the gauges stop until it reports TAG_END_ACT
			final float y0 = other.pos.y;
			peer.data("ACT_SEND0,3,0.0,-30.0");
			// The host relays the flick to every player with the mover's index in front, here
			// ",0,3,0.0,-30.0,".
			assertTrue(Host.runUntil(5000, () -> peer.got.stream().anyMatch(t -> t.startsWith("TAG_DO_ACT") && t.contains(",0,3,0.0,-30.0,"))));
			// A y that decreases by more than 30 means the piece went up by at least the flick's
			// length.
			assertTrue("its piece moves up", Host.runUntil(3000, () -> other.pos.y < y0 - 30));
			// UP_OK can only come after the Peer thread answered TAG_DO_ACT with TAG_END_ACT.
			assertTrue(Host.runUntil(10000, () -> peer.got.stream().anyMatch(t -> t.startsWith("UP_OK"))));
			assertTrue(Host.runUntil(2000, () -> !v.battle.stopGageFlag));
			Host.screenshot(a, "crashboss-online");

			// its chat goes through the host to everyone
			peer.data("TAG_TALK3,0,1");
			assertTrue(Host.runUntil(3000, () -> peer.got.stream().anyMatch(t -> t.startsWith("TAG_TALK3,0,1,"))));

			// it drops: the host gives up on it and takes it out of the raid
			peer.silent = true;
			assertTrue("dropped", Host.runUntil(30000, () -> other.disconnectFlag));
			assertTrue(other.deathFlag);
			assertEquals(MyConst.SCENE_BATTLE, v.scene);
		} finally {
			peer.interrupt();
			peer.join(2000);
			// Closing the socket also ends a receive that is still blocked in run.
			peer.sock.close();
		}
	}

	@Test
	public void aStatusGoesOnlyToThePlayerWithThatId() throws Exception {
		Peer peer = new Peer();
		// 17501 contains 7501 as a substring, which checks that a status is matched on the whole
		// id.
		Intent match = match("7501", peer, 17501);	// its id holds this player's
		// The peer only needs to be matched here; it never answers afterwards.
		peer.sock.close();
		a = Robolectric.buildActivity(BattleActivity.class, match).setup().get();
		final BattleView v = (BattleView) Host.surfaceViews(a.getWindow().getDecorView()).get(0);
		final DataUnit other = v.unitData[3];
		assertEquals(17501, other.userId);
		v.libHTTP.getUserStatus(17501);
		assertTrue(Host.runUntil(5000, () -> other.initFlag));
		// "Player17501" cut to its first 10 characters is "Player1750".
		assertEquals("Player1750", other.name);	// cut to 10 characters
		// The status for 17501 did not fill the record of this player, 7501.
		assertFalse("this player's own record is still awaited", v.unitData[v.myIdx].initFlag);
	}
}
