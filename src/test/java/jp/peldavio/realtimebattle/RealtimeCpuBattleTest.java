package jp.peldavio.realtimebattle;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import jp.peldavio.dorakenbrowser2.ExApplication;
import jp.peldavio.testhost.Host;
import jp.peldavio.testhost.ShadowCanvasSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** Match game 2 with no opponent: the lone player fights the CPU to the end screen and the result is posted. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeCpuBattleTest {

	/** the extras ContentsViewer.setArgsMatching gives game 2 when the match finds no opponent */
	static Intent matchIntent(int me) throws Exception {
		ExApplication app = (ExApplication) RuntimeEnvironment.getApplication();
		app.setSocket(0);	// the socket match-making leaves open
		Intent intent = new Intent(app, BattleActivity.class);
		intent.putExtra("lang", "ja");
		intent.putExtra("configLang", 0);
		intent.putExtra("userId", new int[] { me, 0, 0, 0 });
		intent.putExtra("port", new int[] { app.getSocket().getLocalPort(), 0, 0, 0 });
		intent.putExtra("localIp", new String[] { "127.0.0.1", "", null, null });
		intent.putExtra("globalIp", new String[] { "127.0.0.1", "", null, null });
		intent.putExtra("winPointEnable", 1);
		return intent;
	}

	static BattleView view(BattleActivity a) {
		return (BattleView) Host.surfaceViews(a.getWindow().getDecorView()).get(0);
	}

	/** a tap at a point of the 840x1400 design screen */
	static void tap(BattleView v, float x, float y) {
		float sx = x * v.screenX / BattleView.DESIGN_SCREEN_WIDTH, sy = y * v.screenY / BattleView.DESIGN_SCREEN_HEIGHT;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, sx, sy, 0));
	}

	@Test
	public void cpuBattleRunsToTheResult() throws Exception {
		StandInServer server = Host.setUp();
		ActivityController<BattleActivity> c = Robolectric.buildActivity(BattleActivity.class, matchIntent(7001)).setup();
		BattleActivity a = c.get();
		Host.fireSurfaces(a);
		final BattleView v = view(a);
		try {

		assertTrue("battle starts", Host.runUntil(20000, () -> v.gameScene == BattleView.SCENE_BATTLE));
		assertTrue(v.unit.cpuBattle);
		assertEquals("CPU", v.unit.unitData[1].name);
		Host.screenshot(a, "realtime-rb-battle");

		// attack whenever the gauge is full, until one side falls
		for (int i = 0; i < 600 && v.gameScene != BattleView.SCENE_END; i++) {
			if (v.unit.unitData[0].actVal >= 1000) tap(v, 90, 1067);
			Host.run(100);
		}
		assertEquals(BattleView.SCENE_END, v.gameScene);
		assertTrue("result posted", Host.runUntil(20000, () -> v.resultOK));
		assertFalse(server.requests("/api/vs_result.php").isEmpty());
		Host.run(500);
		Host.screenshot(a, "realtime-rb-end");

		// the end screen opens the chat box: a sticker shows as this player's bubble
		tap(v, 163, 1190);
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
		ActivityController<BattleActivity> c = Robolectric.buildActivity(BattleActivity.class, matchIntent(7001)).setup();
		BattleActivity a = c.get();
		Host.fireSurfaces(a);
		final BattleView v = view(a);
		try {
			assertTrue(Host.runUntil(20000, () -> v.gameScene == BattleView.SCENE_BATTLE));
			assertTrue(Host.runUntil(8000, () -> v.msgBox.state == 0 && !v.unit.battleActFlag && !v.unit.unitData[0].cmdSelectFlag));
			tap(v, 365, 1325);	// the item button opens the bar
			assertTrue(Host.runUntil(2000, () -> v.itemBox.state == GameItemBox.STATE_OPEN));
			Host.screenshot(a, "realtime-rb-items");
			tap(v, 32 + 76, 1265);	// first slot: the item server is asked, then the item works
			assertTrue("item used", Host.runUntil(5000, () -> v.itemBox.itemPoint > 0));
			assertEquals("a strong item scores 10", 10, v.itemBox.itemPoint);
			assertEquals(-1, v.itemBox.useItemFlag);
		} finally {
			close(c);
		}
	}

	/** the activity leaves and its surface goes, as on a device */
	static void close(ActivityController<? extends android.app.Activity> c) {
		c.pause().stop().destroy();
		for (SurfaceView v : Host.surfaceViews(c.get().getWindow().getDecorView())) {
			for (SurfaceHolder.Callback cb : ((ShadowCanvasSurfaceView.CanvasHolder) v.getHolder()).getCallbacks()) {
				cb.surfaceDestroyed(v.getHolder());
			}
		}
	}
}
