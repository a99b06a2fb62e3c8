/*
 * Drives the slot machine through one full game and checks that the medal count the screen shows
 * matches what the server holds. open starts the activity that content 12 launches for a given
 * session id, and the test then works the machine only through touch events made by tap. tap reads
 * the machine's private draw offset through field, so that tap positions follow the screen. medals
 * asks the server directly for the session's balance, which the last checks compare with the
 * screen.
 */
package com.example.slot_prot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import jp.peldavio.dorakenbrowser2.MainScreen;
import jp.peldavio.dorakenbrowser2.util.ContentsViewer;
import jp.peldavio.dorakenbrowser2.util.Util;
import jp.peldavio.testhost.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** The slot machine from the main screen's content 12: bet, lever, the three stops, the payout the server keeps, exit. */
@RunWith(RobolectricTestRunner.class)
public class SlotTest {
	/** what ContentsViewer.startActivity(12) starts for a player of this session */
	static ActivityController<MainActivity> open(String sessionId) {
		// The server is prepared before the main screen is built, so the launched activity talks
		// to it from its first request.
		Host.setUp();
		ContentsViewer cv = MainScreen.contents("42", "en");
		Activity main = cv.activity;
		cv.sessionId = sessionId;
		// The resulting intent is only queued on the main activity, so it is read back from its
		// shadow and built by hand.
		cv.startActivity(12);
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
		Host.fireSurfaces(c.get());
		return c;
	}

	static Object field(Object o, String name) {
		try {
			// getDeclaredField searches only the runtime class itself, so a field inherited from a
			// superclass throws, wrapped as IllegalStateException.
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** a tap at the centre of a rectangle of the machine (machine space: the screen less the draw offset) */
	static void tap(GameScreen s, Rect r) {
		// Rects are kept in machine space, so the draw offset is added: a centre of (50,60) with
		// mDrawX 10 and mDrawY 20 becomes a touch at (60,80).
		int x = r.centerX() + (Integer) field(s.mSlotMachine, "mDrawX"), y = r.centerY() + (Integer) field(s.mSlotMachine, "mDrawY");
		long t = SystemClock.uptimeMillis();
		// Only ACTION_UP is sent; no down event comes first.
		s.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	static int medals(String sid) {
		String json = Util.sendRequest("http://slot-api.example/api/slot_open.php?PHPSESSID=" + sid);
		// The regex keeps only the digits after "medal":, so a reply of {"medal":102} gives 102,
		// while a null reply gives -1.
		return json == null ? -1 : Integer.parseInt(json.replaceAll(".*\"medal\":(\\d+).*", "$1"));
	}

	@Test
	public void betLeverStopsAndPayout() {
		String sid = "sl" + System.nanoTime();
		StandInServer server = Host.setUp();
		ActivityController<MainActivity> c = open(sid);
		GameScreen s = c.get().mGameScreen;
		SlotMachine m = s.mSlotMachine;
		assertTrue("medals loaded " + s.mGameStatus + " " + s.getCoinNum(), Host.runUntil(15000, () -> s.mGameStatus == GameScreen.GAMESTATE_WAIT && s.getCoinNum() == 100));
		// Four coin taps with 100 medals leave 97, because a bet stops growing after three.
		for (int i = 0; i < 4; i++) tap(s, m.mCoinInRect);
		assertEquals("three medals at most", 97, s.getCoinNum());
		Host.screenshot(c.get(), "small-slot-bet");
		tap(s, m.mLeverRect);
		assertTrue("spinning", Host.runUntil(15000, () -> m.getStatus() == SlotMachine.SlotState.SLOT_STATE_ROLLING));
		Host.screenshot(c.get(), "small-slot-spin");
		// The count is taken before the stops, so the wait below sees only a slot_end request made
		// by this spin.
		int ends = server.requests("/slot_end.php").size();
		for (Rect stop : (Rect[]) field(m, "mStopButtonRectList")) {
			tap(s, stop);
			// Each stop is given time to register before the next reel is stopped.
			Host.run(100);
		}
		assertTrue("stopped, result sent", Host.runUntil(25000, () -> server.requests("/slot_end.php").size() > ends));
		// The payout is read once the result has been sent, and before the next game can reset it.
		int paid = m.mResultCoinNum;
		assertTrue("paid out, next game", Host.runUntil(15000, () -> s.mGameStatus == GameScreen.GAMESTATE_WAIT));
		Host.screenshot(c.get(), "small-slot-result");
		assertEquals(97 + paid, s.getCoinNum());
		// The server's balance is polled until it catches up with the screen's 97 plus the payout.
		assertTrue("kept by the server", Host.runUntil(10000, () -> medals(sid) == 97 + paid));
		// the help page
		tap(s, m.mHelpButtonRect);
		android.app.Dialog help = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		android.webkit.WebView page = (android.webkit.WebView) ((android.view.ViewGroup) ((android.view.ViewGroup) help
				.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals("http://slot-help.example/api/slot_exp.php?lang=en", shadowOf(page).getLastLoadedUrl());
		assertTrue(Util.sendRequest(shadowOf(page).getLastLoadedUrl()).contains("Slot"));
		help.dismiss();
		// exit asks first
		tap(s, m.mExitButtonRect);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(100);
		assertTrue(c.get().isFinishing());
		s.gameExit();
	}
}
