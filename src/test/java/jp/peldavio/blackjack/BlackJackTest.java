/*
 * Plays blackjack from a newly opened table through bet, deal, the player's moves, the dealer's
 * turn and the payout, and checks the two rule-page cases. Every table that open creates is
 * recorded in opened, and the @After hook stops and joins each table's loop, whatever a test left
 * running. The loop draws without pause, so shot halts it, draws a single frame itself, takes the
 * screenshot and then restarts the loop on a fresh thread. All input is ACTION_UP touches aimed at
 * positions the screen exposes for coins, buttons and commands. medals reads the session's balance
 * from the server so the test can compare it with the screen's count.
 */
package jp.peldavio.blackjack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.peldavio.dorakenbrowser2.MainScreen;
import jp.peldavio.dorakenbrowser2.util.ContentsViewer;
import jp.peldavio.testhost.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Blackjack from the main screen's content 14: bet, deal, hit/stand, the dealer's play and the payout the server keeps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-hdpi")
public class BlackJackTest {
	/** what ContentsViewer.startActivity(14) starts for a player of this session */
	static ActivityController<BlackJackActivity> open(String sessionId) {
		Host.setUp();
		ContentsViewer cv = MainScreen.contents("42", "en");
		Activity main = cv.activity;
		cv.sessionId = sessionId;
		cv.startActivity(14);
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityController<BlackJackActivity> c = Robolectric.buildActivity(BlackJackActivity.class, intent).setup();
		Host.fireSurfaces(c.get());
		// Recording the screen here is what lets closeTables reach the loop after any test that
		// called open.
		opened.add(c.get().mMenuScreen);
		return c;
	}

	/**
	 * This list is static and shared by all tests, and stop empties it once every recorded loop
	 * has been joined.
	 */
	static final java.util.List<MenuScreen> opened = new java.util.ArrayList<MenuScreen>();

	/** the tables' loops end with the test (they never pause: left running they would starve the next tests) */
	@After
	public void closeTables() throws InterruptedException {
		stop();
	}

	static void stop() throws InterruptedException {
		for (MenuScreen s : opened) {
			// The flag is cleared before join. join waits for the thread to end, and the loop ends
			// only after it sees the flag.
			s.mGameRunning = false;
			s.mGameThread.join();
		}
		opened.clear();
	}

	/** the screen with its loop held for one whole frame (the loop draws without pause into the same surface) */
	static void shot(BlackJackActivity a, String name) {
		MenuScreen s = a.mMenuScreen;
		try {
			s.mGameRunning = false;
			s.mGameThread.join();
			java.lang.reflect.Method draw = MenuScreen.class.getDeclaredMethod("gameDraw", android.graphics.Canvas.class);
			draw.setAccessible(true);
			// gameDraw is private, so it is called through reflection, on the canvas lockCanvas
			// returns from the screen's own holder.
			draw.invoke(s, s.mHolder.lockCanvas());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		Host.screenshot(a, name);
		s.mGameRunning = true;
		// A Thread that has ended cannot be started again, so a new one is made around the same
		// screen.
		s.mGameThread = new Thread(s);
		s.mGameThread.start();
	}

	static void tap(MenuScreen s, float x, float y) {
		long t = SystemClock.uptimeMillis();
		s.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	static void tapButton(MenuScreen s, int i) {
		// Aims at the button's centre: a button at (100,200) of size (80,40) is tapped at
		// (140,220).
		tap(s, s.buttonPos[i].x + s.buttonSize.x / 2, s.buttonPos[i].y + s.buttonSize.y / 2);
	}

	static void tapCommand(MenuScreen s, int j) {
		tap(s, s.commandPos[0][j].x, s.commandPos[0][j].y);
	}

	@Test
	public void betDealStandAndPayout() {
		String sid = "bj" + System.nanoTime();
		ActivityController<BlackJackActivity> c = open(sid);
		MenuScreen s = c.get().mMenuScreen;
		assertTrue("medals loaded", Host.runUntil(15000, () -> s.posseCoin == 100 && !s.connectPHPFlag));
		// two coins from the stack onto the bet, then deal
		PointF stack = s.FIRST_COIN_POS[0];
		for (int i = 0; i < 2; i++) {
			tap(s, stack.x + s.coinSize.x / 2, stack.y + s.coinSize.y / 2);
			// Each coin tap gets 400 ms to be taken before the next one.
			Host.run(400);
		}
		assertEquals(2, s.betCoin);
		shot(c.get(), "small-blackjack-bet");
		tapButton(s, s.DECIDE_BUTTON);
		assertTrue("dealt", Host.runUntil(15000, () -> s.menuState == s.GAME_STATE));
		assertEquals(2, s.playerCardNum[0]);
		shot(c.get(), "small-blackjack-deal");
		// hit while the hand can't go over, then stand (or the only command offered: even money / insurance)
		for (int round = 0; round < 8 && s.menuState == s.GAME_STATE; round++) {
			// Each round waits until the hand is over, or until play is back at FIRST_STATE with
			// no server call pending. After 8 rounds the loop stops regardless.
			if (!Host.runUntil(10000, () -> s.menuState != s.GAME_STATE || s.gameState == s.FIRST_STATE && !s.connectPHPFlag)) break;
			if (s.menuState != s.GAME_STATE) break;
			// Stay is preferred, then even money, then insurance, so a command is still chosen
			// when stay is not offered.
			int cmd = s.dispCommandFlag[0][s.STAY_COMMAND] ? s.STAY_COMMAND : s.dispCommandFlag[0][s.EVEN_MONEY_COMMAND] ? s.EVEN_MONEY_COMMAND : s.INSURANCE_COMMAND;
			// Hitting only below 12 means one more card of value 10 or less stays within 21.
			if (s.dispCommandFlag[0][s.HIT_COMMAND] && s.mCard.GetSumCardNum(false, 0) < 12) cmd = s.HIT_COMMAND;
			tapCommand(s, cmd);
			tapButton(s, s.DECIDE_BUTTON);
			Host.run(300);
		}
		assertTrue("dealer played, result", Host.runUntil(10000, () -> s.menuState == s.RESULT_STATE && s.dispButtonFlag[s.DECIDE_BUTTON]));
		int dealer = s.mCard.GetSumCardNum(true, 0), player = s.mCard.GetSumCardNum(false, 0);
		assertTrue("the dealer draws to 17", dealer >= 17 || player > 21);
		shot(c.get(), "small-blackjack-result");
		// gameResult 0 pays 4 on the 2-coin bet, or 5 for a blackjack taken without even money.
		// Result 2 returns the bet and any other result pays nothing, so a plain win gives 100 - 2
		// + 4 = 102.
		int win = s.gameResult[0] == 0 ? (s.mCard.CheckBlackJackFlag(false, 0) && !s.evenMoneyFlag ? 5 : 4) : s.gameResult[0] == 2 ? 2 : 0;
		// The balance is checked only without insurance, because an insurance bet changes it apart
		// from this payout.
		if (s.insuranceCoin == 0) assertEquals(100 - 2 + win, s.posseCoin);
		// the server keeps what the game reports
		assertTrue(Host.runUntil(10000, () -> s.posseCoin == medals(sid)));
		// the next round, then quit
		tapButton(s, s.DECIDE_BUTTON);
		Host.run(200);
		assertEquals(s.FIRST_STATE, s.menuState);
		tapButton(s, s.GAMEOVER_BUTTON);
		assertTrue(c.get().isFinishing());
		// the screen goes away: the table's loop ends with it
		s.surfaceDestroyed(s.getHolder());
		assertTrue(Host.runUntil(2000, () -> !s.mGameThread.isAlive()));
	}

	/** the medals the stand-in holds for the session's player, as b_open.php answers them */
	static int medals(String sid) {
		String json = jp.peldavio.dorakenbrowser2.util.Util.sendRequest("http://game-server.example/api/b_open.php?PHPSESSID=" + sid);
		// The reply is parsed the same way as in the slot test: null gives -1.
		return json == null ? -1 : Integer.parseInt(json.replaceAll(".*\"medal\":(\\d+).*", "$1"));
	}

	@Test
	public void rulesShowTheHelpPage() {
		ActivityController<BlackJackActivity> c = open("bjr" + System.nanoTime());
		MenuScreen s = c.get().mMenuScreen;
		assertTrue(Host.runUntil(15000, () -> s.helpText != null && s.posseCoin == 100));
		tapButton(s, s.RULE_BUTTON);
		assertEquals("the button sounds once", 1, shadowOf(c.get().mSoundPool).getResourcePlaybacks(R.raw.button).size());
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		ViewGroup page = (ViewGroup) ((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertTrue(((TextView) page.getChildAt(0)).getText().toString().startsWith("Blackjack"));
		Host.screenshot(c.get(), "small-blackjack-rules");
		// The loop is only told to stop here; the @After hook joins it.
		s.mGameRunning = false;
	}

	@Test
	public void rulesWithoutTheHelpPageStillOpen() {
		StandInServer server = Host.setUp();
		// The help page answers 503 for this test, so the rules button is pressed after its fetch
		// has failed.
		server.route("game-server.example/app/game/help.php", r -> standin.Reply.status(503, "down"));
		try {
			ActivityController<BlackJackActivity> c = open("bjd" + System.nanoTime());
			MenuScreen s = c.get().mMenuScreen;
			// The wait needs both the medals loaded and a request for help.php already made.
			assertTrue(Host.runUntil(15000, () -> s.posseCoin == 100 && !server.requests("/help.php").isEmpty()));
			// Gives the failed reply time to be handled before the button is pressed.
			Host.run(500);
			tapButton(s, s.RULE_BUTTON);
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			s.mGameRunning = false;
		} finally {
			// The SmallRoutes routes are registered again in finally, so this happens even when an
			// assertion fails.
			new standin.SmallRoutes().register(server);
		}
	}
}
