/*
 * Checks the card arithmetic directly on Card objects that hands builds, then drives MenuScreen
 * through a running BlackJackActivity opened with BlackJackTest.open. It calls the result check by
 * reflection, forces an insurance payout by restarting the game thread in the result state, and
 * plays a fold through taps. Each table is stopped after its test.
 */
package jp.peldavio.blackjack;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import jp.peldavio.testhost.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The sums, pairs and results that the blackjack table rests on, and the fold that gives half the bet back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-hdpi")
public class BlackJackRulesTest {
	/** cards as the table deals them: mark 1..4 times 100 plus the number 1 (ace) .. 13 */
	static Card hands(int[] dealer, int[]... player) {
		Card c = new Card(null);
		c.InitCard();
		// Only the first dealer.length slots are overwritten, and the later slots keep what
		// InitCard left, so callers pass just the cards each hand holds.
		System.arraycopy(dealer, 0, c.dealersCardNum, 0, dealer.length);
		// Argument h of the varargs fills playerCardNum[h], and no test here passes more than one
		// player hand.
		for (int h = 0; h < player.length; h++) System.arraycopy(player[h], 0, c.playerCardNum[h], 0, player[h].length);
		return c;
	}

	@After
	public void closeTables() throws InterruptedException {
		// Runs after every test, passed or failed, so a table opened by one test is not left
		// running into the next.
		BlackJackTest.stop();
	}

	@Test
	public void acesCountOneOrElevenFacesTen() {
		// The dealer's 101 is an ace and 413 a 13, counted as 11 + 10 = 21.
		assertEquals(21, hands(new int[] { 101, 413 }).GetSumCardNum(true, 0));
		assertEquals(12, hands(new int[] { 0 }, new int[] { 101, 201 }).GetSumCardNum(false, 0));
		// Two aces and a 9 make 1 + 1 + 9 = 11, and one ace raised to 11 gives 21.
		assertEquals(21, hands(new int[] { 0 }, new int[] { 101, 201, 309 }).GetSumCardNum(false, 0));
		// Counting the ace as 11 would make 11 + 6 + 10 = 27, so it counts 1 and the sum is 17.
		assertEquals(17, hands(new int[] { 101, 206, 313 }).GetSumCardNum(true, 0));
		// With no ace to lower, 10 + 10 + 5 = 25 is returned as it is, above 21.
		assertEquals(25, hands(new int[] { 0 }, new int[] { 111, 212, 305 }).GetSumCardNum(false, 0));
		// a natural is two cards: ace and a ten-valued card
		assertTrue(hands(new int[] { 0 }, new int[] { 112, 401 }).CheckBlackJackFlag(false, 0));
		assertFalse(hands(new int[] { 0 }, new int[] { 105, 401, 205 }).CheckBlackJackFlag(false, 0));
		// ten-valued cards make a pair to split; the second card moves to the second hand
		Card split = hands(new int[] { 0 }, new int[] { 110, 413 });
		assertTrue(split.CheckSpritFlag(false));
		split.ExeSpritProcess();
		assertEquals(413, split.playerCardNum[1][0]);
		// After the split the first hand keeps only 110, which sums to 10.
		assertEquals(10, split.GetSumCardNum(false, 0));
		// A 9 against a king: the values differ, so there is no split.
		assertFalse(hands(new int[] { 0 }, new int[] { 109, 413 }).CheckSpritFlag(false));
	}

	@Test
	public void resultsOfTheHands() throws Exception {
		// The nanoTime suffix gives each run a fresh id.
		ActivityController<BlackJackActivity> c = BlackJackTest.open("bjx" + System.nanoTime());
		MenuScreen s = c.get().mMenuScreen;
		// The loop flag is cleared before CheckResult is called directly on each hand set below.
		s.mGameRunning = false;
		// Fetched with getDeclaredMethod and opened with setAccessible, so it is reached whatever
		// its access.
		Method result = MenuScreen.class.getDeclaredMethod("CheckResult", int.class);
		result.setAccessible(true);
		int[][][] cases = { // dealer, player, expected (0 win, 1 lose, 2 draw)
				{ { 110, 206, 309 }, { 110, 208 }, { 0 } }, // the dealer goes over
				{ { 110, 207 }, { 110, 208, 305 }, { 1 } }, // the player goes over
				{ { 110, 208 }, { 209, 309 }, { 2 } }, // 18 each
				{ { 110, 205, 306 }, { 101, 212 }, { 0 } }, // a natural beats 21 in three cards
				{ { 101, 212 }, { 101, 312 }, { 2 } }, // two naturals
				{ { 110, 209 }, { 110, 208 }, { 1 } }, // 19 beats 18
		};
		for (int[][] k : cases) {
			s.mCard = hands(k[0], k[1]);
			// The deepToString message names the failing row, and invoke's boxed int is compared
			// with the boxed expectation.
			assertEquals(java.util.Arrays.deepToString(k), k[2][0], result.invoke(s, 0));
		}
	}

	@Test
	public void insuranceAgainstANaturalPaysTwoToOne() throws InterruptedException {
		ActivityController<BlackJackActivity> c = BlackJackTest.open("bji" + System.nanoTime());
		MenuScreen s = c.get().mMenuScreen;
		// Waits until the starting balance of 100 has arrived and no server exchange is in
		// progress.
		assertTrue(Host.runUntil(15000, () -> s.posseCoin == 100 && !s.connectPHPFlag));
		// the table held while a bet of 2, insured with 1, meets the dealer's natural
		s.mGameRunning = false;
		// join waits for the running loop to end before its fields are changed.
		s.mGameThread.join();
		s.mCard = hands(new int[] { 101, 213 }, new int[] { 110, 209 });
		s.betCoin = 2;
		s.insuranceCoin = 1;
		// 97 is the start of 100 less the bet of 2 and the insurance of 1.
		s.posseCoin = 97;
		s.processCount = 0;
		// With processCount 0 and RESULT_STATE, the new thread settles this round straight away
		// without playing it.
		s.menuState = s.RESULT_STATE;
		s.mGameRunning = true;
		// A finished Thread cannot be started again, so a new one runs s.
		s.mGameThread = new Thread(s);
		s.mGameThread.start();
		assertTrue(Host.runUntil(10000, () -> s.resultCount == 1));
		// the bet is lost; the insurance gives its coin back and two more
		assertEquals(3, s.getCoin);
	}

	@Test
	public void foldGivesHalfTheBetBack() {
		String sid = "bjf" + System.nanoTime();
		ActivityController<BlackJackActivity> c = BlackJackTest.open(sid);
		MenuScreen s = c.get().mMenuScreen;
		assertTrue(Host.runUntil(15000, () -> s.posseCoin == 100 && !s.connectPHPFlag));
		for (int i = 0; i < 4; i++) {
			// Taps the middle of the coin image at FIRST_COIN_POS[0], then lets 400 ms pass before
			// the next tap.
			BlackJackTest.tap(s, s.FIRST_COIN_POS[0].x + s.coinSize.x / 2, s.FIRST_COIN_POS[0].y + s.coinSize.y / 2);
			Host.run(400);
		}
		BlackJackTest.tapButton(s, s.DECIDE_BUTTON);
		assertTrue(Host.runUntil(15000, () -> s.menuState == s.GAME_STATE && !s.connectPHPFlag));
		BlackJackTest.tapButton(s, s.FOLD_BUTTON);
		assertTrue("asked first", s.dispDialogFlag);
		BlackJackTest.tap(s, s.dialogPosX[MenuScreen.DIALOG_YES] + s.DIALOG_BUTTON_X / 2, s.dialogPosY[MenuScreen.DIALOG_YES] + s.DIALOG_BUTTON_Y / 2);
		assertTrue(Host.runUntil(10000, () -> !s.connectPHPFlag));
		// If each tap put one coin down, the bet is 4 and half of it is 2, so 100 - 4 + 2 = 98.
		assertEquals(98, s.posseCoin);
		// Polls the server's medal count for this id until it shows the same 98.
		assertTrue("kept by the server", Host.runUntil(10000, () -> BlackJackTest.medals(sid) == 98));
		// Stops the table's loop before the test ends.
		s.mGameRunning = false;
	}
}
