/*
 * Exercises match game 6's real-time boss raid under Robolectric: solo with CPU allies, a two-app
 * cooperative raid, and isolated checks of win points, the command queue, moving and items.
 * startRaid fires the surfaces and waits for the battle scene. attack then taps the attack command
 * whenever this player's gauge is full, polling a stop condition. weaken holds the enemies at 1 HP
 * so the raid ends in test time. The two-app test adds a WEAKEN / WEAKENED exchange so both sides
 * weaken the enemies before the host finishes them.
 */
package jp.peldavio.realtimeboss;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import jp.peldavio.realtimebattle.RealtimeBattleTest;
import jp.peldavio.testhost.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Match game 6 from the main screen's match link: alone, the player raids the boss with three CPU allies to the end
 * screen; two app processes (the other in a second JVM, main below) raid together with two CPU allies, the lower id
 * hosting. Both in one class: their match-makings of game 6 must not run at once (the stand-in groups the players
 * polling together).
 */
@RunWith(RobolectricTestRunner.class)
public class RealtimeBossTest {

	/** a tap at a point of the 840x1400 design screen */
	static void tap(BattleView v, float x, float y) {
		// This scales by the view's measured size, unlike RealtimeBattleTest.tap. For example,
		// with a width of 480, x = 90 gives 90 * 480 / 840 ≈ 51.4.
		float sx = x * v.getWidth() / BattleView.DESIGN_SCREEN_WIDTH, sy = y * v.getHeight() / BattleView.DESIGN_SCREEN_HEIGHT;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, sx, sy, 0));
	}

	/** this player attacks whenever the gauge is full, until done holds or the raid ends (at most tenths of a second) */
	static void attack(BattleView v, java.util.function.BooleanSupplier done, int tenths) {
		// myIdx selects this player's slot, which in a raid need not be 0.
		DataUnit me = v.unit.unitData[v.unit.myIdx];
		for (int i = 0; i < tenths && v.mGameScene != BattleView.SCENE_END && !done.getAsBoolean(); i++) {
			// The attack is tapped only when actionVal is at least 1000 and state is not 2. Each
			// pass runs 100 ms, so 300 tenths means at most 30 seconds.
			if (me.actionVal >= 1000 && me.state != 2) tap(v, 90, 1147);
			Host.run(100);
		}
	}

	/** this player has hit an enemy and the enemies have struck a player */
	static boolean fought(BattleView v) {
		boolean struck = false;
		// Slots 0 to 3 are the players, and one hurt player is enough. The damage total must be
		// this player's own, so allies' hits alone do not count.
		for (int i = 0; i < 4; i++) struck |= v.unit.unitData[i].hp < v.unit.unitData[i].maxHp;
		return struck && v.damage.totalDamage[v.unit.myIdx] > 0;
	}

	/**
	 * the boss at the match's difficulty 20 takes minutes: the enemies are left 1 HP, the next blows end the raid (kept
	 * at 1 until then: a blow being dealt meanwhile may write its older HP back)
	 */
	static boolean weaken(GameUnit u) {
		// Slots 4 to 6 are the enemies. Dead ones and ones already at 1 HP are left alone.
		for (int i = 4; i < 7; i++) {
			if (!u.unitData[i].deathFlag && u.unitData[i].hp > 1) u.unitData[i].hp = 1;
		}
		// It always returns false, so as a stop condition it never ends attack early. It runs once
		// per pass to hold the HP at 1, and the loop ends on SCENE_END or the time limit.
		return false;
	}

	@Test
	public void raidFromTheMainScreenRunsToTheResult() throws Exception {
		Intent match = RealtimeBattleTest.match(RealtimeBattleTest.mainScreen(), 6);
		assertEquals(BattleActivity.class.getName(), match.getComponent().getClassName());
		ActivityController<BattleActivity> c = Robolectric.buildActivity(BattleActivity.class, match).setup();
		BattleActivity a = c.get();
		try {
			// copyOfRange(1, 4) takes slots 1 to 3, the ones the solo match fills with negative
			// ids.
			assertArrayEquals("empty slots are CPU allies", new int[] { -1, -2, -3 }, java.util.Arrays.copyOfRange(a.userId, 1, 4));
			assertEquals(7, a.bossNum);	// from "/api/img/boss/7.png"
			final BattleView v = startRaid(c);
			final GameUnit u = v.unit;
			assertEquals("the lone player hosts", u.hostIdx, u.myIdx);
			for (int i = 0; i < 4; i++) {
				if (i != u.myIdx) assertTrue("CPU ally " + i, u.unitData[i].id < 0 && u.unitData[i].initFlag);
			}
			assertEquals("Boss 7", u.unitData[4].name);
			assertEquals("the match's difficulty 20", 2508, u.unitData[4].hp);
			Host.screenshot(a, "realtime-boss-battle");

			// The first phase runs until both sides have landed a hit, so a real exchange happens
			// before weakening.
			attack(v, () -> fought(v), 300);
			assertTrue("the party and the enemies fought", fought(v));
			attack(v, () -> weaken(u), 300);
			assertEquals(BattleView.SCENE_END, v.mGameScene);
			assertEquals(BattleView.WIN, v.battleResult);
			assertTrue("result posted", Host.runUntil(20000, () -> v.resultOk));
			assertTrue("the reward reaches the game", a.gold > 0 && a.exp > 0);
			AlertDialog mvp = ShadowAlertDialog.getLatestAlertDialog();
			assertNotNull("MVP shown", mvp);
			assertTrue(String.valueOf(Shadows.shadowOf(mvp).getTitle()).contains("MVP"));
			assertTrue("chat box opens", Host.runUntil(3000, () -> v.msgBox.state == 1));
			Host.screenshot(a, "realtime-boss-end");

			// a tap outside closes the chat box, then the end button closes the game
			tap(v, 420, 712);
			assertTrue(Host.runUntil(3000, () -> v.msgBox.state == 0));
			tap(v, 420, 712);
			assertTrue(a.isFinishing());
		} finally {
			close(c);
		}
	}

	@Test
	public void mvpLastKillBonusGoesToTheLivingKiller() throws Exception {
		Host.setUp();
		// the view is built (scene INIT) but its surface is not up, so no game loop runs: the points are this test's alone
		ActivityController<BattleActivity> c = Robolectric.buildActivity(BattleActivity.class,
				RealtimeBattleTest.matchIntent(7002, 6)).setup();
		try {
			BattleView v = (BattleView) Host.surfaceViews(c.get().getWindow().getDecorView()).get(0);
			GameUnit u = v.unit;
			u.myWinPoint = 30;
			u.saveUserIdx = new int[] { u.myIdx };	// this player dealt the last blow
			u.unitData[0].deathFlag = true;			// while the ally in slot 0 is down
			v.showWinPoint();
			// 30 base + 10% for the last kill + 10% for the top damage (all 0), no all-alive bonus
			assertEquals(36, u.myWinPoint);
		} finally {
			c.pause().stop().destroy();
		}
	}

	@Test
	public void fallenPlayersRunningCommandLeavesTheNextQueued() throws Exception {
		Host.setUp();
		// no surface, no game loop: the queue is this test's alone
		ActivityController<BattleActivity> c = Robolectric.buildActivity(BattleActivity.class,
				RealtimeBattleTest.matchIntent(7018, 6)).setup();
		try {
			GameUnit u = ((BattleView) Host.surfaceViews(c.get().getWindow().getDecorView()).get(0)).unit;
			DataCommand running = new DataCommand(), next = new DataCommand();
			running.userIdx = new int[] { 0 };
			running.initFlag = true;	// slot 0's attack is under way
			next.userIdx = new int[] { 1 };
			u.commandList.add(running);
			u.commandList.add(next);
			u.unitData[0].deathFlag = true;	// and slot 0 falls meanwhile
			// One update with slot 0 dead must remove only the running command and leave next at
			// the head.
			u.upDateBattle();
			assertEquals("slot 1's command stays queued", java.util.Arrays.asList(next), u.commandList);
		} finally {
			c.pause().stop().destroy();
		}
	}

	/** starts the raid and waits for the battle scene */
	static BattleView startRaid(ActivityController<BattleActivity> c) {
		Host.fireSurfaces(c.get());
		final BattleView v = (BattleView) Host.surfaceViews(c.get().getWindow().getDecorView()).get(0);
		// The start counts only once the message box has also closed, so taps reach the board.
		assertTrue("raid starts", Host.runUntil(30000, () -> v.mGameScene == BattleView.SCENE_BATTLE && v.msgBox.state == 0));
		return v;
	}

	@Test
	public void playerMovesToAFreeCellAndUsesAnItem() throws Exception {
		Host.setUp();
		ActivityController<BattleActivity> c = Robolectric.buildActivity(BattleActivity.class,
				RealtimeBattleTest.matchIntent(7017, 6)).setup();
		try {
			final BattleView v = startRaid(c);
			final DataUnit me = v.unit.unitData[v.unit.myIdx];
			assertEquals("players start on odd cells", v.unit.myIdx * 2 + 1, me.cell);
			int free = v.unit.myIdx * 2;	// the even cell beside, 30% more damage there
			// free is always even, so x is always 450 + 75 = 525. For example, myIdx 1 gives free
			// = 2 and y = 230 + 135 + 75 = 440.
			tap(v, free % 2 * 210 + 450 + 75, free / 2 * 230 + 135 + 75);
			// The move is done only when the cell has changed and cellMoveFlag is cleared again.
			assertTrue("moved", Host.runUntil(5000, () -> me.cell == v.unit.myIdx * 2 && !me.cellMoveFlag));

			// player 7017's deck: item0_7s (guts) in slot 0 fills the party's skill gauges; the item server grants it first
			tap(v, 420, 1147);	// the item command opens the box
			assertTrue(Host.runUntil(3000, () -> v.itemBox.state == 1));
			Host.screenshot(c.get(), "realtime-boss-items");
			tap(v, 32 + 76, 1265);
			assertTrue("item used", Host.runUntil(8000, () -> v.itemBox.totalItem[v.unit.myIdx] > 0 && me.skillVal == 1000));
			assertEquals("a strong item scores 10", 10, v.itemBox.totalItem[v.unit.myIdx]);
		} finally {
			close(c);
		}
	}

	/** the slot of the player with this id */
	static int slot(GameUnit u, int id) {
		for (int i = 0; i < 4; i++) {
			if (u.unitData[i].id == id) return i;
		}
		// Only the four player slots are searched; an id not among them fails the test.
		throw new AssertionError("no player " + id);
	}

	@Test
	public void coopRaidBetweenTwoApps() throws Exception {
		Activity main = RealtimeBattleTest.mainScreen();	// registered first: the lower id, the host
		Process other = Host.otherApp(RealtimeBossTest.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		ActivityController<BattleActivity> c = null;
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(other.getInputStream()));
			PrintStream in = new PrintStream(other.getOutputStream(), true);
			assertNotNull("the other player's app is up", Host.waitFor(out, "READY", 120));
			in.println("GO");
			Intent match = RealtimeBattleTest.match(main, 6);
			// Slot 1 of userId holds the other app's id, which is positive when the pairing
			// worked.
			int mate = match.getIntArrayExtra("userId")[1];
			assertTrue("matched with the other app", mate > 0);
			c = Robolectric.buildActivity(BattleActivity.class, match).setup();
			final BattleView v = startRaid(c);
			final GameUnit u = v.unit;
			assertEquals("the lower id hosts", u.hostIdx, u.myIdx);
			final int mateIdx = slot(u, mate);
			// The other app taps its even cell once its raid starts. Seeing that cell here shows
			// the move reached the host.
			assertTrue("the other player's move reaches the host", Host.runUntil(15000, () -> u.unitData[mateIdx].cell == mateIdx * 2));
			Host.screenshot(c.get(), "realtime-boss-online");

			attack(v, () -> fought(v), 300);
			// the enemies left 1 HP on the other side first, then here (the host deals the blows)
			in.println("WEAKEN");
			assertNotNull(Host.waitFor(out, "WEAKENED", 20));
			attack(v, () -> weaken(u), 300);
			assertEquals(BattleView.SCENE_END, v.mGameScene);
			final BattleActivity a = c.get();
			assertTrue("result posted", Host.runUntil(20000, () -> v.resultOk && a.gold > 0));
			in.println("STICKER");
			// the other player's sticker comes through the host (TALK_MSG) as its bubble here
			java.lang.reflect.Field talk = GameTalk.class.getDeclaredField("mTalkText");
			talk.setAccessible(true);
			// The sticker text is looked up by name in the app's resources. It must appear in the
			// talk slot of the other player.
			String sticker = c.get().getString(c.get().getResources().getIdentifier("msg0_0", "string", c.get().getPackageName()));
			assertTrue("the other player's sticker shown", Host.runUntil(30000, () -> {
				try {
					return sticker.equals(((String[]) talk.get(v.talk))[mateIdx]);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}));
			Host.screenshot(c.get(), "realtime-boss-online-end");
			assertNotNull("the other player's raid ran to its end", Host.waitFor(out, "END", 60));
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
		public void raid() throws Exception {
			PrintStream out = System.out;
			System.setOut(System.err);	// only the signals go to the first app's test
			Activity main = RealtimeBattleTest.mainScreen();
			out.println("READY");
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			in.readLine();
			ActivityController<BattleActivity> c = Robolectric.buildActivity(BattleActivity.class,
					RealtimeBattleTest.match(main, 6)).setup();
			try {
				final BattleView v = startRaid(c);
				assertNotEquals(v.unit.hostIdx, v.unit.myIdx);
				int free = v.unit.myIdx * 2;	// the even cell beside
				tap(v, free % 2 * 210 + 450 + 75, free / 2 * 230 + 135 + 75);
				attack(v, () -> {
					try {
						// in.ready() turns true when WEAKEN arrives, ending the loop without
						// consuming the line. The limit is 600 passes, 60 seconds.
						return in.ready();
					} catch (java.io.IOException e) {
						throw new IllegalStateException(e);
					}
				}, 600);
				assertEquals("WEAKEN", in.readLine());
				// The enemies are weakened here before WEAKENED is sent, so they are at 1 HP on
				// this side before the host starts.
				weaken(v.unit);
				out.println("WEAKENED");
				out.flush();
				attack(v, () -> weaken(v.unit), 300);
				assertEquals(BattleView.SCENE_END, v.mGameScene);
				// the end screen's chat box, once the host's raid ended too: the first sticker goes to the others
				assertTrue(Host.runUntil(5000, () -> v.msgBox.state == 1));
				assertNotNull(Host.waitFor(in, "STICKER", 60));
				tap(v, 162, 1115);
				Host.run(3000);
				out.println("END");
				out.flush();
			} finally {
				close(c);
			}
		}
	}

	/** the activity leaves and its surface goes, as on a device */
	static void close(ActivityController<? extends android.app.Activity> c) throws InterruptedException {
		// Delegates to RealtimeBattleTest.close, so both classes stop their surfaces in the same
		// bounded way.
		RealtimeBattleTest.close(c);
	}
}
