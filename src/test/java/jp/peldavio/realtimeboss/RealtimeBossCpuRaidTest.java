package jp.peldavio.realtimeboss;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import jp.peldavio.dorakenbrowser2.ExApplication;
import jp.peldavio.realtimebattle.RealtimeCpuBattleTest;
import jp.peldavio.testhost.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Match game 6 from the main screen's match link with no other player: the lone player raids the boss with three CPU allies to the end screen. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeBossCpuRaidTest {

	/** the extras ContentsViewer.setArgsMatching gives game 6 when no one else joins, with a lighter boss (the co-op and rule tests) */
	static Intent matchIntent(int me) throws Exception {
		ExApplication app = (ExApplication) RuntimeEnvironment.getApplication();
		app.setSocket(0);	// the socket match-making leaves open
		Intent intent = new Intent(app, BattleActivity.class);
		intent.putExtra("lang", "ja");
		intent.putExtra("configLang", 0);
		intent.putExtra("userId", new int[] { me, 0, 0, 0 });
		intent.putExtra("port", new int[] { app.getSocket().getLocalPort(), 0, 0, 0 });
		intent.putExtra("localIp", new String[] { "127.0.0.1", "", "", "" });
		intent.putExtra("globalIp", new String[] { "127.0.0.1", "", "", "" });
		intent.putExtra("winPointEnable", 1);
		intent.putExtra("bgImg", "/api/img/bg_boss/4.jpg");
		intent.putExtra("userHp", new int[] { 240, 0, 0, 0 });
		intent.putExtra("gameSetting", 1);
		intent.putExtra("gameSetting2", 0);
		intent.putExtra("winPoint", 30);
		intent.putExtra("enemyHp", new int[] { 200, 60, 60 });
		intent.putExtra("enemyImg", new String[] { "/api/img/boss/7.png", "/api/img/enemy/3.png", "/api/img/enemy/12.png" });
		intent.putExtra("enemyName", new String[] { "Boss", "Mob A", "Mob B" });
		intent.putExtra("enemyStatus", new String[] { "4,3,3", "3,2,3", "3,2,3" });
		intent.putExtra("enemyPattern", new String[] { "3,107", "0", "0,5" });
		intent.putExtra("bossHpDefault", 200);
		return intent;
	}

	/** a tap at a point of the 840x1400 design screen */
	static void tap(BattleView v, float x, float y) {
		float sx = x * v.getWidth() / BattleView.DESIGN_SCREEN_WIDTH, sy = y * v.getHeight() / BattleView.DESIGN_SCREEN_HEIGHT;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, sx, sy, 0));
	}

	@Test
	public void raidFromTheMainScreenRunsToTheResult() throws Exception {
		Intent match = RealtimeCpuBattleTest.match(RealtimeCpuBattleTest.mainScreen(), 6);
		assertEquals(BattleActivity.class.getName(), match.getComponent().getClassName());
		ActivityController<BattleActivity> c = Robolectric.buildActivity(BattleActivity.class, match).setup();
		BattleActivity a = c.get();
		try {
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

			// the party fights (this player attacks whenever the gauge is full) until this player has hit and the enemies have struck
			final DataUnit me = u.unitData[u.myIdx];
			java.util.function.BooleanSupplier fought = () -> v.damage.totalDamage[u.myIdx] > 0
					&& (u.unitData[0].hp < u.unitData[0].maxHp || u.unitData[1].hp < u.unitData[1].maxHp
							|| u.unitData[2].hp < u.unitData[2].maxHp || u.unitData[3].hp < u.unitData[3].maxHp);
			for (int i = 0; i < 300 && !fought.getAsBoolean(); i++) {
				if (me.actionVal >= 1000 && me.state != 2) tap(v, 90, 1147);
				Host.run(100);
			}
			assertTrue("the party and the enemies fought", fought.getAsBoolean());
			// the boss at difficulty 20 takes minutes: the enemies are left 1 HP, the next blows end the raid
			for (int i = 4; i < 7; i++) {
				if (!u.unitData[i].deathFlag) u.unitData[i].hp = 1;
			}
			for (int i = 0; i < 300 && v.mGameScene != BattleView.SCENE_END; i++) {
				if (me.actionVal >= 1000 && me.state != 2) tap(v, 90, 1147);
				Host.run(100);
			}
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
		ActivityController<BattleActivity> c = Robolectric.buildActivity(BattleActivity.class, matchIntent(7002)).setup();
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

	/** starts the raid and waits for the battle scene */
	static BattleView startRaid(ActivityController<BattleActivity> c) {
		Host.fireSurfaces(c.get());
		final BattleView v = (BattleView) Host.surfaceViews(c.get().getWindow().getDecorView()).get(0);
		assertTrue("raid starts", Host.runUntil(30000, () -> v.mGameScene == BattleView.SCENE_BATTLE && v.msgBox.state == 0));
		return v;
	}

	@Test
	public void playerMovesToAFreeCellAndUsesAnItem() throws Exception {
		Host.setUp();
		ActivityController<BattleActivity> c = Robolectric.buildActivity(BattleActivity.class,
				RealtimeCpuBattleTest.matchIntent(7017, 6)).setup();
		try {
			final BattleView v = startRaid(c);
			final DataUnit me = v.unit.unitData[v.unit.myIdx];
			assertEquals("players start on odd cells", v.unit.myIdx * 2 + 1, me.cell);
			int free = v.unit.myIdx * 2;	// the even cell beside, 30% more damage there
			tap(v, free % 2 * 210 + 450 + 75, free / 2 * 230 + 135 + 75);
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

	/** the activity leaves and its surface goes, as on a device */
	static void close(ActivityController<? extends android.app.Activity> c) throws InterruptedException {
		RealtimeCpuBattleTest.close(c);
	}
}
