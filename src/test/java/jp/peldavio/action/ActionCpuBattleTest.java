package jp.peldavio.action;

import static org.junit.Assert.*;

import java.util.Map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ActionRoutes;
import standin.Request;
import standin.Route;
import standin.Reply;
import standin.StandInServer;

/** Match game 9 with no opponent: the lone player fights the CPU to the result screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+ja-rJP")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ActionCpuBattleTest {

	/** the extras ContentsViewer.setArgsMatching gives game 9 when the match finds no opponent (for a given player) */
	static Intent matchIntent(int me, int winPointEnable) throws Exception {
		ExApplication app = (ExApplication) RuntimeEnvironment.getApplication();
		app.setSocket(0);	// the socket match-making leaves open
		Intent intent = new Intent(app, BattleActivity.class);
		intent.putExtra("lang", "ja");
		intent.putExtra("configLang", 0);
		intent.putExtra("userId", new int[] { me, 0, 0, 0 });
		intent.putExtra("port", new int[] { app.getSocket().getLocalPort(), 0, 0, 0 });
		intent.putExtra("localIp", new String[] { "127.0.0.1", "", null, null });
		intent.putExtra("globalIp", new String[] { "127.0.0.1", "", null, null });
		intent.putExtra("winPointEnable", winPointEnable);
		return intent;
	}

	/**
	 * game-server.example serves the status of games 2 and 6 (RealtimeRoutes) and 9 (ActionRoutes) on one path, and
	 * the server keeps one route a path: game 9 is answered by ActionRoutes, the others by the route already there
	 */
	public static StandInServer setUp() throws Exception {
		StandInServer s = Host.setUp();
		Map<String, Route> routes = routes(s);
		String key = "game-server.example/api/status_get.php";
		Route other = routes.get(key);
		if (!(other instanceof GameStatusRoute)) routes.put(key, new GameStatusRoute(s, other));
		return s;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Route> routes(StandInServer s) throws Exception {
		java.lang.reflect.Field f = StandInServer.class.getDeclaredField("routes");
		f.setAccessible(true);
		return (Map<String, Route>) f.get(s);
	}

	static final class GameStatusRoute implements Route {
		final StandInServer s;
		final Route other;

		GameStatusRoute(StandInServer s, Route other) {
			this.s = s;
			this.other = other;
		}

		@Override
		public Reply handle(Request req) throws Exception {
			int game = req.intParam("game", 0);
			return game == 9 || other == null ? Reply.text(ActionRoutes.status(s, req.intParam("id", 0), game)) : other.handle(req);
		}
	}

	static BattleView start(BattleActivity a) {
		Host.fireSurfaces(a);
		final BattleView v = (BattleView) Host.surfaceViews(a.getWindow().getDecorView()).get(0);
		assertTrue("battle starts", Host.runUntil(20000, () -> v.scene == 6));
		return v;
	}

	/** after "Ready/Go" the chat box closes and the controls take the touches */
	static void waitForControls(BattleView v) {
		assertTrue(Host.runUntil(5000, () -> v.readyCount <= 0 && v.msgBox.state == GameMsgBox.STATE_CLOSE));
	}

	/** a touch of the 800x1350 game screen: down at (x,y), moved to (x2,y2), held for ms, then up */
	static void touch(BattleView v, float x, float y, float x2, float y2, long ms) {
		float sx = v.getWidth() / 800f, sy = v.getHeight() / 1350f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x * sx, y * sy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x2 * sx, y2 * sy, 0));
		Host.run(ms);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x2 * sx, y2 * sy, 0));
	}

	/** a button held at (x,y) until the condition holds (a loaded machine's game loop may take several frames), then let go */
	static boolean hold(BattleView v, float x, float y, long ms, java.util.function.BooleanSupplier until) {
		float sx = v.getWidth() / 800f, sy = v.getHeight() / 1350f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x * sx, y * sy, 0));
		boolean done = Host.runUntil(ms, until);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x * sx, y * sy, 0));
		return done;
	}

	@Test
	public void cpuBattleRunsToTheResult() throws Exception {
		StandInServer server = setUp();
		// the main screen's match link finds no opponent: the CPU
		Intent match = MainScreen.match(MainScreen.open(), 9);
		assertEquals(BattleActivity.class.getName(), match.getComponent().getClassName());
		org.robolectric.android.controller.ActivityController<BattleActivity> c = Robolectric.buildActivity(BattleActivity.class, match).setup();
		BattleActivity a = c.get();
		final BattleView v = start(a);
		DataUnit my = v.unitData[0];
		assertTrue(v.cpuBattle);
		assertEquals("CPU", v.unitData[1].name);
		assertEquals(match.getIntArrayExtra("userId")[0], my.userId);
		assertTrue(("Player" + my.userId).startsWith(my.name));	// names are cut to 10 characters
		Host.run(300);
		Host.screenshot(a, "action-battle");	// with the win-point banner

		// the move pad walks right, the attack button fires and spends the action gauge
		waitForControls(v);
		float x0 = my.pos.x;
		touch(v, 190, 1090, 330, 1090, 600);
		assertTrue("walked right", my.pos.x > x0);
		Host.runUntil(5000, () -> my.actVal > 300);
		assertTrue("attack fired", hold(v, 700, 1100, 3000, () -> my.actVal < 300));
		// the jump button lifts the player
		Host.runUntil(3000, () -> my.jumpFlag == 0);
		float y0 = my.pos.y;
		assertTrue("jumped", hold(v, 500, 1100, 3000, () -> my.pos.y < y0));
		// with a full skill gauge, the skill button arms the SP attack
		my.sklVal = 1000;
		touch(v, 705, 870, 705, 870, 50);
		assertEquals(1, my.sklUseFlag);
		assertEquals(0f, my.sklVal, 0f);

		// time runs out: the side with more HP left wins
		v.battle.rimitTime = 2;
		assertTrue("battle ends", Host.runUntil(10000, () -> v.scene == 7));
		assertTrue("result posted", Host.runUntil(20000, () -> v.resultOK));
		assertFalse(server.requests("/api/vs_result.php").isEmpty());
		Host.run(500);
		Host.screenshot(a, "action-result");

		// the win-point dialog, then the daily achievement
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(200);
		AlertDialog daily = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(d, daily);
		assertTrue(shadowMessage(daily).contains("G"));
		daily.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// the end button closes the game
		touch(v, 256 + 143, 570 + 62, 256 + 143, 570 + 62, 50);
		assertTrue(a.isFinishing());
		// the closed screen lets go of its network receiver
		c.pause().stop().destroy();
		assertFalse(Shadows.shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
	}

	/** on an xhdpi screen the 60 px frames decode at the 120 px they are drawn at; the background comes at 800x1350 */
	@Test
	@Config(qualifiers = "+xhdpi")
	public void picturesAlreadyAtTheirDrawnSizeAreKept() throws Exception {
		StandInServer s = setUp();
		BattleActivity a = Robolectric.buildActivity(BattleActivity.class, matchIntent(7006, 0)).setup().get();
		String bg = "game-server.example/api/img/bg" + ((BattleView) Host.surfaceViews(a.getWindow().getDecorView()).get(0)).backImgNum + ".jpg";
		s.route(bg, req -> Reply.png(800, 1350, req.path));
		try {
			final BattleView v = start(a);
			Host.run(300);
			assertFalse(v.mBackImg.isRecycled());
			assertFalse(v.unitData[0].chrImg[0][0].isRecycled());
		} finally {
			routes(s).remove(bg);
		}
	}

	@Test
	public void itemIsGrantedByTheItemServer() throws Exception {
		setUp();
		// player 7008's first item is the weak thunder, which hits the opponent
		BattleActivity a = Robolectric.buildActivity(BattleActivity.class, matchIntent(7008, 0)).setup().get();
		final BattleView v = start(a);
		waitForControls(v);
		touch(v, 340, 1290, 340, 1290, 50);	// the item button opens the box
		assertTrue(Host.runUntil(2000, () -> v.itemBox.state == GameItemBox.STATE_OPEN));
		Host.screenshot(a, "action-items");
		touch(v, 100, 1290, 100, 1290, 50);	// slot 0
		// the game loop scores the item, then frees the slot
		assertTrue("item used", Host.runUntil(5000, () -> v.itemBox.itemPoint == 1 && v.itemBox.useItemFlag == -1));
	}

	@Test
	public void chatPhraseShowsOverThePlayer() throws Exception {
		setUp();
		BattleActivity a = Robolectric.buildActivity(BattleActivity.class, matchIntent(7003, 0)).setup().get();
		final BattleView v = start(a);
		waitForControls(v);
		say(v);
		assertEquals(a.getString(jp.peldavio.dorakenbrowser2.R.string.msg4_0), talk(v, 0));
		Host.run(100);
		Host.screenshot(a, "action-chat");
	}

	/** the chat button, the second tab (category 4), its first phrase */
	static void say(BattleView v) {
		touch(v, 460, 1290, 460, 1290, 50);
		assertTrue(Host.runUntil(2000, () -> v.msgBox.state == GameMsgBox.STATE_OPEN));
		touch(v, 300, 1030, 300, 1030, 50);
		touch(v, 150, 1115, 150, 1115, 50);
	}

	/** the text of the speech bubble over unit idx */
	static String talk(BattleView v, int idx) throws Exception {
		java.lang.reflect.Field f = GameMsgBox.class.getDeclaredField("mTalkLabel");
		f.setAccessible(true);
		return ((LibText[]) f.get(v.msgBox))[idx].text;
	}

	static String shadowMessage(AlertDialog d) {
		return String.valueOf(org.robolectric.Shadows.shadowOf(d).getMessage());
	}
}
