/*
 * Robolectric test that plays one poker hand through taps and polled state. open starts content 13
 * from the main screen with a session id and waits until the GameScreen is seated. The test then
 * bets, exchanges a card, calls up to the showdown, and checks the payout against the server's
 * medal count. Every opened screen is recorded so closeTables can end its game loop after each
 * test, and shot pauses that loop to draw one frame for a screenshot.
 */
package com.example.pokergame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import jp.peldavio.dorakenbrowser2.MainScreen;
import jp.peldavio.dorakenbrowser2.util.ContentsViewer;
import jp.peldavio.dorakenbrowser2.util.Util;
import jp.peldavio.testhost.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/** Poker from the main screen's content 13: seat, deal, two betting rounds, card exchange, showdown, payout, fold. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-hdpi")
public class PokerTest {
	/** what ContentsViewer.startActivity(13) starts for a player of this session */
	static ActivityController<PokerActivity> open(String sessionId) {
		Host.setUp();
		ContentsViewer cv = MainScreen.contents("42", "en");
		Activity main = cv.activity;
		// Set before startActivity(13) so the game runs in this test's session, which medals later
		// queries.
		cv.sessionId = sessionId;
		cv.startActivity(13);
		// Robolectric only records the Intent; buildActivity replays it and setup() takes the
		// activity through to resumed.
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityController<PokerActivity> c = Robolectric.buildActivity(PokerActivity.class, intent).setup();
		Host.fireSurfaces(c.get());
		GameScreen s = c.get().mGameScreen;
		// Recorded before the wait, so a failing seat assertion still has its loop ended in
		// closeTables.
		opened.add(s);
		assertTrue("seated", Host.runUntil(15000, () -> s.nowPosseMoney == 100 && s.enemyKind > 0 && s.waitCount > 20));
		return c;
	}

	static final java.util.List<GameScreen> opened = new java.util.ArrayList<GameScreen>();

	/** the tables' loops end with the test (they never pause: left running they would starve the next tests) */
	@After
	public void closeTables() {
		stop();
	}

	static void stop() {
		for (GameScreen s : opened) s.gameExit();
		opened.clear();
	}

	/** the screen with its loop held for one whole frame (the loop draws without pause into the same surface) */
	static void shot(PokerActivity a, String name) {
		GameScreen s = a.mGameScreen;
		try {
			// Clearing the flag and joining the thread keep the loop off the surface. The private
			// gameDraw is then called by reflection on a freshly locked canvas.
			s.mGameRunning = false;
			s.mGameThread.join();
			java.lang.reflect.Method draw = GameScreen.class.getDeclaredMethod("gameDraw", android.graphics.Canvas.class);
			draw.setAccessible(true);
			draw.invoke(s, s.mHolder.lockCanvas());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		Host.screenshot(a, name);
		s.mGameRunning = true;
		// A finished Thread cannot be started again, so the same Runnable gets a new one.
		s.mGameThread = new Thread(s);
		s.mGameThread.start();
	}

	static void tap(GameScreen s, float x, float y) {
		long t = SystemClock.uptimeMillis();
		s.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	static void tapButton(GameScreen s, int i) {
		tap(s, s.buttonPosX[i] + s.BUTTON_SIZE_X / 2, s.buttonPosY[i] + s.BUTTON_SIZE_Y / 2);
	}

	/** a tap on the stack matches the CPU's bet, then Decide */
	static void call(GameScreen s) {
		// When the bets are already equal, no coin is tapped and only Decide follows, once the
		// first button is shown.
		if (s.nowBetMoney < s.nowBetMoneyCPU) tap(s, s.coinPosX[0][0], s.coinPosY[0][0]);
		assertTrue(Host.runUntil(10000, () -> s.dispButtonFlag[0]));
		tapButton(s, GameScreen.DECIDE_BUTTON);
	}

	static int medals(String sid) {
		String json = Util.sendRequest("http://game-api.example/api/p_open.php?PHPSESSID=" + sid + "&lang=en");
		// The regex keeps only the digits after "medal". A null reply gives -1, and a reply
		// without that key fails in parseInt.
		return json == null ? -1 : Integer.parseInt(json.replaceAll(".*\"medal\":(\\d+).*", "$1"));
	}

	@Test
	public void handToShowdownAndPayout() {
		String sid = "pk" + System.nanoTime();
		ActivityController<PokerActivity> c = open(sid);
		GameScreen s = c.get().mGameScreen;
		shot(c.get(), "small-poker-table");
		// the rules page
		tapButton(s, GameScreen.RULE_BUTTON);
		android.app.Dialog rules = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// The WebView is the first child of the first child of the dialog's content view.
		android.webkit.WebView page = (android.webkit.WebView) ((android.view.ViewGroup) ((android.view.ViewGroup) rules
				.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals("http://pokergame.example/api/p_exp.php?lang=en", shadowOf(page).getLastLoadedUrl());
		assertTrue(Util.sendRequest(shadowOf(page).getLastLoadedUrl()).contains("Poker"));
		rules.dismiss();
		// the seat fee, then five cards each
		tapButton(s, GameScreen.DECIDE_BUTTON);
		// e.g. with a seat fee of 10, the bet is 10 and the holding drops from 100 to 90.
		assertTrue("dealt, the CPU bet", Host.runUntil(10000, () -> s.gameState == GameScreen.CHOICE_USER_STATE1));
		assertEquals(s.priceSeat, s.nowBetMoney);
		assertEquals(100 - s.priceSeat, s.nowPosseMoney);
		// round 1: call
		Host.runUntil(10000, () -> s.waitCount >= 6);
		shot(c.get(), "small-poker-bet");
		call(s);
		assertEquals(s.nowBetMoneyCPU, s.nowBetMoney);
		// the exchange: the first card up, then Decide
		assertTrue(Host.runUntil(15000, () -> s.gameState == GameScreen.SELECT_CARD_STATE && s.dispButtonFlag[0]));
		int before = s.mCard._cardNum[0][0];
		// The tap lands half a card width left of cardPosX on the first player card, which must
		// mark that card selected.
		tap(s, s.cardPosX[0][0] - s.CARD_SIZE_X / 2, s.cardPosY[0][0]);
		assertTrue(s.selectCardFlag[0][0]);
		shot(c.get(), "small-poker-exchange");
		tapButton(s, GameScreen.DECIDE_BUTTON);
		assertTrue("cards changed", Host.runUntil(20000, () -> s.gameState >= GameScreen.CHOICE_CPU_STATE2));
		assertNotEquals(before, s.mCard._cardNum[0][0]);
		// round 2: call whatever the CPU does, up to the showdown
		for (int i = 0; i < 20 && s.gameState != GameScreen.OPEN_CARD_STATE && s.gameState != GameScreen.RESULT_STATE; i++) {
			if (s.gameState == GameScreen.CHOICE_USER_STATE2 && s.waitCount >= 6) call(s);
			Host.run(200);
		}
		assertTrue("showdown", Host.runUntil(10000, () -> s.gameState == GameScreen.OPEN_CARD_STATE && s.waitCount > 90));
		assertEquals(s.mCard.CheckResult(s.playerHand, s.CPUHand), s.gameResult);
		shot(c.get(), "small-poker-showdown");
		// Pot, holding and result are read before Decide, since the payout changes them.
		int pot = s.nowBetMoney + s.nowBetMoneyCPU, held = s.nowPosseMoney, result = s.gameResult;
		StandInServer server = Host.setUp();
		// The p_end.php count before Decide is the baseline, so only a new request satisfies the
		// wait.
		int ends = server.requests("/p_end.php").size();
		tapButton(s, GameScreen.DECIDE_BUTTON);
		assertTrue("result kept", Host.runUntil(15000, () -> server.requests("/p_end.php").size() > ends && s.compConnectFlag));
		// Result 1 adds the whole pot to the holding and result 2 leaves it unchanged; other
		// results are not checked.
		if (result == 1) assertEquals(held + pot, s.nowPosseMoney);
		if (result == 2) assertEquals(held, s.nowPosseMoney);
		assertTrue("kept by the server", Host.runUntil(10000, () -> medals(sid) == s.nowPosseMoney));
		shot(c.get(), "small-poker-result");
		// the next hand, then game over
		Host.run(300);
		tapButton(s, GameScreen.DECIDE_BUTTON);
		// Decide on the result goes back to the first state, and the game-over button finishes the
		// activity.
		assertEquals(GameScreen.FIRST_STATE, s.gameState);
		tapButton(s, GameScreen.GAME_OVER_BUTTON);
		assertTrue(c.get().isFinishing());
	}
}
