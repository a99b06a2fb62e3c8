/*
 * Test helper for the boss raid. It builds a TacticsBossMainActivity from the intent that game 7's
 * match-making starts, either from the main screen or from ContentsViewer for one customer id. It
 * then waits until play begins and the opening talk panel has slid away. A test then advances time
 * with run or until, which also draw the view to an off-screen canvas and keep held players at 0
 * AP. Touches go in as screen pixels worked out by cell and at, and private fields are read or
 * written with get and set. Every Raid goes into a static list so that closeAll can destroy its
 * activity after each test.
 */
package jp.peldavio.tacticsboss;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;


import jp.peldavio.dorakenbrowser2.MainScreen;
import jp.peldavio.dorakenbrowser2.util.ContentsViewer;
import jp.peldavio.testhost.Host;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Test helper: match game 7 from the main screen (or ContentsViewer for a given player), run the raid with its view drawn, tap the screen. */
final class Raid {
	final TacticsBossMainActivity a;
	final ActivityController<TacticsBossMainActivity> controller;
	/**
	 * Shared by all Raids in the JVM and emptied only by closeAll, so a test that skips closeAll
	 * leaves its activities running into the next test.
	 */
	private static final java.util.List<Raid> open = new java.util.ArrayList<Raid>();
	private final Canvas canvas;
	/** players kept from acting (their AP held at 0) while a test aims at them */
	final java.util.Set<TacticsBossPlayer> held = new java.util.HashSet<TacticsBossPlayer>();

	/** what ContentsViewer.showDialogMatchingStart starts for game 7 when no other player is matched */
	static Intent matchIntent(String customerId) {
		Host.setUp();
		ContentsViewer cv = MainScreen.contents(customerId, "en");
		Activity a = cv.activity;
		cv.configLang = 1;
		cv.showDialogMatchingStart("http://app.example/matching_start.php?game=7");
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the intent it found; polling stops at the
		// first started activity.
		assertTrue("matched", Host.runUntil(10000, () -> (next[0] = Shadows.shadowOf(a).getNextStartedActivity()) != null));
		return next[0];
	}

	/** a registered device's classic main screen, and its link to game 7: match-making, then the raid intent */
	static Intent fromMainScreen() {
		Host.setUp();
		// the main screen's looping music: long enough that no test reaches its end
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		Activity main = MainScreen.open();
		Host.screenshot(main, "tacticsboss-main");
		Intent match = MainScreen.match(main, 7);
		assertEquals(TacticsBossMainActivity.class.getName(), match.getComponent().getClassName());
		return match;
	}

	/** the raid a player starts from the main screen, up to play (READY/GO over) */
	Raid() {
		this(fromMainScreen());
	}

	/** the raid of the given player (its stand-in status and items follow from the id), up to play */
	Raid(String customerId) {
		this(matchIntent(customerId));
	}

	/** the raid the match starts, up to play */
	Raid(Intent match) {
		// setup() takes the activity through create, start, resume and visible before the view's
		// size is read below.
		controller = Robolectric.buildActivity(TacticsBossMainActivity.class, match).setup();
		a = controller.get();
		open.add(this);
		TacticsBossMainView v = a.getMainView();
		// A bitmap of the view's size that frames are drawn into; nothing is shown.
		canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
		assertTrue("play starts", until(30000, a::isOnGame));
		// the talk panel opens at the start and slides back down after 4 s
		Object talk = get(a.getContentsView().getDisplay(), "_talk_panel");
		assertTrue(until(8000, () -> (Integer) get(talk, "_slide_status") == 0));
	}

	/** runs the looper and the real clock, drawing a frame each 30 ms as the view's thread asks */
	void run(long ms) {
		// Steps of 30 ms until ms is reached, so the time rounds up: run(100) makes four steps,
		// 120 ms.
		for (long t = 0; t < ms; t += 30) {
			// Zeroing AP before every step keeps held players from acting, whatever AP they gained
			// in the step before.
			for (TacticsBossPlayer p : held) p.setAP(0);
			Host.run(30);
			a.getMainView().draw(canvas);
		}
	}

	boolean until(long ms, java.util.function.BooleanSupplier done) {
		// Checks before each 60 ms run and once more at the end. A condition already true costs no
		// time, and one that turns true in the last step still passes.
		for (long t = 0; t < ms; t += 60) {
			if (done.getAsBoolean()) return true;
			run(60);
		}
		return done.getAsBoolean();
	}

	TacticsBossGameModel model() {
		return a.getGameProcesser().getGame();
	}

	TacticsBossPlayer me() {
		return model().getPlayerByID(a.getPlayerID());
	}

	TacticsBossPlayer boss() {
		return model().getPlayerByID(a.getBossID());
	}

	/** a touch from (x, y) to (x2, y2) in screen pixels */
	void touch(int x, int y, int x2, int y2) {
		long t = SystemClock.uptimeMillis();
		TacticsBossMainView v = a.getMainView();
		// The events are only stamped 50 and 100 ms apart, and no time passes between dispatches;
		// run(60) afterwards lets the game handle the touch.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x2, y2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
		run(60);
	}

	/** a touch down at the first point, moves through the middle ones, up at the last (screen pixels) */
	void drag(int[]... p) {
		long t = SystemClock.uptimeMillis();
		TacticsBossMainView v = a.getMainView();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0][0], p[0][1], 0));
		// Needs at least two points. Moves are stamped 50 ms apart and the up at 50 ms times the
		// point count, so four points give down at t, moves at t+50 and t+100, and up at t+200.
		for (int i = 1; i < p.length - 1; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, p[i][0], p[i][1], 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * p.length, MotionEvent.ACTION_UP, p[p.length - 1][0], p[p.length - 1][1], 0));
		run(60);
	}

	void tap(int[] p) {
		touch(p[0], p[1], p[0], p[1]);
	}

	/** screen centre of a board cell */
	int[] cell(int col, int row) {
		TacticsBossDisplayView d = a.getContentsView().getDisplay();
		TacticsBossGameView g = d.getGameView();
		// Cell size comes from integer division of the game view. A 600-pixel width over 6 columns
		// is 100, so column 2 centres at 250 plus the display's and the game view's left offsets.
		int w = g.getWidth() / model().getFieldCols(), h = g.getHeight() / model().getFieldRows();
		return new int[] { d.getRect().left + g.getRect().left + col * w + w / 2, d.getRect().top + g.getRect().top + row * h + h / 2 };
	}

	/** screen centre of a component, given with the containers it sits in (outermost first, below the contents view) */
	int[] at(TacticsBossScreenComponent... path) {
		int x = 0, y = 0;
		// Every container but the last adds its top-left offset, and the last one's rect gives the
		// centre. A display at left 10, a panel at 20 and a button spanning 0..40 give x 50.
		for (int i = 0; i < path.length - 1; i++) {
			x += path[i].getRect().left;
			y += path[i].getRect().top;
		}
		Rect r = path[path.length - 1].getRect();
		return new int[] { x + r.centerX(), y + r.centerY() };
	}

	/** a private member of the game's screen objects */
	static Object get(Object o, String name) {
		try {
			// getDeclaredField looks only at the object's own class, so a field declared in a
			// superclass ends in IllegalStateException.
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void set(Object o, String name, Object value) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** ends the raids a test started, so that their game threads stop (the activity's onDestroy) */
	static void closeAll() {
		for (Raid r : open) {
			// Activities already destroyed are skipped, so closeAll can run twice in one test, as
			// TacticsBossLoseTest does.
			if (!r.a.isDestroyed()) r.controller.pause().stop().destroy();
		}
		open.clear();
	}
}
