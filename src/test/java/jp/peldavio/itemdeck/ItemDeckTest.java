package jp.peldavio.itemdeck;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import jp.peldavio.dorakenbrowser2.UI2MainActivity;
import jp.peldavio.testhost.Host;
import jp.peldavio.testhost.ShadowCanvasSurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ItemDeckTest {
	/**
	 * Every controller the item-deck tests build, so closeAll can end it after each test. It is
	 * static, so it must be emptied between tests or a later test would close screens again.
	 */
	static final List<ActivityController<ItemDeckActivity>> STARTED = new ArrayList<ActivityController<ItemDeckActivity>>();

	public static ItemDeckActivity started(ActivityController<ItemDeckActivity> c) {
		STARTED.add(c);
		return c.get();
	}

	/** closes the started screens as a device does: the surface goes (its drawing loop ends), then the activity */
	public static void closeAll() {
		for (ActivityController<ItemDeckActivity> c : STARTED) {
			// Surfaces are destroyed before the activity is paused, so each drawing loop ends
			// while its activity is still running, as on a device.
			for (SurfaceView v : Host.surfaceViews(c.get().getWindow().getDecorView())) {
				ShadowCanvasSurfaceView.CanvasHolder h = (ShadowCanvasSurfaceView.CanvasHolder) v.getHolder();
				// The callbacks are copied first, so a callback that unregisters itself inside
				// surfaceDestroyed cannot disturb this loop.
				for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(h.getCallbacks())) cb.surfaceDestroyed(h);
			}
			// A screen the test already finished may throw on this path. Catching it lets the
			// remaining screens still close.
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already gone
			}
		}
		// Cleared so the next test starts with an empty list.
		STARTED.clear();
	}

	@After
	public void close() {
		closeAll();
	}

	/** the extras ContentsViewer.startActivity(20) puts */
	static ItemDeckActivity open(String sessionId) {
		Host.setUp();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemDeckActivity.class);
		intent.putExtra("lang", "en");
		intent.putExtra("configLang", 1);
		intent.putExtra("customerId", "42");
		intent.putExtra("sessionId", sessionId);
		intent.putExtra("charId", "3-1");
		ItemDeckActivity a = started(Robolectric.buildActivity(ItemDeckActivity.class, intent).setup());
		Host.fireSurfaces(a);
		return a;
	}

	/** a tap at a point of the 800 x 1350 design screen */
	static void tap(SurfaceView v, float x, float y) {
		// Design coordinates are scaled to the view's real size. For example, on a 400 x 675 view
		// the save button at (496, 1117) becomes (248, 558.5).
		float px = x * v.getWidth() / 800f, py = y * v.getHeight() / 1350f;
		long t = SystemClock.uptimeMillis();
		v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
		// The up comes 50 ms after the down at the same point, so it is a tap and not a drag.
		v.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px, py, 0));
	}

	/** a drag from one point of the design screen to another */
	static void drag(SurfaceView v, float x1, float y1, float x2, float y2) {
		float sx = v.getWidth() / 800f, sy = v.getHeight() / 1350f;
		long t = SystemClock.uptimeMillis();
		v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1 * sx, y1 * sy, 0));
		// The first move repeats the press point before the jump to the target. The events are 0,
		// 50, 100 and 150 ms apart.
		v.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1 * sx, y1 * sy, 0));
		v.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x2 * sx, y2 * sy, 0));
		v.onTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x2 * sx, y2 * sy, 0));
	}

	/** saves and returns the first game's deck as the stand-in stored it */
	static String save(StandInServer server, SurfaceView view, String sid) {
		// The old value is removed first, so the wait below sees this save and not an earlier one.
		server.state.remove("puzzle.deck." + sid + ".slot1");
		tap(view, 496, 1117);
		assertTrue("saved", Host.runUntil(5000, () -> server.state.containsKey("puzzle.deck." + sid + ".slot1")));
		// Waits a further second after the value is stored, before the next gesture.
		Host.run(1000);
		return server.state.get("puzzle.deck." + sid + ".slot1").toString();
	}

	@Test
	public void dragSwapAndRemove() throws Exception {
		StandInServer server = Host.setUp();
		// this session's first two items on the page (most used first) are usable in the first game
		ItemDeckActivity a = open("deckA");
		SurfaceView view = Host.surfaceViews(a.getWindow().getDecorView()).get(0);
		ShadowCanvasSurfaceView.CanvasHolder holder = (ShadowCanvasSurfaceView.CanvasHolder) view.getHolder();
		assertTrue("deck screen", Host.runUntil(10000, () -> holder.frames > 0));
		// the first item of the page onto the first slot (the dragged icon hangs up-left of the finger)
		drag(view, 102, 419, 139, 312);
		// "-0-" marks an empty slot. The expected strings hold only for the fixed session deckA
		// and its item list.
		String first = save(server, view, a.sessionId);
		assertEquals("-item0_7w--0--0--0--0-", first);
		// the second item onto the same slot takes its place
		drag(view, 247, 419, 139, 312);
		String second = save(server, view, a.sessionId);
		assertEquals("-item0_3w--0--0--0--0-", second);
		// the slot's item dragged out onto the page is removed
		drag(view, 102, 261, 400, 900);
		assertEquals("-0--0--0--0--0-", save(server, view, a.sessionId));
	}

	@Test
	public void autoSetSaveResetAndQuitWithoutSaving() throws Exception {
		StandInServer server = Host.setUp();
		// A fresh session id each run, so no deck stored by an earlier run is found.
		ItemDeckActivity a = open("deck" + System.nanoTime());
		SurfaceView view = Host.surfaceViews(a.getWindow().getDecorView()).get(0);
		ShadowCanvasSurfaceView.CanvasHolder holder = (ShadowCanvasSurfaceView.CanvasHolder) view.getHolder();
		// the deck screen draws once the item list and every icon have loaded
		assertTrue("deck screen", Host.runUntil(10000, () -> holder.frames > 0));
		String sid = a.sessionId;
		// auto set, then save: the first game's slot gets five owned items
		tap(view, 112, 1117);
		Host.run(200);
		tap(view, 496, 1117);
		assertTrue("saved", Host.runUntil(5000, () -> server.state.containsKey("puzzle.deck." + sid + ".slot1")));
		String slot1 = server.state.get("puzzle.deck." + sid + ".slot1").toString();
		// Five dash-wrapped entries, one per slot.
		assertTrue(slot1, slot1.matches("(-item[0-9]_[0-9][ws]-){5}"));
		// The second game's slot stays empty: saving writes only the selected game's deck.
		assertEquals("-0--0--0--0--0-", server.state.get("puzzle.deck." + sid + ".slot2"));
		Host.run(1000);
		Host.screenshot(a, "itemdeck-saved");
		// the third game's deck (the puzzle battles) is edited on its own
		tap(view, 495, 155);
		Host.run(200);
		tap(view, 112, 1117);
		Host.run(200);
		// slot3 already holds a value, so the save is detected by the value changing and not by
		// the key appearing.
		String before = server.state.get("puzzle.deck." + sid + ".slot3").toString();
		tap(view, 496, 1117);
		assertTrue("saved", Host.runUntil(5000, () -> !server.state.get("puzzle.deck." + sid + ".slot3").equals(before)));
		assertTrue(server.state.get("puzzle.deck." + sid + ".slot3").toString().matches("(-item[0-9]_[0-9][ws]-){5}"));
		// The first game's deck must be untouched by the third game's edit and save.
		assertEquals(slot1, server.state.get("puzzle.deck." + sid + ".slot1"));
		Host.run(1000);
		// reset, then quit: the unsaved change asks first
		tap(view, 304, 1117);
		Host.run(200);
		tap(view, 688, 1117);
		assertTrue("warning", Host.runUntil(3000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(a.isFinishing());
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(100);
		assertTrue(a.isFinishing());
	}

	@Test
	public void noItemsLeadsToTheGachaPage() throws Exception {
		// A new session has no items, so the screen offers the gacha page instead of a deck.
		ItemDeckActivity a = open("new" + System.nanoTime());
		assertTrue("no-items dialog", Host.runUntil(8000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		Host.screenshot(a, "itemdeck-no-items");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(100);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(UI2MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("/member/gacha3.php", next.getStringExtra("loadUrl"));
		assertTrue(a.isFinishing());
	}
}
