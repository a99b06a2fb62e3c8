package jp.peldavio.crash;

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

/** Match game 4 with no opponent: the lone player duels the CPU to the result screen. */
@RunWith(RobolectricTestRunner.class)
public class CrashCpuDuelTest {
	/** the battle under test: ended after each test, so its UDP receiver stops */
	BattleActivity a;

	@After
	public void endBattle() {
		if (a != null) a.exitGame();
	}


	/** what ContentsViewer.showDialogMatchingStart starts for game 4 when no other player is matched */
	/** the stand-in up; the looping music an hour long (each end of a looping track floods Robolectric's main looper) */
	static StandInServer setUp() {
		StandInServer s = Host.setUp();
		return s;
	}

	static Intent matchIntent(String customerId) {
		return matched(startMatching(customerId));
	}

	/** the match-making of game 4 from the screen that offers it */
	static Activity startMatching(String customerId) {
		ContentsViewer cv = MainScreen.contents(customerId, "ja");
		Activity a = cv.activity;
		cv.showDialogMatchingStart("http://app.example/matching_start.php?game=4");
		return a;
	}

	static Intent matched(Activity a) {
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

	/** a touch of the 800x1350 game screen: down at (x,y), moved to (x2,y2), then up */
	static void touch(BattleView v, float x, float y, float x2, float y2) {
		float sx = v.getWidth() / 800f, sy = v.getHeight() / 1350f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x * sx, y * sy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x2 * sx, y2 * sy, 0));
		Host.run(100);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2 * sx, y2 * sy, 0));
	}

	@Test
	public void cpuDuelRunsToTheResult() throws Exception {
		setUp();
		org.robolectric.android.controller.ActivityController<BattleActivity> c = Robolectric.buildActivity(BattleActivity.class, matchIntent("7001")).setup();
		a = c.get();
		final BattleView v = start(a);
		final DataUnit my = v.unitData[0];
		assertTrue(v.cpuBattle);
		assertEquals("CPU", v.unitData[1].name);
		assertEquals("Player7001", my.name);
		assertTrue(my.pos.y > v.unitData[1].pos.y);	// the host's piece starts at the bottom
		Host.run(300);
		Host.screenshot(a, "crash-battle");

		// pulled back from the piece and let go: it flies the other way and the turn gauge is spent
		// (the CPU flicks too: a pull while a piece is moving does nothing, so it is tried again)
		for (int i = 0; i < 5 && !my.actionFlag; i++) {
			assertTrue("turn gauge fills", Host.runUntil(10000, () -> my.actVal >= MyConst.MAX_ACT_VAL && !v.battle.battleActionFlag));
			touch(v, 400, 700, 400, 950);
			Host.runUntil(500, () -> my.actionFlag);
		}
		assertTrue("flicked", my.actionFlag);
		assertTrue(v.battle.firstActionFlag);
		assertEquals(0, my.actVal, 0);
		final float y0 = my.pos.y;
		assertTrue("moves up", Host.runUntil(1000, () -> my.pos.y < y0 - 30));
		Host.screenshot(a, "crash-flick");

		// time runs out: the side with the larger share of HP wins
		v.battle.rimitTime = 2;
		assertTrue("battle ends", Host.runUntil(20000, () -> v.scene == MyConst.SCENE_END));
		assertTrue(v.result >= 1 && v.result <= 3);
		assertTrue("result posted", Host.runUntil(20000, () -> v.resultOK));
		Host.run(300);
		Host.screenshot(a, "crash-result");

		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		assertTrue(String.valueOf(Shadows.shadowOf(d).getMessage()).contains("合計勝点"));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(200);

		touch(v, 256 + 143, 570 + 62, 256 + 143, 570 + 62);
		assertTrue(a.isFinishing());
		// the closed screen lets go of its network receiver
		c.pause().stop().destroy();
		assertFalse(Shadows.shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
	}

	@Test
	public void itemIsGrantedByTheItemServer() throws Exception {
		setUp();
		// player 6990's first item is the weak thunder: 10% of the CPU's HP
		a = Robolectric.buildActivity(BattleActivity.class, matchIntent("6990")).setup().get();
		final BattleView v = start(a);
		final DataUnit enemy = v.unitData[1];
		int hp = enemy.hp;
		assertTrue(Host.runUntil(3000, () -> v.msgBox.state == GameMsgBox.STATE_OPEN));	// it slides open first
		touch(v, 400, 300, 400, 300);	// a tap off the chat box (open at the start) closes it
		assertTrue(Host.runUntil(3000, () -> v.msgBox.state == GameMsgBox.STATE_CLOSE));
		touch(v, 463, 1260, 463, 1260);	// the item button opens the box
		assertTrue(Host.runUntil(3000, () -> v.itemBox.state == GameItemBox.STATE_OPEN));
		Host.screenshot(a, "crash-items");
		touch(v, 100, 1260, 100, 1260);	// slot 0
		// the game loop scores the item, then frees the slot
		assertTrue("item used", Host.runUntil(5000, () -> v.itemBox.itemPoint == 1 && v.itemBox.useItemFlag == -1));
		assertTrue(enemy.hp <= hp - (int) (enemy.maxHp * 0.1f));
		assertFalse(v.unitData[0].actionSelectFlag);
	}
}
