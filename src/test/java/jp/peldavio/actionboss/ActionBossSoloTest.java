package jp.peldavio.actionboss;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import jp.peldavio.dorakenbrowser2.ExApplication;
import jp.peldavio.testhost.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** Match game 10 with no other player: the lone player and three CPU allies raid the boss to the result. */
@RunWith(RobolectricTestRunner.class)
public class ActionBossSoloTest {

	/** the extras ContentsViewer.setArgsMatching gives game 10 when the match finds nobody else */
	static Intent matchIntent(int me, String bossPattern) throws Exception {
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
		intent.putExtra("bgImg", "/api/img/bg10.jpg");
		intent.putExtra("userHp", new int[] { 300, 0, 0, 0 });
		intent.putExtra("gameSetting", 5);
		intent.putExtra("gameSetting2", 0);
		intent.putExtra("winPoint", 12);
		intent.putExtra("enemyHp", new int[] { 1000, 200, 200 });
		intent.putExtra("enemyImg", new String[] { "/api/img/boss/7.png", "/api/img/enemy/3.png", "/api/img/enemy/2.png" });
		intent.putExtra("enemyName", new String[] { "Boss", "Mob A", "Mob B" });
		intent.putExtra("enemyStatus", new String[] { "4,3,3", "4,3,3", "4,3,3" });
		intent.putExtra("enemyPattern", new String[] { bossPattern, "20", "20" });
		intent.putExtra("bossHpDefault", 4000);
		return intent;
	}

	static BattleView start(BattleActivity a) {
		Host.fireSurfaces(a);
		final BattleView v = (BattleView) Host.surfaceViews(a.getWindow().getDecorView()).get(0);
		assertTrue("battle starts", Host.runUntil(20000, () -> v.scene == 4));
		return v;
	}

	/** a tap of the 800x1350 game screen */
	static void tap(BattleView v, float x, float y) {
		float sx = v.getWidth() / 800f, sy = v.getHeight() / 1350f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x * sx, y * sy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x * sx, y * sy, 0));
	}

	@Test
	public void soloRaidRunsToTheResult() throws Exception {
		StandInServer server = Host.setUp();
		BattleActivity a = Robolectric.buildActivity(BattleActivity.class, matchIntent(8001, "21,23")).setup().get();
		final BattleView v = start(a);
		assertTrue(v.cpuOnlyBattle);
		assertEquals(3, v.myIdx);	// the CPU allies' ids 0, -1, -2 sort before the player
		for (int i = 0; i < 3; i++) {
			assertTrue(v.unitData[i].name.startsWith("CPU"));
			assertTrue(v.unitData[i].hp > 0);
		}
		assertEquals("Boss", v.unitData[MyConst.BOSS].name);
		Host.run(3000);
		Host.screenshot(a, "actionboss-battle");

		// the three enemies fall: the raid is won
		for (int i = 4; i < 7; i++) {
			final DataUnit e = v.unitData[i];
			v.battle.upDateHp(e, -e.hp);
		}
		assertTrue("raid ends", Host.runUntil(10000, () -> v.scene == 5));
		assertEquals(1, v.result);
		assertTrue("result posted", Host.runUntil(20000, () -> v.resultOK));
		assertFalse(server.requests("/api/vs_result_boss.php").isEmpty());
		Host.run(500);
		Host.screenshot(a, "actionboss-result");

		// the MVP dialog, then the daily achievement
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		assertTrue(String.valueOf(Shadows.shadowOf(d).getMessage()).length() > 0);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(200);
		AlertDialog daily = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(d, daily);
		daily.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// the end button closes the game
		tap(v, 256 + 143, 570 + 62);
		assertTrue(a.isFinishing());
	}
}
