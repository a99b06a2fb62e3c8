package jp.peldavio.crashboss;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import jp.peldavio.dorakenbrowser2.MainScreen;
import jp.peldavio.dorakenbrowser2.util.ContentsViewer;
import jp.peldavio.testhost.Host;
import standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** Match game 8 with one player: the lone player and CPU allies raid the boss to the result and MVP screens. */
@RunWith(RobolectricTestRunner.class)
public class CrashBossRaidTest {
	/** the battle under test: ended after each test, so its UDP receiver stops */
	BattleActivity a;

	@After
	public void endBattle() {
		if (a != null) a.exitGame();
	}


	/** what ContentsViewer.showDialogMatchingStart starts for game 8 when no other player is matched */
	/** the stand-in up; the looping music an hour long (each end of a looping track floods Robolectric's main looper) */
	static StandInServer setUp() {
		StandInServer s = Host.setUp();
		return s;
	}

	static Intent matchIntent(String customerId) {
		ContentsViewer cv = MainScreen.contents(customerId, "ja");
		Activity a = cv.activity;
		cv.showDialogMatchingStart("http://app.example/matching_start.php?game=8");
		Intent[] next = new Intent[1];
		assertTrue("matched", Host.runUntil(10000, () -> (next[0] = Shadows.shadowOf(a).getNextStartedActivity()) != null));
		return next[0];
	}

	static BattleView start(BattleActivity a) {
		Host.fireSurfaces(a);
		final BattleView v = (BattleView) Host.surfaceViews(a.getWindow().getDecorView()).get(0);
		assertTrue("battle starts", Host.runUntil(20000, () -> v.scene == MyConst.SCENE_BATTLE));
		return v;
	}

	static void touch(BattleView v, float x, float y, float x2, float y2) {
		float sx = v.getWidth() / 800f, sy = v.getHeight() / 1350f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x * sx, y * sy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x2 * sx, y2 * sy, 0));
		Host.run(100);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2 * sx, y2 * sy, 0));
	}

	@Test
	public void soloRaidRunsToTheMvpAndResult() throws Exception {
		setUp();
		org.robolectric.android.controller.ActivityController<BattleActivity> c = Robolectric.buildActivity(BattleActivity.class, matchIntent("7003")).setup();
		a = c.get();
		final BattleView v = start(a);
		assertTrue(v.cpuBattle);
		assertEquals(3, v.myIdx);	// empty slots sort first
		assertEquals("CPU 1", v.unitData[0].name);
		final DataUnit my = v.unitData[v.myIdx];
		final DataUnit boss = v.unitData[MyConst.BOSS];
		assertEquals("Boss 1", boss.name);
		assertEquals(4, v.myTargetIdx);
		Host.run(300);
		Host.screenshot(a, "crashboss-battle");

		// target select: tapping an ally shows it on the left
		float cx = v.unitData[1].pos.x + 50, cy = v.unitData[1].pos.y + 50;
		touch(v, cx, cy, cx, cy);
		assertEquals(1, v.myTargetIdx);

		// the player flicks into the boss, whose last HP goes: the raid is won
		v.battle.objData.clear();
		boss.hp = 1;
		for (int i = 0; i < 5 && !my.actionSelectFlag && !my.actionFlag; i++) {
			Host.runUntil(10000, () -> !v.battle.battleActionFlag && !v.battle.setActionFlag);
			my.pos.set(boss.pos.x + 50, boss.pos.y + 260);
			my.actVal = MyConst.MAX_ACT_VAL;
			touch(v, 400, 600, 400, 850);
		}
		assertTrue("raid ends", Host.runUntil(15000, () -> v.scene == MyConst.SCENE_END));
		assertEquals(1, v.result);
		assertTrue(boss.deathFlag);
		assertEquals(v.myIdx, v.damage.lastAttackerIdx);
		assertTrue("result posted", Host.runUntil(20000, () -> v.resultOK));
		Host.run(300);
		Host.screenshot(a, "crashboss-result");

		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		String msg = String.valueOf(Shadows.shadowOf(d).getMessage());
		assertTrue(msg, msg.contains("最終討伐 : Player7003"));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(200);
		touch(v, 256 + 143, 570 + 62, 256 + 143, 570 + 62);
		assertTrue(a.isFinishing());
		// the closed screen lets go of its network receiver
		c.pause().stop().destroy();
		assertFalse(Shadows.shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
	}

	@Test
	public void thunderItemHitsTheBossThroughTheItemServer() throws Exception {
		setUp();
		// player 6990's first item is the weak thunder: 9% of the boss's max HP, counted as the user's damage
		a = Robolectric.buildActivity(BattleActivity.class, matchIntent("6990")).setup().get();
		final BattleView v = start(a);
		final DataUnit boss = v.unitData[MyConst.BOSS];
		int hp = boss.hp;
		assertTrue(Host.runUntil(3000, () -> v.msgBox.state == GameMsgBox.STATE_OPEN));	// it slides open first
		touch(v, 400, 600, 400, 600);	// a tap off the chat box (open at the start) closes it
		assertTrue(Host.runUntil(3000, () -> v.msgBox.state == GameMsgBox.STATE_CLOSE));
		touch(v, 463, 1260, 463, 1260);
		assertTrue(Host.runUntil(3000, () -> v.itemBox.state == GameItemBox.STATE_OPEN));
		Host.screenshot(a, "crashboss-items");
		touch(v, 100, 1260, 100, 1260);
		assertTrue("item used", Host.runUntil(5000, () -> v.itemBox.totalItem[v.myIdx] == 1));
		assertTrue(boss.hp <= hp - (int) (boss.maxHp * 0.09f));
		assertEquals(-1, v.itemBox.useItemFlag);
	}

	@Test
	public void aDownedPlayerRevivesWithTheReviveButton() throws Exception {
		setUp();
		// player 6993's first item is the strong revive, which revives every downed player at full HP
		a = Robolectric.buildActivity(BattleActivity.class, matchIntent("6993")).setup().get();
		final BattleView v = start(a);
		final DataUnit my = v.unitData[v.myIdx];
		assertTrue(Host.runUntil(3000, () -> v.msgBox.state == GameMsgBox.STATE_OPEN));	// it slides open first
		touch(v, 400, 600, 400, 600);	// closes the chat box
		assertTrue(Host.runUntil(3000, () -> v.msgBox.state == GameMsgBox.STATE_CLOSE));
		v.battle.upDateHp(my, -my.hp);
		assertTrue(my.deathFlag);
		Host.run(200);
		Host.screenshot(a, "crashboss-revive");
		touch(v, 400, 385, 400, 385);	// the revive button over the tips
		assertTrue("revived", Host.runUntil(10000, () -> !my.deathFlag));
		assertEquals(my.maxHp, my.hp);
		assertEquals(10, v.itemBox.totalItem[v.myIdx]);
	}
}
