package jp.peldavio.tacticsboss;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import android.content.Intent;

import jp.peldavio.testhost.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Match game 7 between two app processes: this test's app and the other player's app in a second JVM (main below).
 * Match-making puts them in one raid with two CPU partners; the smaller id hosts. They connect straight over UDP, or
 * through the relay when neither reaches the other's address; when the host's app goes away, the other takes over.
 */
@RunWith(RobolectricTestRunner.class)
public class TacticsBossOnlineTest {
	@After
	public void end() {
		Raid.closeAll();
	}

	/**
	 * an address no packet goes to, for players whose direct route fails: a name the test's hosts file does not hold, so
	 * it resolves to nothing and nothing leaves this machine
	 */
	static final String UNREACHABLE = "nowhere.invalid";

	@Test
	public void twoAppsRaidTogether() throws Exception {
		raid("7201", "7202", "direct");
	}

	@Test
	public void twoAppsRaidThroughTheRelay() throws Exception {
		raid("7211", "7212", "relay");
	}

	@Test
	public void guestTakesOverWhenTheHostLeaves() throws Exception {
		raid("7222", "7221", "leave");
	}

	/** while the link comes up, a datagram whose player field is no number is passed over: the peer's answer after it links */
	@Test
	public void datagramWithNoNumberLeavesTheLinkComingUp() throws Exception {
		Intent match = Raid.matchIntent("7231");
		try (java.net.DatagramSocket peer = new java.net.DatagramSocket(0, java.net.InetAddress.getByName("127.0.0.1"))) {
			// the matched peer 7232 is this test, on this machine
			int[] ids = match.getIntArrayExtra("userId"), port = match.getIntArrayExtra("port");
			String[] local = match.getStringArrayExtra("localIp"), global = match.getStringArrayExtra("globalIp");
			ids[1] = 7232;
			port[1] = peer.getLocalPort();
			local[1] = "127.0.0.1";
			global[1] = global[0];
			match.putExtra("userId", ids).putExtra("port", port).putExtra("localIp", local).putExtra("globalIp", global);
			org.robolectric.android.controller.ActivityController<TacticsBossMainActivity> c =
					org.robolectric.Robolectric.buildActivity(TacticsBossMainActivity.class, match).setup();
			try {
				java.net.DatagramPacket call = new java.net.DatagramPacket(new byte[480], 480);
				peer.setSoTimeout(20);
				assertTrue("the app calls the peer", Host.runUntil(20000, () -> {
					try {
						peer.receive(call);
						return true;
					} catch (java.io.IOException e) {
						return false;
					}
				}));
				for (String d : new String[] { ":0:abc:", ":-2:7232:0" }) {
					peer.send(new java.net.DatagramPacket(d.getBytes("UTF-8"), d.length(), call.getSocketAddress()));
				}
				TacticsBossPlayerConnection link = c.get().getConnectionList().get(1);
				assertEquals(7232, link.PlayerID);
				assertTrue("linked", Host.runUntil(5000, () -> link.Connection == 1));
			} finally {
				c.pause().stop().destroy();
			}
		}
	}

	static void raid(String myId, String otherId, String mode) throws Exception {
		warmUp(myId);
		Process other = startOtherApp();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(other.getInputStream()));
			PrintStream in = new PrintStream(other.getOutputStream(), true);
			assertTrue("the other player's app is up", waitFor(null, out, "READY", 120000));
			in.println(otherId + " " + mode);
			Raid r = new Raid(match(myId, mode));
			TacticsBossPlayer mate = r.model().getPlayerByID(Integer.parseInt(otherId));
			assertEquals(17, mate.getObjectType());
			assertEquals("Player" + otherId, mate.getName());
			assertEquals(myId.compareTo(otherId) < 0, r.a.isHost());
			TacticsBossPlayerConnection link = r.a.getConnectionList().get(1);
			assertEquals(mate.getPlayerID(), link.PlayerID);
			assertEquals("1 direct, 2 relay", mode.equals("relay") ? 2 : 1, link.Connection);

			if (mode.equals("leave")) {
				// the host's app goes away: after 30 s of silence this app hosts, the host's player is lost
				in.println("LEAVE");
				assertTrue(other.waitFor(60, TimeUnit.SECONDS));
				assertTrue("takes over", r.until(45000, r.a::isHost));
				assertTrue(mate.isLost());
			} else {
				// the other player steps: this app sees it
				TacticsBossPoint2D from = new TacticsBossPoint2D(mate.getPosition());
				in.println("STEP");
				assertTrue("the step arrives", r.until(20000, () -> mate.getPosition().getDistance(from) > 0.5));
			}
			Host.screenshot(r.a, "tacticsboss-online-" + mode);

			// the boss falls (on the host, which decides it): both apps win
			if (r.a.isHost()) r.boss().setHP(300);
			assertTrue("raid ends", r.until(60000, () -> r.a.getAppStatus() == TacticsBossMainActivity.APP_STATUS.GAME_RESULT));
			assertTrue(r.boss().isDead());
			if (!mode.equals("leave")) {
				assertTrue("the other player's app wins too", waitFor(r, out, "WIN", 60000));
				assertTrue(other.waitFor(60, TimeUnit.SECONDS));
			}
			assertEquals(0, other.exitValue());
			if (mode.equals("relay")) {
				// leaving the raid deletes the relay's entry of the peer it reached through the relay
				r.controller.pause().stop().destroy();
				assertTrue("relay entry deleted", Host.runUntil(5000,
						() -> Host.setUp().state.get("tacticsboss.deleted.game.example." + otherId) != null));
			}
		} finally {
			other.destroyForcibly();
		}
	}

	/** a first match alone (with CPU partners), so that the timed match after it is polled at full speed */
	static void warmUp(String id) {
		Raid.matchIntent("9" + id);
	}

	/** the match as match-making gives it; for "relay" the other player's address is one this machine can't reach */
	static Intent match(String id, String mode) {
		Intent match = Raid.matchIntent(id);
		int[] ids = match.getIntArrayExtra("userId");
		assertTrue(ids[1] > 0 && ids[2] < 0 && ids[3] < 0);
		if (mode.equals("relay")) {
			String[] local = match.getStringArrayExtra("localIp");
			local[1] = UNREACHABLE;
			match.putExtra("localIp", local);
		}
		return match;
	}

	/** a second JVM with this test's class path and settings, running the other player's app (main) */
	static Process startOtherApp() throws Exception {
		return Host.otherApp(TacticsBossOnlineTest.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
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
		Host.runApp(OtherApp.class);
	}

	/** the other player's app: given its id and the mode it joins the match, then steps or leaves as told, or plays to the end */
	@RunWith(RobolectricTestRunner.class)
	public static class OtherApp {
		@Test
		public void play() throws Exception {
			PrintStream out = System.out;
			System.setOut(System.err);	// only the signals go to the first app's test
			warmUp("8");
			out.println("READY");
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String[] go = in.readLine().split(" ");
			Raid r = new Raid(match(go[0], go[1]));
			assertTrue(r.until(60000, () -> {
				try {
					return in.ready();
				} catch (java.io.IOException e) {
					throw new IllegalStateException(e);
				}
			}));
			if (in.readLine().equals("LEAVE")) return;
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
			Host.screenshot(r.a, "tacticsboss-online-" + go[1] + "-other");
			out.println("WIN");
			out.flush();
		}
	}
}
