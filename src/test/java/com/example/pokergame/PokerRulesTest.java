/*
 * Drives the poker table's Card logic directly and plays one fold through the live screen. Each
 * rule test opens a PokerActivity, clears mGameRunning, then builds a fresh Card on that screen
 * and overwrites both hands with fixed card codes, so CheckPokerHand, CheckResult and
 * SelectCardCPU see exactly the chosen cards. The fold test instead taps through the running game
 * and waits until the screen's money and the stored medals for its session agree. closeTables runs
 * after every test.
 */
package com.example.pokergame;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import jp.peldavio.testhost.Host;

/** The hand ranking, the CPU's discard and the fold that the poker table rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-hdpi")
public class PokerRulesTest {
	/** a card of the table's own deck: mark 1..4, number 1 (ace) .. 13 */
	static int card(int mark, int num) {
		// The mark goes in the hundreds and the number below it: card(2, 11) is 211 and card(4,
		// 1), an ace, is 401.
		return mark * 100 + num;
	}

	/**
	 * Init runs first and whatever it deals is then replaced, hand 0 being the player's and hand 1
	 * the CPU's. The arrays are stored by reference, so callers pass clones whenever a hand is
	 * reused.
	 */
	static Card deck(GameScreen s, int[] player, int[] cpu) {
		Card c = new Card(s);
		c.Init();
		c._cardNum[0] = player;
		c._cardNum[1] = cpu;
		return c;
	}

	@After
	public void closeTables() {
		// As an @After method it also runs when an assertion has failed.
		PokerTest.stop();
	}

	@Test
	public void handsRankAndTheBetterOneWins() {
		// The nanoTime suffix gives each opening its own session id, which is also the key
		// PokerTest.medals reads in the fold test.
		ActivityController<PokerActivity> c = PokerTest.open("pkr" + System.nanoTime());
		GameScreen s = c.get().mGameScreen;
		s.mGameRunning = false;
		// The row index is the rank CheckPokerHand must return: 0 for no pair up to 10 for five of
		// a kind, where JOKER1 makes four sevens into five.
		int[][] hands = {
				{ card(1, 2), card(2, 5), card(3, 9), card(4, 11), card(1, 13) }, // no pair
				{ card(1, 2), card(2, 2), card(3, 9), card(4, 11), card(1, 13) }, // one pair
				{ card(1, 2), card(2, 2), card(3, 9), card(4, 9), card(1, 13) }, // two pairs
				{ card(1, 2), card(2, 2), card(3, 2), card(4, 9), card(1, 13) }, // three of a kind
				{ card(1, 5), card(2, 6), card(3, 7), card(4, 8), card(1, 9) }, // straight
				{ card(2, 2), card(2, 5), card(2, 9), card(2, 11), card(2, 13) }, // flush
				{ card(1, 2), card(2, 2), card(3, 2), card(4, 9), card(1, 9) }, // full house
				{ card(1, 2), card(2, 2), card(3, 2), card(4, 2), card(1, 9) }, // four of a kind
				{ card(3, 5), card(3, 6), card(3, 7), card(3, 8), card(3, 9) }, // straight flush
				{ card(4, 10), card(4, 11), card(4, 12), card(4, 13), card(4, 1) }, // royal straight flush
				{ card(1, 7), card(2, 7), card(3, 7), card(4, 7), Card.JOKER1 }, // five of a kind
		};
		for (int rank = 0; rank < hands.length; rank++) {
			// Only hand 0 is ranked here; hand 1 is filler and is cloned too, so no two Card
			// objects share an array.
			Card deck = deck(s, hands[rank].clone(), hands[0].clone());
			assertEquals("rank " + rank, rank, deck.CheckPokerHand(0));
		}
		// the higher rank wins either way round; equal ranks go to the higher cards
		Card pairs = deck(s, hands[2].clone(), hands[1].clone());
		// CheckResult gives 1 when hand 0 wins and 2 when hand 1 wins: two pairs (rank 2) beat one
		// pair (rank 1) from either seat.
		assertEquals(1, pairs.CheckResult(pairs.CheckPokerHand(0), pairs.CheckPokerHand(1)));
		Card flipped = deck(s, hands[1].clone(), hands[2].clone());
		assertEquals(2, flipped.CheckResult(flipped.CheckPokerHand(0), flipped.CheckPokerHand(1)));
		// ten to ace is the highest straight
		Card aceHigh = deck(s, new int[] { card(1, 10), card(2, 11), card(3, 12), card(4, 13), card(1, 1) }, hands[4].clone());
		assertEquals(1, aceHigh.CheckResult(aceHigh.CheckPokerHand(0), aceHigh.CheckPokerHand(1)));
		// A pair of threes against a pair of twos: the same rank 1, and the higher pair wins.
		Card high = deck(s, new int[] { card(1, 3), card(2, 3), card(3, 9), card(4, 11), card(1, 13) }, hands[1].clone());
		assertEquals(1, high.CheckResult(high.CheckPokerHand(0), high.CheckPokerHand(1)));
		// the same numbers are no draw: the mark of the last card decides (spade first)
		int[] heartsLast = { card(3, 2), card(4, 2), card(1, 9), card(3, 11), card(2, 13) };
		Card marks = deck(s, hands[1].clone(), heartsLast.clone());
		assertEquals(1, marks.CheckResult(marks.CheckPokerHand(0), marks.CheckPokerHand(1)));
		// plusHandName[1] carries the mark suffix for seat 1's hand after this comparison.
		assertEquals(":Mark-Heart", marks.plusHandName[1]);
		Card marksFlipped = deck(s, heartsLast.clone(), hands[1].clone());
		assertEquals(2, marksFlipped.CheckResult(marksFlipped.CheckPokerHand(0), marksFlipped.CheckPokerHand(1)));
	}

	@Test
	public void cpuKeepsItsRunOfThreeAndDropsTheOtherPair() {
		ActivityController<PokerActivity> c = PokerTest.open("pkc" + System.nanoTime());
		GameScreen s = c.get().mGameScreen;
		s.mGameRunning = false;
		// 2-3-4 and 9-10: the second run is the one to change (its last card was once looked up past the hand's end)
		int[] cpu = { card(3, 4), card(4, 9), card(2, 3), card(4, 2), card(3, 10) };
		Card deck = deck(s, new int[] { card(1, 1), card(1, 5), card(2, 7), card(2, 11), card(1, 13) }, cpu);
		deck.SelectCardCPU();
		// The choice is read back from the screen, one flag per CPU slot, true meaning the card is
		// changed.
		boolean[] change = s.selectCardFlag[1];
		assertArrayEquals(new boolean[] { false, true, false, false, true }, change);
	}

	@Test
	public void foldLosesTheBets() {
		String sid = "pkf" + System.nanoTime();
		ActivityController<PokerActivity> c = PokerTest.open(sid);
		GameScreen s = c.get().mGameScreen;
		PokerTest.tapButton(s, GameScreen.DECIDE_BUTTON);
		// The decide button starts a round; the wait lasts until the player is asked to choose.
		assertTrue(Host.runUntil(10000, () -> s.gameState == GameScreen.CHOICE_USER_STATE1));
		PokerTest.tapButton(s, GameScreen.GAME_OVER_BUTTON);
		// The game-over button only raises the confirmation dialog, so the game is still running
		// at this point.
		assertTrue("asked first", s.dispDialogFlag);
		// Taps the middle of the yes button: its position plus half of the button's size on each
		// axis.
		PokerTest.tap(s, s.dialogPosX[GameScreen.DIALOG_YES] + s.DIALOG_BUTTON_X / 2, s.dialogPosY[GameScreen.DIALOG_YES] + s.DIALOG_BUTTON_Y / 2);
		assertEquals(GameScreen.FIRST_STATE, s.gameState);
		// Play starts from 100 medals and the fold keeps only the seat price spent, so with a
		// priceSeat of 10 the screen must show 90 and the stored medals for sid must match it.
		assertTrue(Host.runUntil(10000, () -> s.nowPosseMoney == 100 - s.priceSeat && PokerTest.medals(sid) == s.nowPosseMoney));
		// The fold returns the game to FIRST_STATE and leaves the activity open.
		assertFalse(c.get().isFinishing());
	}
}
