/*
 * Exercises match game 2's real-time battle under Robolectric, from match-making to the end
 * screen, against the CPU and against a second app process. Host fires the surfaces so the game
 * loop runs. The tests then tap design-screen points and poll the BattleView's scene, units,
 * message box and item bar. The two-process test talks to the other JVM through stdin and stdout
 * with the lines READY, GO, STICKER and END. Tests that never fire the surface change the game
 * state by hand with no loop running.
 */
package jp.peldavio.realtimebattle;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import jp.peldavio.dorakenbrowser2.MainScreen;

import jp.peldavio.dorakenbrowser2.util.ContentsViewer;
import jp.peldavio.testhost.Host;
import jp.peldavio.testhost.ShadowCanvasSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * Match game 2 from the main screen's match link: alone, the player fights the CPU to the end screen and the result
 * is posted; two app processes (the other in a second JVM, main below) are matched, sync over UDP on this machine,
 * fight to the end, and the other player's chat sticker shows here. Both in one class: their match-makings of game 2
 * must not run at once (the stand-in pairs any two players polling together).
 */
@RunWith(RobolectricTestRunner.class)
public class RealtimeBattleTest {

	/** a newly registered device's classic main screen (the stand-in's next player) */
	public static Activity mainScreen() {
		Host.setUp();
		return MainScreen.open();
	}

	/** taps the main screen's match link of game N and waits for the game that match-making starts */
	public static Intent match(Activity main, int game) {
		return MainScreen.match(main, game);
	}

	/** the match-making of game N for a given player (ContentsViewer, as the main screen starts it), until the game's Intent */
	public static Intent matchIntent(int me, int game) {
		ContentsViewer cv = MainScreen.contents(String.valueOf(me), "ja");
		// This activity's next started activity will hold the game Intent, so it is kept for the
		// poll below.
		Activity menu = cv.activity;
		cv.showDialogMatchingStart("http://app.example/matching_start.php?game=" + game);
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda store the Intent it finds, since a lambda can only
		// capture effectively final locals.
		assertTrue("matched", Host.runUntil(15000, () -> (next[0] = Shadows.shadowOf(menu).getNextStartedActivity()) != null));
		return next[0];
	}

	static BattleView view(BattleActivity a) {
		// The battle view is taken as the first surface view under the decor view.
		return (BattleView) Host.surfaceViews(a.getWindow().getDecorView()).get(0);
	}

	/** a tap at a point of the 840x1400 design screen */
	static void tap(BattleView v, float x, float y) {
		// Design coordinates are scaled by the view's screenX and screenY. For example, with
		// screenX 480, x = 420 gives 420 * 480 / 840 = 240.
		float sx = x * v.screenX / BattleView.DESIGN_SCREEN_WIDTH, sy = y * v.screenY / BattleView.DESIGN_SCREEN_HEIGHT;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, make one tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, sx, sy, 0));
	}

	@Test
	public void cpuBattleFromTheMainScreenRunsToTheResult() throws Exception {
		Activity main = mainScreen();
		Host.screenshot(main, "realtime-main");
		Intent match = match(main, 2);
		assertEquals(BattleActivity.class.getName(), match.getComponent().getClassName());
		// A 0 in userId slot 1 is what this test takes as the CPU opponent.
		assertEquals("no opponent: the CPU", 0, match.getIntArrayExtra("userId")[1]);
		ActivityController<BattleActivity> c = Robolectric.buildActivity(BattleActivity.class, match).setup();
		BattleActivity a = c.get();
		Host.fireSurfaces(a);
		final BattleView v = view(a);
		// The try begins once the view exists, so the finally closes the activity and its surface
		// even when an assertion fails.
		try {

		assertTrue("battle starts", Host.runUntil(20000, () -> v.gameScene == BattleView.SCENE_BATTLE));
		assertTrue(v.unit.cpuBattle);
		assertEquals("CPU", v.unit.unitData[1].name);
		Host.screenshot(a, "realtime-rb-battle");

		// attack whenever the gauge is full, until one side falls
		for (int i = 0; i < 600 && v.gameScene != BattleView.SCENE_END; i++) {
			// The attack point is tapped only when unit 0's actVal reaches 1000. Each pass
			// advances 100 ms, so 600 passes give up after 60 seconds.
			if (v.unit.unitData[0].actVal >= 1000) tap(v, 90, 1067);
			Host.run(100);
		}
		assertEquals(BattleView.SCENE_END, v.gameScene);
		assertTrue("result posted", Host.runUntil(20000, () -> v.resultOK));
		assertTrue("the reward reaches the game", a.gold > 0 && a.exp > 0);
		Host.run(500);
		Host.screenshot(a, "realtime-rb-end");

		// the end screen opens the chat box: a sticker shows as this player's bubble
		tap(v, 163, 1190);
		// mTalkCount is private, so it is read by reflection. Index 0 is this player's bubble
		// count and index 1 the opponent's.
		java.lang.reflect.Field talk = GameMsgBox.class.getDeclaredField("mTalkCount");
		talk.setAccessible(true);
		assertTrue("bubble shown", ((int[]) talk.get(v.msgBox))[0] > 0);
		// a tap outside closes the box, then the end button closes the game
		tap(v, 420, 718);
		assertTrue(Host.runUntil(3000, () -> v.msgBox.state == 0));
		tap(v, 420, 718);
		assertTrue(a.isFinishing());
		} finally {
			close(c);
		}
	}

	@Test
	public void itemFromTheBarIsGrantedAndUsed() throws Exception {
		Host.setUp();
		// player 7001's deck starts with item0_8s (the big rat hat), usable while the player has none on
		ActivityController<BattleActivity> c = Robolectric.buildActivity(BattleActivity.class, matchIntent(7001, 2)).setup();
		BattleActivity a = c.get();
		Host.fireSurfaces(a);
		final BattleView v = view(a);
		try {
			assertTrue(Host.runUntil(20000, () -> v.gameScene == BattleView.SCENE_BATTLE));
			// The item button is tapped only when no message shows, no action plays and no command
			// is chosen, so the tap reaches the button.
			assertTrue(Host.runUntil(8000, () -> v.msgBox.state == 0 && !v.unit.battleActFlag && !v.unit.unitData[0].cmdSelectFlag));
			tap(v, 365, 1325);	// the item button opens the bar
			assertTrue(Host.runUntil(2000, () -> v.itemBox.state == GameItemBox.STATE_OPEN));
			Host.screenshot(a, "realtime-rb-items");
			tap(v, 32 + 76, 1265);	// first slot: the item server is asked, then the item works
			// the game loop scores the item, then frees the slot
			assertTrue("item used", Host.runUntil(5000, () -> v.itemBox.itemPoint > 0 && v.itemBox.useItemFlag == -1));
			assertEquals("a strong item scores 10", 10, v.itemBox.itemPoint);
		} finally {
			close(c);
		}
	}

	/** the game's scenes from INIT on, driven by the test alone: the surface is not up, so no game loop runs */
	static BattleView initOnly(ActivityController<BattleActivity> c) {
		BattleView v = view(c.get());
		// The test changes the scene itself, because the surface was never fired and no loop will.
		v.changeGameScene(BattleView.SCENE_INIT);
		return v;
	}

	@Test
	public void commandTheHostRejectsCanBeChosenAgain() throws Exception {
		Host.setUp();
		ActivityController<BattleActivity> c = Robolectric.buildActivity(BattleActivity.class, matchIntent(7004, 2)).setup();
		try {
			BattleView v = initOnly(c);
			v.unit.hostFlag = false;	// the guest's side
			DataUnit me = v.unit.unitData[0];
			me.cmdSelectFlag = true;
			DataAction attack = new DataAction();
			attack.targetIdx = 1;
			v.command.setCmd(attack);	// sent to the host as message 1
			// receiveData is private. Invoking it by reflection hands the host's reply straight to
			// the handler, with no network traffic.
			java.lang.reflect.Method receive = LibUDP.class.getDeclaredMethod("receiveData", String.class);
			receive.setAccessible(true);
			receive.invoke(v.libUDP, "TAG_CMD_NG1,0,");	// the host was playing a motion
			assertFalse("the commands are free again", me.cmdSelectFlag);
		} finally {
			c.pause().stop().destroy();
		}
	}

	@Test
	public void deadUnitsQueuedCommandIsDroppedAlone() throws Exception {
		Host.setUp();
		ActivityController<BattleActivity> c = Robolectric.buildActivity(BattleActivity.class, matchIntent(7004, 2)).setup();
		try {
			GameUnit u = initOnly(c).unit;
			DataAction enemys = new DataAction(), mine = new DataAction();
			enemys.userIdx = 1;
			mine.targetIdx = 1;
			// The fallen enemy's command is at the head of the queue, ahead of the player's.
			u.commandList.add(enemys);
			u.commandList.add(mine);
			u.unitData[1].deathFlag = true;	// the enemy fell after choosing
			u.upDateBattle();
			assertFalse("the fallen enemy does not act", u.battleActFlag);
			assertEquals("the player's command waits for its turn", java.util.Arrays.asList(mine), u.commandList);
		} finally {
			c.pause().stop().destroy();
		}
	}

	/** one player's game: sync, attack whenever the gauge is full, until the end screen */
	static BattleView play(ActivityController<BattleActivity> c) {
		Host.fireSurfaces(c.get());
		final BattleView v = view(c.get());
		assertTrue("synced", Host.runUntil(40000, () -> v.gameScene == BattleView.SCENE_BATTLE));
		assertFalse(v.unit.cpuBattle);
		for (int i = 0; i < 900 && v.gameScene != BattleView.SCENE_END; i++) {
			// Unlike the CPU test, no attack is tapped while a command is still chosen. 900 passes
			// of 100 ms allow 90 seconds.
			if (v.unit.unitData[0].actVal >= 1000 && !v.unit.unitData[0].cmdSelectFlag) tap(v, 90, 1067);
			Host.run(100);
		}
		assertEquals(BattleView.SCENE_END, v.gameScene);
		return v;
	}

	@Test
	public void onlineBattleBetweenTwoApps() throws Exception {
		Activity main = mainScreen();	// registered first: the lower id, the host
		// The other JVM runs this class's main. Its stderr is passed through, and its stdout
		// carries only the signal lines read below.
		Process other = Host.otherApp(RealtimeBattleTest.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		ActivityController<BattleActivity> c = null;
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(other.getInputStream()));
			PrintStream in = new PrintStream(other.getOutputStream(), true);
			assertNotNull("the other player's app is up", Host.waitFor(out, "READY", 120));
			// GO sends the other app into match-making at about the same time as this side, which
			// the pairing needs.
			in.println("GO");
			Intent match = match(main, 2);
			int enemy = match.getIntArrayExtra("userId")[1];
			assertTrue("matched with the other app", enemy > 0);
			c = Robolectric.buildActivity(BattleActivity.class, match).setup();
			final BattleView v = play(c);
			assertTrue(v.unit.hostFlag);
			// The name shown only has to be a prefix of "Player" followed by the opponent's id.
			assertTrue(("Player" + enemy).startsWith(v.unit.unitData[1].name));
			final BattleActivity a = c.get();
			assertTrue("result posted", Host.runUntil(20000, () -> v.resultOK && a.gold > 0));
			// STICKER is sent only once this side's result is posted. This side then waits for
			// index 1 of the talk count to rise.
			in.println("STICKER");
			java.lang.reflect.Field talk = GameMsgBox.class.getDeclaredField("mTalkCount");
			talk.setAccessible(true);
			assertTrue("the other player's sticker shown", Host.runUntil(30000, () -> {
				try {
					return ((int[]) talk.get(v.msgBox))[1] > 0;
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}));
			Host.screenshot(a, "realtime-rb-online-end");
			assertNotNull("the other player's game ran to its end", Host.waitFor(out, "END", 60));
			// The other JVM must exit by itself within 30 seconds with status 0. The finally still
			// kills it forcibly in every case.
			assertTrue(other.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, other.exitValue());
		} finally {
			other.destroyForcibly();
			if (c != null) close(c);
		}
	}

	/** the other player's app process */
	public static void main(String[] args) {
		Host.runApp(OtherApp.class);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class OtherApp {
		@Test
		public void play() throws Exception {
			PrintStream out = System.out;
			// The real stdout is kept in out, so only the signal lines reach the first app;
			// anything else printed goes to stderr.
			System.setOut(System.err);	// only the signals go to the first app's test
			Activity main = mainScreen();
			out.println("READY");
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			// Blocks until the first app's GO; the line's content is not checked.
			in.readLine();
			ActivityController<BattleActivity> c = Robolectric.buildActivity(BattleActivity.class,
					match(main, 2)).setup();
			try {
				final BattleView v = RealtimeBattleTest.play(c);
				assertFalse(v.unit.hostFlag);
				// the end screen's chat box, once the first app's game ended too: the first sticker goes to the other player
				assertNotNull(Host.waitFor(in, "STICKER", 60));
				java.lang.reflect.Field talk = GameMsgBox.class.getDeclaredField("mTalkCount");
				talk.setAccessible(true);
				// Up to five taps, 500 ms apart, stopping once index 0 of the talk count is above
				// 0.
				for (int i = 0; i < 5 && ((int[]) talk.get(v.msgBox))[0] == 0; i++) {	// a tap the loop missed is tried again
					tap(v, 163, 1190);
					Host.run(500);
				}
				assertTrue("sticker sent", ((int[]) talk.get(v.msgBox))[0] > 0);
				// The 3000 ms lets the sticker reach the first app before END is sent and this
				// process ends.
				Host.run(3000);
				out.println("END");
				out.flush();
			} finally {
				close(c);
			}
		}
	}

	/** the activity leaves and its surface goes, as on a device */
	public static void close(ActivityController<? extends android.app.Activity> c) throws InterruptedException {
		// The activity is destroyed first. The surface callbacks are then run by hand, as a device
		// would destroy the surface.
		c.pause().stop().destroy();
		for (SurfaceView v : Host.surfaceViews(c.get().getWindow().getDecorView())) {
			for (SurfaceHolder.Callback cb : ((ShadowCanvasSurfaceView.CanvasHolder) v.getHolder()).getCallbacks()) {
				// the view waits for its game loop to stop: bounded here, so a stuck loop cannot hold the test run
				Thread t = new Thread(() -> cb.surfaceDestroyed(v.getHolder()));
				// A daemon thread cannot keep the JVM alive when the 10000 ms join times out on a
				// loop that never stops.
				t.setDaemon(true);
				t.start();
				t.join(10000);
			}
		}
	}
}
