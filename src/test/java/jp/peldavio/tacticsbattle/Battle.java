package jp.peldavio.tacticsbattle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.peldavio.dorakenbrowser2.MainScreen;
import jp.peldavio.dorakenbrowser2.util.ContentsViewer;
import jp.peldavio.testhost.Host;
import jp.peldavio.testhost.ShadowCanvasSurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** One tactics battle started the way ContentsViewer.setArgsMatching starts it (game 1), driven under Robolectric. */
final class Battle {
	final MainActivity a;
	/** real ms given to each 100 ms of game clock: 25 runs the game 4 times as fast, 100 at its own pace */
	long pace = 25;
	/**
	 * The last battle built; end() stops only that one.
	 */
	private static Battle current;

	/** me / enemy as the match poll gives them (enemy 0 = the CPU); lang = configLang */
	Battle(int me, int enemy, int myPort, int enemyPort, int lang) {
		this(extras(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), me, enemy, myPort, enemyPort, lang));
	}

	/** the intent ContentsViewer.setArgsMatching starts game 1 with */
	Battle(Intent intent) {
		// Host set-up comes before the activity is built.
		Host.setUp();
		a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		Host.fireSurfaces(a);
		// Remembered so end() can quit this game after the test.
		current = this;
	}

	/** the extras setArgsMatching puts, for a match the test sets up itself */
	static Intent extras(Intent intent, int me, int enemy, int myPort, int enemyPort, int lang) {
		// 0 gives "ja", any other value "en"; configLang keeps the number itself.
		intent.putExtra("lang", lang == 0 ? "ja" : "en");
		intent.putExtra("configLang", lang);
		// Four slots each, only the first two filled: this player, then the enemy.
		intent.putExtra("userId", new int[] { me, enemy, 0, 0 });
		intent.putExtra("port", new int[] { myPort, enemyPort, 0, 0 });
		intent.putExtra("localIp", new String[] { "127.0.0.1", "127.0.0.1", null, null });
		intent.putExtra("globalIp", new String[] { "127.0.0.1", "127.0.0.1", null, null });
		intent.putExtra("winPointEnable", 0);
		return intent;
	}

	/** the match-making of game 1 from the screen that offers it (ContentsViewer); returns the game's intent */
	static Intent matched(String customerId) {
		Host.setUp();
		ContentsViewer cv = MainScreen.contents(customerId, "en");
		Activity screen = cv.activity;
		cv.showDialogMatchingStart("http://app.example/matching_start.php?game=1");
		Intent[] next = new Intent[1];
		assertTrue("matched", Host.runUntil(10000, () -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null));
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** after a test: the game's threads stop, as on leaving the game */
	static void end() {
		// quitGame runs only for a game not yet exited; clearing current makes a second end() do
		// nothing.
		if (current != null && !current.a.Exit) current.a.quitGame(true);
		current = null;
	}

	GameMain game() {
		return a.getGameMain();
	}

	/** game clock steps of 100 ms, each given pace ms of real time for the game's own threads (a loop tick is 33 ms) */
	boolean until(long maxMs, BooleanSupplier done) {
		// Checks before every step and once after the last; maxMs 1000 at pace 25 is 10 steps, 1 s
		// of game clock for about 250 ms of sleep.
		for (long t = 0; t < maxMs; t += 100) {
			if (done.getAsBoolean()) return true;
			// Advances the main looper's clock by 100 ms, running what comes due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(pace);
		}
		return done.getAsBoolean();
	}

	void play(long ms) {
		until(ms, () -> false);
	}

	void tap(int x, int y) {
		swipe(x, y, x, y);
	}

	void swipe(int x0, int y0, int x1, int y1) {
		long t = SystemClock.uptimeMillis();
		a.getScreen().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		a.getScreen().dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
		play(500); // the view ignores touches within 400 ms of the last one
	}

	int cell() {
		return game().getFieldCellWidth();
	}

	void tapCell(int col, int row) {
		// The field starts at the top of the view; the tap lands in the cell's centre.
		tap(fieldX() + col * cell() + cell() / 2, row * cell() + cell() / 2);
	}

	int fieldX() {
		// The field is centred: width 480, cells 48 wide and 9 columns give (480 - 432) / 2 = 24.
		return (a.getScreen().getWidth() - cell() * game().getFieldCellCols()) / 2;
	}

	/** the buttons below the field: column 2.5 or 1.125 icons from the field's right edge, row 0.25 or 1.75 icons down */
	void tapButton(double fromRight, double down) {
		// An icon is a tenth of the field's width: a field 432 wide gives 43.
		int icon = cell() * game().getFieldCellCols() / 10;
		int right = fieldX() + cell() * game().getFieldCellCols();
		tap((int) (right - icon * fromRight) + icon / 2, (int) (game().getFieldHeight() + icon * down) + icon / 2);
	}

	/** taps the component under the field view (item bar, talk panel) whose tag is the given one */
	boolean tapTagged(ScreenComponentContainer in, int x, int y, Object tag) {
		// Depth first in list order; a container's offset is added to its children's positions,
		// and the first visible match is tapped.
		for (ScreenComponent c : in._component_list) {
			if (tag.equals(c.getTag()) && c.isVisible()) {
				tap(x + in._x + c._x + c.getWidth() / 2, y + in._y + c._y + c.getHeight() / 2);
				return true;
			}
			// A hidden container is not searched.
			if (c instanceof ScreenComponentContainer && c.isVisible() && tapTagged((ScreenComponentContainer) c, x + in._x, y + in._y, tag)) return true;
		}
		return false;
	}

	/** a screenshot taken just after the game loop has posted a whole frame */
	void shot(String name) {
		frame();
		Host.screenshot(a, "tactics-" + name);
	}

	/** waits for the game loop to post a whole frame; returns it */
	android.graphics.Bitmap frame() {
		ShadowCanvasSurfaceView.CanvasHolder h = (ShadowCanvasSurfaceView.CanvasHolder) a.getScreen().getHolder();
		// Up to 1000 sleeps of 1 ms for the frame count to change; the last bitmap is returned
		// even if no new frame came.
		for (int f = h.frames, i = 0; h.frames == f && i < 1000; i++) sleep(1);
		return h.bitmap;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so the caller can still see it; the sleep is cut
			// short.
			Thread.currentThread().interrupt();
		}
	}
}
