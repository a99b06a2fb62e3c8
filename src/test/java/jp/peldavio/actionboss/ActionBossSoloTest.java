/*
 * Plays game 10, a boss raid, with one player and three CPU allies in Robolectric, on the server
 * that ActionCpuBattleTest.setUp prepares. The first test reaches the match through the main
 * screen's link; the others build the intent with matchIntent from a player id and a boss pattern.
 * start waits for scene 4 and waitForControls for the end of Ready/Go, then tap, say and talk
 * drive the view and read its speech bubbles. Units 0 to 2 are the CPU allies and 3 the player,
 * and the test treats 4 to 6 as the enemies.
 */
package jp.peldavio.actionboss;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import jp.peldavio.dorakenbrowser2.ExApplication;
import jp.peldavio.action.MainScreen;
import jp.peldavio.action.ActionCpuBattleTest;
import jp.peldavio.testhost.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Reply;
import standin.StandInServer;

/** Match game 10 with no other player: the lone player and three CPU allies raid the boss to the result. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+ja-rJP")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ActionBossSoloTest {

	/** the extras ContentsViewer.setArgsMatching gives game 10 when the match finds nobody else (for a given player and boss) */
	static Intent matchIntent(int me, String bossPattern) throws Exception {
		ExApplication app = (ExApplication) RuntimeEnvironment.getApplication();
		app.setSocket(0);	// the socket match-making leaves open
		Intent intent = new Intent(app, BattleActivity.class);
		intent.putExtra("lang", "ja");
		intent.putExtra("configLang", 0);
		intent.putExtra("userId", new int[] { me, 0, 0, 0 });
		intent.putExtra("port", new int[] { app.getSocket().getLocalPort(), 0, 0, 0 });
		// Slots 2 and 3 hold empty strings here, where the game 9 intents use null.
		intent.putExtra("localIp", new String[] { "127.0.0.1", "", "", "" });
		intent.putExtra("globalIp", new String[] { "127.0.0.1", "", "", "" });
		intent.putExtra("winPointEnable", 1);
		intent.putExtra("bgImg", "/api/img/bg10.jpg");
		// Only slot 0, the player, is given HP.
		intent.putExtra("userHp", new int[] { 300, 0, 0, 0 });
		intent.putExtra("gameSetting", 5);
		intent.putExtra("gameSetting2", 0);
		intent.putExtra("winPoint", 12);
		// The three enemy arrays run in parallel: index 0 is the boss, 1 and 2 the mobs, as the
		// names show.
		intent.putExtra("enemyHp", new int[] { 1000, 200, 200 });
		intent.putExtra("enemyImg", new String[] { "/api/img/boss/7.png", "/api/img/enemy/3.png", "/api/img/enemy/2.png" });
		intent.putExtra("enemyName", new String[] { "Boss", "Mob A", "Mob B" });
		intent.putExtra("enemyStatus", new String[] { "4,3,3", "4,3,3", "4,3,3" });
		// Only the boss's pattern changes between tests; both mobs always get "20".
		intent.putExtra("enemyPattern", new String[] { bossPattern, "20", "20" });
		intent.putExtra("bossHpDefault", 4000);
		return intent;
	}

	static BattleView start(BattleActivity a) {
		Host.fireSurfaces(a);
		final BattleView v = (BattleView) Host.surfaceViews(a.getWindow().getDecorView()).get(0);
		// Scene 4 is the running battle in game 10, where game 9 uses 6.
		assertTrue("battle starts", Host.runUntil(20000, () -> v.scene == 4));
		return v;
	}

	/** after "Ready/Go" the chat box closes and the controls take the touches */
	static void waitForControls(BattleView v) {
		assertTrue(Host.runUntil(5000, () -> v.readyCount <= 0 && v.msgBox.state == GameMsgBox.STATE_CLOSE));
	}

	/** a tap of the 800x1350 game screen */
	static void tap(BattleView v, float x, float y) {
		// The down and the up go out 50 ms apart with no move and no run between, so the view sees
		// a tap at one point.
		float sx = v.getWidth() / 800f, sy = v.getHeight() / 1350f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x * sx, y * sy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x * sx, y * sy, 0));
	}

	@Test
	public void soloRaidRunsToTheResult() throws Exception {
		// The same server and status routing as game 9.
		StandInServer server = ActionCpuBattleTest.setUp();
		// the main screen's match link finds nobody else: three CPU allies
		Intent match = MainScreen.match(MainScreen.open(), 10);
		assertEquals(BattleActivity.class.getName(), match.getComponent().getClassName());
		BattleActivity a = Robolectric.buildActivity(BattleActivity.class, match).setup().get();
		final BattleView v = start(a);
		assertTrue(v.cpuOnlyBattle);
		assertEquals(3, v.myIdx);	// the CPU allies' ids 0, -1, -2 sort before the player
		for (int i = 0; i < 3; i++) {
			assertTrue(v.unitData[i].name.startsWith("CPU"));
			assertTrue(v.unitData[i].hp > 0);
		}
		// The boss unit takes its name from enemyName[0].
		assertEquals(match.getStringArrayExtra("enemyName")[0], v.unitData[MyConst.BOSS].name);
		// Three seconds of play pass before the screenshot.
		Host.run(3000);
		Host.screenshot(a, "actionboss-battle");

		// the three enemies fall: the raid is won
		for (int i = 4; i < 7; i++) {
			final DataUnit e = v.unitData[i];
			// Passing -hp brings each enemy's HP to exactly 0.
			v.battle.upDateHp(e, -e.hp);
		}
		// Scene 5 ends the raid, and result 1 is the win asserted next.
		assertTrue("raid ends", Host.runUntil(10000, () -> v.scene == 5));
		assertEquals(1, v.result);
		assertTrue("result posted", Host.runUntil(20000, () -> v.resultOK));
		// The raid posts to its own result path, not the game 9 one.
		assertFalse(server.requests("/api/vs_result_boss.php").isEmpty());
		Host.run(500);
		Host.screenshot(a, "actionboss-result");

		// the MVP dialog, then the daily achievement
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		// The first dialog must carry a non-empty message.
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
	/** on an xhdpi screen the 60 px frames decode at the 120 px they are drawn at; the background comes at 800x1350 */
	@Test
	@Config(qualifiers = "+xhdpi")
	public void picturesAlreadyAtTheirDrawnSizeAreKept() throws Exception {
		// The route goes on the server setUp returns before the activity is built, and bgImg is
		// replaced so the view asks for that path.
		ActionCpuBattleTest.setUp().route("game-api.example/api/img/bg_full.jpg", req -> Reply.png(800, 1350, req.path));
		Intent match = matchIntent(8006, "20");
		match.putExtra("bgImg", "/api/img/bg_full.jpg");
		BattleActivity a = Robolectric.buildActivity(BattleActivity.class, match).setup().get();
		final BattleView v = start(a);
		Host.run(300);
		assertFalse(v.mBackImg.isRecycled());
		// The player's own frame is checked at myIdx.
		assertFalse(v.unitData[v.myIdx].chrImg[0][0].isRecycled());
	}

	@Test
	public void statusSlotsChooseTheTarget() throws Exception {
		ActionCpuBattleTest.setUp();
		BattleActivity a = Robolectric.buildActivity(BattleActivity.class, matchIntent(8002, "20")).setup().get();
		final BattleView v = start(a);
		waitForControls(v);
		// The target starts on the boss.
		assertEquals(MyConst.BOSS, v.myTargetIdx);
		tap(v, 90, 880);	// the enemy slot steps boss -> mob 1 -> mob 2
		// Each tap on the enemy slot at (90, 880) moves the target one enemy further.
		assertEquals(MyConst.MOB1, v.myTargetIdx);
		tap(v, 90, 880);
		assertEquals(MyConst.MOB1 + 1, v.myTargetIdx);
		tap(v, 250, 880);	// an ally's slot
		// Tapping an ally's slot targets one of the CPU allies, 0 to 2; which one is not fixed.
		assertTrue(v.myTargetIdx >= 0 && v.myTargetIdx < 3);
		tap(v, 715, 880);	// the own slot while the skill gauge is not full
		assertEquals(v.myIdx, v.myTargetIdx);
	}

	@Test
	public void reviveItemBringsTheFallenBack() throws Exception {
		ActionCpuBattleTest.setUp();
		// player 8001's first item is the strong revive
		BattleActivity a = Robolectric.buildActivity(BattleActivity.class, matchIntent(8001, "20")).setup().get();
		final BattleView v = start(a);
		waitForControls(v);
		final DataUnit my = v.unitData[v.myIdx];
		// The death flag is set by upDateHp itself, with no frame in between.
		v.battle.upDateHp(my, -my.hp);
		assertTrue(my.deathFlag);
		Host.run(300);
		Host.screenshot(a, "actionboss-revive");
		tap(v, 328 + 72, 380);	// the revive button shown while dead
		// The revive must clear deathFlag and restore HP within 5 s.
		assertTrue("revived", Host.runUntil(5000, () -> !my.deathFlag && my.hp > 0));
		// After the revive the player's item total is 10.
		assertEquals(10, v.itemBox.totalItem[v.myIdx]);
	}

	@Test
	public void kingsMissionRunsToItsOutcome() throws Exception {
		ActionCpuBattleTest.setUp();
		BattleActivity a = Robolectric.buildActivity(BattleActivity.class, matchIntent(8003, "20")).setup().get();
		final BattleView v = start(a);
		waitForControls(v);
		// mMissionFlag is private; 1 means the mission runs, and 0, 2 or 3 count as ended.
		final java.lang.reflect.Field flag = GameMission.class.getDeclaredField("mMissionFlag");
		flag.setAccessible(true);
		v.mission.changeMission(1);	// the host's draw came up: objects to touch in 9-11 s
		assertEquals(1, flag.getInt(v.mission));
		Host.run(300);
		Host.screenshot(a, "actionboss-mission");
		// The mission must reach one of its ended values within 15 s.
		assertTrue("mission ends", Host.runUntil(15000, () -> {
			try {
				int f = flag.getInt(v.mission);
				return f == 2 || f == 3 || f == 0;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}));
	}

	@Test
	public void bossUsesItsSpecialAttack() throws Exception {
		ActionCpuBattleTest.setUp();
		// the boss's pattern holds only the bomb
		BattleActivity a = Robolectric.buildActivity(BattleActivity.class, matchIntent(8004, "23")).setup().get();
		final BattleView v = start(a);
		waitForControls(v);
		v.unitData[MyConst.BOSS].sklVal = 999;	// the boss's skill gauge is about full
		assertTrue("bombs thrown", Host.runUntil(5000, () -> {
			// Each poll scans bombData for a boss bomb in its warning phase.
			for (DataUnit w : v.battle.bombData) {
				if (w.warningCount > 0 && w.spKind == GameBattle.BOSS_BOMB) return true;
			}
			return false;
		}));
		Host.screenshot(a, "actionboss-special");
	}

	@Test
	public void chatPhraseShowsOverThePlayer() throws Exception {
		ActionCpuBattleTest.setUp();
		BattleActivity a = Robolectric.buildActivity(BattleActivity.class, matchIntent(8005, "20")).setup().get();
		final BattleView v = start(a);
		waitForControls(v);
		say(v);
		// msg1_0 matches category 1 in say; the bubble is read at myIdx, 3 in this raid.
		assertEquals(a.getString(jp.peldavio.dorakenbrowser2.R.string.msg1_0), talk(v, v.myIdx));
		Host.run(100);
		Host.screenshot(a, "actionboss-chat");
	}

	/** the chat button, category 1, its first phrase */
	static void say(BattleView v) {
		tap(v, 460, 1290);
		assertTrue(Host.runUntil(2000, () -> v.msgBox.state == GameMsgBox.STATE_OPEN));
		// Category 1's tab is at x 36 + 104 + 47, a different point from the tab game 9's say
		// taps.
		tap(v, 36 + 104 + 47, 1030);
		tap(v, 150, 1115);
	}

	/** the text of the speech bubble over unit idx */
	static String talk(BattleView v, int idx) throws Exception {
		java.lang.reflect.Field f = GameMsgBox.class.getDeclaredField("mTalkLabel");
		f.setAccessible(true);
		return ((LibText[]) f.get(v.msgBox))[idx].text;
	}
}
