/*
 * Robolectric tests of the Tactics player-versus-player link. One test runs a second app in its
 * own JVM through Host.otherApp and waits for a READY line in its log file. The others put a Peer
 * thread on a local UDP port that answers the app's status packets, either directly or wrapped for
 * the relay on port 51000. Each test sets the application's socket port first, then builds a
 * Battle with matching ids and ports, and polls the activity's status, the game's players and the
 * latest dialog. Private fields are read by reflection, and end closes the Battle and any Peer
 * after each test.
 */
package jp.peldavio.tacticsbattle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import jp.peldavio.dorakenbrowser2.ExApplication;
import jp.peldavio.testhost.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import standin.Request;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TacticsPvpTest {
	/**
	 * Set only by tests that need a fake other player and null otherwise, which is why end checks
	 * it before closing.
	 */
	private Peer peer;

	@After
	public void end() throws Exception {
		Battle.end();
		if (peer != null) peer.close();
	}

	/** against a second player over a direct UDP link, two apps each in a process of its own: this side (the lower id)
	 * hosts; the second (SecondApp, the client) moves through this host's game, sends a talk stamp, then leaves, and
	 * this side wins by disconnection */
	@Test
	public void twoApps() throws Exception {
		// this process serves the stand-in's ports, which outlive the second app
		StandInServer.start();
		// the same settings as this test JVM: stand-in address, hosts file, trust store, screens
		ProcessBuilder pb = Host.otherApp("-Dtb.me=902", "-Dtb.host=48", "-Dtb.port=40015", "-Dtb.hostPort=40014",
				"org.junit.runner.JUnitCore", SecondApp.class.getName());
		// its output goes to a file: READY once it is about to start its game
		File log = new File(System.getProperty("screens.dir", "target/screens"), "../tactics-second-app.log");
		// The output file is chosen before start, and the old log is deleted first so that a READY
		// left by an earlier run is not read as this one's.
		pb.redirectErrorStream(true).redirectOutput(log);
		log.delete();
		Process second = pb.start();
		try {
			// Polls every 100 ms for up to 1200 tries, about 120 s; read gives an empty text while
			// the file does not yet exist.
			for (int t = 0; t < 1200 && !read(log).contains("READY"); t++) Thread.sleep(100);
			assertTrue("second app up", read(log).contains("READY"));
			((ExApplication) RuntimeEnvironment.getApplication()).setSocket(40014);
			// Ids 48 and 902 match the -Dtb.host and -Dtb.me given to the second app, and ports
			// 40014 and 40015 its -Dtb.hostPort and -Dtb.port, so each side sends to the other's
			// socket.
			Battle b = new Battle(48, 902, 40014, 40015, 1);
			b.pace = 100;
			assertTrue("linked and started", b.until(40000, () -> b.a.getSTStatus() == 31));
			Player other = b.game().getPlayer(1);
			assertTrue("the second app's move", b.until(30000, () -> other.Y == 1));
			// its one talk stamp: once in this side's talk log, however many syncs carry it
			assertTrue("the second app's talk", b.until(20000, () -> talks(b, 902) > 0));
			b.play(3000);
			// Three more seconds of play must not add a second entry, however many sync packets
			// repeat the stamp.
			assertEquals(1, talks(b, 902));
			b.shot("pvp-host");
			assertTrue(second.waitFor(60, TimeUnit.SECONDS));
			// The log text is the failure message, so a non-zero exit shows the second app's own
			// output.
			assertEquals(read(log), 0, second.exitValue());
			assertTrue("disconnect result", b.until(20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
			b.play(1000);
			b.shot("pvp-host-result");
			int[] f = new int[9];
			// Picks this side's post, the one whose field 03 holds id 48 XOR the key as
			// Integer.toHexString writes it. The trailing "_" stops a longer value with the same
			// prefix from matching, and get() throws NoSuchElementException when no post matches.
			Request r = StandInServer.start().requests("/api/vs_result.php").stream()
					.filter(q -> q.param("param").contains("03:" + Integer.toHexString(48 ^ 912345678) + "_")).findFirst().get();
			// The same decoding as in the CPU test: a two-digit index, hex from the fourth
			// character, XOR with the key.
			for (String kv : r.param("param").split("_")) f[Integer.parseInt(kv.substring(0, 2))] = (int) Long.parseLong(kv.substring(3), 16) ^ 912345678;
			assertEquals("win", 1, f[4]);
			assertEquals("no CPU", 0, f[5]);
			assertEquals("by disconnection", 1, f[7]);
			// The second app's entry is identified by cid 902, the id it was started with.
			assertTrue("the second app's entry is deleted", b.until(2000,
					() -> StandInServer.start().requests("/udp/delete_data.php").stream().anyMatch(q -> "902".equals(q.param("cid")))));
		} finally {
			second.destroy();
		}
	}

	/** the talks from the given player in the host's talk log */
	private static int talks(Battle b, int from) {
		// Reads the game's private _talk_log by reflection and counts the items whose FromID is
		// the given id. A renamed field surfaces as IllegalStateException rather than as a wrong
		// count.
		try {
			java.lang.reflect.Field f = GameMain.class.getDeclaredField("_talk_log");
			f.setAccessible(true);
			java.util.List<?> log = (java.util.List<?>) f.get(b.game());
			int n = 0;
			for (int i = 0; i < log.size(); i++) if (((TalkLogItem) log.get(i)).FromID == from) n++;
			return n;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Thread connectionThread(Battle b) {
		try {
			// Reads the activity's private thread field. It is null until the activity starts the
			// connection, which is why leaveAsLinkComesUp first waits for a non-null value.
			java.lang.reflect.Field f = MainActivity.class.getDeclaredField("mConnectionHandlerThread");
			f.setAccessible(true);
			return (Thread) f.get(b.a);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Set<Thread> udpThreads() {
		Set<Thread> s = new HashSet<Thread>();
		// A snapshot of the UDPSocketThread2 threads alive at call time. noPeerConnectionError
		// compares two snapshots so that threads alive before the battle are not counted.
		for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof UDPSocketThread2 && t.isAlive()) s.add(t);
		return s;
	}

	private static String read(File f) throws Exception {
		// Gives an empty string for a file that is not there yet, so polling can begin before the
		// second process writes.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** a peer that direct packets cannot reach (behind a NAT): the link falls back to the relay (51000) */
	@Test
	public void relayWhenNoDirectLink() throws Exception {
		((ExApplication) RuntimeEnvironment.getApplication()).setSocket(40012);
		peer = new Peer(901, 47, 40013);
		// From here the Peer drops direct packets and answers only those from port 51000, so the
		// link can come up only through the relay.
		peer.viaRelay = 40012;
		Battle b = new Battle(47, 901, 40012, 40013, 1);
		b.pace = 100;
		assertTrue("linked through the relay", b.until(40000, () -> b.a.getSTStatus() == 31));
		// ConnectType 1 is the relayed link this test expects.
		assertEquals(1, b.a.ConnectType);
		Player other = b.game().getPlayer(1);
		assertTrue(b.until(5000, other::canAction));
		// Once the host reports 31, this line rides on every reply, and the host's copy of player
		// 901 must then reach row 1.
		peer.command = "cm:901:0:move/6:1:270";
		assertTrue("peer's command", b.until(5000, () -> other.Y == 1));
	}

	/** leaving just as the direct link comes up: the link's result, already posted, finds the game gone */
	@Test
	public void leaveAsLinkComesUp() throws Exception {
		((ExApplication) RuntimeEnvironment.getApplication()).setSocket(40018);
		peer = new Peer(904, 50, 40019);
		Battle b = new Battle(50, 904, 40018, 40019, 1);
		assertTrue(b.until(5000, () -> connectionThread(b) != null));
		// the clock runs on without the main thread: the link's result, once posted, waits there
		Thread link = connectionThread(b);
		// Up to 100 rounds advance the shadow clock 100 ms each (10 s in all), with 25 ms real
		// sleeps so the connection thread can run. The main looper is never idled here, so
		// anything that thread posts stays queued.
		for (int t = 0; t < 100 && link.isAlive(); t++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			Battle.sleep(25);
		}
		assertFalse("linked", link.isAlive());
		// Quits first, then idles the looper, so the queued link result runs against a game
		// already quitting; the activity must still finish.
		b.a.quitGame(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(b.a.isFinishing());
	}

	/** no answer on either link: after the direct (5 s) and relay (10 s) tries, the connection error; OK leaves */
	@Test
	public void noPeerConnectionError() throws Exception {
		((ExApplication) RuntimeEnvironment.getApplication()).setSocket(40016);
		Set<Thread> before = udpThreads();
		Battle b = new Battle(49, 903, 40016, 40017, 1);
		// The 30 s limit covers the 5 s direct and 10 s relay tries with room to spare.
		assertTrue("connection error", b.until(30000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Connection Error", org.robolectric.Shadows.shadowOf(d).getTitle().toString());
		// A status under 20 means the game never went on to loading.
		assertTrue(b.a.getSTStatus() < 20);
		// the tries' socket threads ended with them
		Set<Thread> left = udpThreads();
		// Only threads new since the first snapshot count, so any left here are socket threads
		// that outlived their tries.
		left.removeAll(before);
		assertEquals(Collections.emptySet(), left);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		b.play(100);
		assertTrue(b.a.isFinishing());
	}

	/** the other player's app as the host sees it: answers each packet with its status line (and one command) */
	static final class Peer extends Thread {
		final DatagramSocket sock;
		final int id, hostId;
		/**
		 * closed and command are volatile because the test thread writes them while run reads
		 * them.
		 */
		volatile boolean closed;
		volatile String command;
		/** the host's port when only relayed packets get through, else 0 */
		volatile int viaRelay;

		Peer(int id, int hostId, int port) throws Exception {
			this.id = id;
			this.hostId = hostId;
			sock = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
			// The 100 ms receive timeout makes run wake up and see closed even when no packet
			// comes.
			sock.setSoTimeout(100);
			// A daemon started from the constructor: it answers as soon as it is built and never
			// keeps the JVM alive.
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			byte[] buf = new byte[2048];
			while (!closed) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					sock.receive(p);
				} catch (Exception e) {
					continue;
				}
				// NUL characters are removed before parsing, so padding after the text cannot
				// spoil the status number.
				String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).replace("\0", "");
				boolean relayed = p.getPort() == 51000;
				if (viaRelay > 0 && !relayed) continue;
				// A relayed packet keeps what lies after its first character and before its last
				// '@': "@st:47/12@" gives "st:47/12".
				if (relayed) text = text.substring(1, text.lastIndexOf('@'));
				// Anything but a status line from the host's id gets no answer.
				if (!text.startsWith("st:" + hostId + "/")) continue;
				// Takes the number after "/" on the first line, so "st:47/12\n..." gives 12.
				int hostSt = Integer.parseInt(text.split("\n")[0].substring(3).split("/")[1].trim());
				// linked (11), then ready (23) once the host loads the game, then playing (31)
				String reply = "st:" + id + "/" + (hostSt >= 30 ? 31 : hostSt >= 20 ? 23 : 11) + (hostSt < 11 ? "\ntd:1/207" : "");
				// command is never cleared, so every reply after the host reaches 31 repeats it.
				if (command != null && hostSt >= 31) {
					reply += "\n" + command;
				}
				// A relayed reply is wrapped with the address and the viaRelay port that the relay
				// should forward it to.
				if (relayed) reply = "127.0.0.1_" + viaRelay + "_@" + reply + "@_";
				byte[] b = reply.getBytes(StandardCharsets.UTF_8);
				try {
					sock.send(new DatagramPacket(b, b.length, p.getAddress(), p.getPort()));
				} catch (Exception e) {
					// the host resends
				}
			}
		}

		void close() throws Exception {
			closed = true;
			// join waits up to 1 s, long enough for the 100 ms receive timeout to let run see
			// closed before the socket is closed under it.
			join(1000);
			sock.close();
		}
	}
}
