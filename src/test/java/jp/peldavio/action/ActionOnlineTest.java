package jp.peldavio.action;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.content.Intent;

import jp.peldavio.dorakenbrowser2.ExApplication;
import jp.peldavio.testhost.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import standin.Route;

/**
 * Match game 9 between two app processes: this test's app and the opponent's app, which runs in a second JVM (main
 * below). Both tap the match link, are paired, play over UDP on this machine until the time runs out, and post their
 * results.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+ja-rJP")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ActionOnlineTest {
	/**
	 * Used only by the test whose opponent never answers.
	 */
	static final int ME = 7101, OPPONENT = 7102;

	/** the extras ContentsViewer.setArgsMatching gives game 9 when two players are matched */
	static Intent matchIntent(int me, int enemy, int myPort, int enemyPort) throws Exception {
		ExApplication app = (ExApplication) RuntimeEnvironment.getApplication();
		app.setSocket(myPort);	// the socket match-making leaves open
		Intent intent = new Intent(app, BattleActivity.class);
		intent.putExtra("lang", "ja");
		intent.putExtra("configLang", 0);
		intent.putExtra("userId", new int[] { me, enemy, 0, 0 });
		// Both ports are on this machine; enemyPort is where an opponent would listen.
		intent.putExtra("port", new int[] { myPort, enemyPort, 0, 0 });
		intent.putExtra("localIp", new String[] { "127.0.0.1", "127.0.0.1", null, null });
		intent.putExtra("globalIp", new String[] { "127.0.0.1", "127.0.0.1", null, null });
		intent.putExtra("winPointEnable", 1);
		return intent;
	}

	static int freePort() throws Exception {
		// Port 0 lets the system pick a free UDP port; the socket is closed at once and only the
		// number is kept.
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void twoAppsPlayOneMatch() throws Exception {
		Activity main = MainScreen.open();
		// The child's stderr goes to this process's stderr; its stdout stays on the pipe read
		// below for the signals.
		Process other = Host.otherApp("-Daction.otherApp=true", ActionOnlineTest.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(other.getInputStream()));
			PrintStream in = new PrintStream(other.getOutputStream(), true);
			// Nothing is sent before READY, so the child is on its main screen before GO reaches
			// it.
			assertNotNull("the opponent's app is up", Host.waitFor(out, "READY", 120));
			// both players tap the match link at once: match-making pairs them
			in.println("GO");
			Intent match = MainScreen.match(main, 9);
			// A nonzero second userId shows a real opponent was matched, not the CPU.
			assertTrue(match.getIntArrayExtra("userId")[1] > 0);
			BattleActivity a = Robolectric.buildActivity(BattleActivity.class, match).setup().get();
			final BattleView v = ActionCpuBattleTest.start(a);
			assertFalse(v.cpuBattle);
			// The side with the lower userId is the host.
			assertEquals(v.unitData[0].userId < v.unitData[1].userId, v.hostFlag);
			assertTrue(("Player" + v.unitData[1].userId).startsWith(v.unitData[1].name));
			// the opponent's moves arrive: its unit is drawn where its app put it
			assertTrue(Host.runUntil(5000, () -> v.libUDP.stopConnectCount == 0 && v.unitData[1].pos.x > 0));
			// a chat phrase goes to the opponent, whose app acknowledges it
			ActionCpuBattleTest.waitForControls(v);
			ActionCpuBattleTest.say(v);
			// sendList empties only once the queued phrase has gone out and been answered.
			assertTrue("phrase delivered", Host.runUntil(5000, () -> v.libUDP.sendList.isEmpty()));
			// an item the item server grants is applied on both sides: the opponent's app acknowledges it
			ActionCpuBattleTest.touch(v, 400, 300, 400, 300, 50);	// a tap outside closes the chat box
			assertTrue(Host.runUntil(2000, () -> v.msgBox.state == GameMsgBox.STATE_CLOSE));
			ActionCpuBattleTest.touch(v, 340, 1290, 340, 1290, 50);	// the item button opens the box
			assertTrue(Host.runUntil(2000, () -> v.itemBox.state == GameItemBox.STATE_OPEN));
			// Slot centres lie 145 apart from x 30 plus 72, so slot 0 is at 102 and slot 4 at 682;
			// the loop stops at the first slot that scores.
			for (int i = 0; i < 5 && v.itemBox.itemPoint == 0; i++) {
				ActionCpuBattleTest.touch(v, 30 + 145 * i + 72, 1290, 30 + 145 * i + 72, 1290, 50);	// the next usable slot
				Host.runUntil(2000, () -> v.itemBox.itemPoint > 0);
			}
			assertTrue("item used", v.itemBox.itemPoint > 0);
			assertTrue("item delivered", Host.runUntil(5000, () -> v.libUDP.sendList.isEmpty()));
			Host.run(500);
			Host.screenshot(a, "action-online");

			// the host keeps the clock and hands it to the guest: both end on time over
			in.println("FINISH");
			// A guest does nothing here and ends when the host's clock does.
			finish(v);
			assertTrue("battle ends", Host.runUntil(15000, () -> v.scene == MyConst.SCENE_END));
			// 0 means the match ended on time, not through a lost connection.
			assertEquals(0, v.connectErrorState);
			assertTrue("result posted", Host.runUntil(20000, () -> v.resultOK));
			assertNotNull("the opponent's app ends too", Host.waitFor(out, "END", 60));
			// The child must exit by itself within 30 s with status 0; destroyForcibly in finally
			// ends it in every other case.
			assertTrue(other.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, other.exitValue());
		} finally {
			other.destroyForcibly();
		}
	}

	/** the host's clock runs out (the guest's follows the host's) */
	static void finish(BattleView v) {
		// Same shortened clock as in the CPU battle, applied only on the host side.
		if (v.hostFlag) v.battle.rimitTime = 2;
	}

	@Test
	public void opponentThatNeverAnswersEndsTheMatch() throws Exception {
		ActionCpuBattleTest.setUp();
		// matched with an opponent whose app never answers, directly or through the relay
		BattleActivity a = Robolectric.buildActivity(BattleActivity.class, matchIntent(ME, OPPONENT, freePort(), freePort()))
				.setup().get();
		Host.fireSurfaces(a);
		final BattleView v = (BattleView) Host.surfaceViews(a.getWindow().getDecorView()).get(0);
		// The view first waits in SCENE_SYNC for the opponent, then must give up by itself within
		// 30 s.
		assertTrue(Host.runUntil(20000, () -> v.scene == MyConst.SCENE_SYNC));
		assertTrue("the match gives up", Host.runUntil(30000, () -> v.scene == MyConst.SCENE_END));
		// A match that never got going ends as DRAW with resultNG set.
		assertEquals(MyConst.DRAW, v.result);
		assertTrue(v.resultNG);	// nothing to post
		Host.run(300);
		Host.screenshot(a, "action-online-failed");
		// The end button at the same point as in the CPU battle.
		ActionCpuBattleTest.touch(v, 256 + 143, 570 + 62, 256 + 143, 570 + 62, 50);
		assertTrue(a.isFinishing());
	}

	/** each status reply goes to its own player, also where one id is part of the other's (7102 holds 71) */
	@Test
	public void eachStatusGoesToItsOwnPlayer() throws Exception {
		// setUp again installs the GameStatusRoute; the route found at the path is then wrapped
		// with a delay.
		Map<String, Route> routes = ActionCpuBattleTest.routes(ActionCpuBattleTest.setUp());
		String key = "game-server.example/api/status_get.php";
		final Route status = routes.get(key);
		// the opponent's status comes last
		routes.put(key, req -> {
			// Replies for id 71 wait 500 ms, so the reply for 7102 comes first and a later reply
			// given to the wrong unit would show in the name check.
			if (req.intParam("id", 0) == 71) Thread.sleep(500);
			return status.handle(req);
		});
		try {
			BattleActivity a = Robolectric.buildActivity(BattleActivity.class, matchIntent(7102, 71, freePort(), freePort()))
					.setup().get();
			Host.fireSurfaces(a);
			final BattleView v = (BattleView) Host.surfaceViews(a.getWindow().getDecorView()).get(0);
			assertTrue(Host.runUntil(20000, () -> v.scene == MyConst.SCENE_SYNC));
			// Unit 1, the opponent, must carry the name from the id 71 reply.
			assertEquals("Player71", v.unitData[1].name);
			// exitGame ends the activity before the original route is put back.
			a.exitGame();
		} finally {
			// The original status route returns even when an assertion has failed.
			routes.put(key, status);
		}
	}

	/** the opponent's app process */
	public static void main(String[] args) {
		// Runs OtherApp in this second JVM.
		Host.runApp(OtherApp.class);
	}

	/** the opponent's app: on GO it taps the match link, then plays its side of the match to the end screen */
	@RunWith(RobolectricTestRunner.class)
	@Config(qualifiers = "+ja-rJP")
	@ConscryptMode(ConscryptMode.Mode.OFF)
	public static class OtherApp {
		@Test
		public void play() throws Exception {
			// The flag is unset in the main test run, so there this test returns at once and
			// passes.
			if (!Boolean.getBoolean("action.otherApp")) return;	// it plays only in the second process
			PrintStream out = System.out;
			// The kept System.out carries only the signals; every other print goes to stderr,
			// which the parent passes through, so no log line is read as a signal.
			System.setOut(System.err);	// only the signals go to the first app's test
			Activity main = MainScreen.open();
			out.println("READY");
			out.flush();
			final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			// Blocks until the parent's GO line.
			in.readLine();
			BattleActivity a = Robolectric.buildActivity(BattleActivity.class, MainScreen.match(main, 9)).setup().get();
			final BattleView v = ActionCpuBattleTest.start(a);
			assertFalse(v.cpuBattle);
			// the first app's phrase, then its item, show over its unit
			final String phrase = a.getString(jp.peldavio.dorakenbrowser2.R.string.msg4_0);
			final java.lang.reflect.Field talkImg = GameMsgBox.class.getDeclaredField("mTalkImg");
			talkImg.setAccessible(true);
			final boolean[] shown = new boolean[2];
			// One loop of up to 60 s watches both bubbles and ends when the next signal line is
			// ready; the shown flags latch, as a bubble may be gone by then.
			assertTrue(Host.runUntil(60000, () -> {
				try {
					shown[0] |= phrase.equals(ActionCpuBattleTest.talk(v, 1));
					// The item counts only after the phrase has been seen, as mTalkImg set for
					// unit 1.
					shown[1] |= shown[0] && ((Object[]) talkImg.get(v.msgBox))[1] != null;
					return in.ready();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}));
			assertTrue("phrase shown", shown[0]);
			assertTrue("item shown", shown[1]);
			// Reached after FINISH; finish shortens the clock only if this side is the host.
			finish(v);
			assertTrue(Host.runUntil(60000, () -> v.scene == MyConst.SCENE_END));
			assertTrue(Host.runUntil(20000, () -> v.resultOK));
			Host.screenshot(a, "action-online-other");
			out.println("END");
			out.flush();
		}
	}
}
