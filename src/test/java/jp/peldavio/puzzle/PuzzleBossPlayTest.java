/*
 * Drives one solo boss raid per test, each started through PuzzleBossSoloTest.startRaid with
 * player 42, and checks what the player can do in it: drag drops into a combo, pick a target,
 * change lane, chat, use a deck item, revive after falling, and watch the allies' combo chain and
 * combo break. findMatchingMove and lineAt read the 5-row, 6-column drop grid to find a swap that
 * lines up three, and touch turns those cells into touch events on the board view. After each test
 * every activity left open is closed.
 */
package jp.peldavio.puzzle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.time.Duration;

import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.testhost.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PuzzleBossPlayTest {
	@After
	public void close() {
		PuzzleBossSoloTest.closeAll();
	}

	/** a move of one drop to a neighbouring cell that lines up three alike: {fromRow, fromCol, toRow, toCol} */
	static int[] findMatchingMove(int[][] d) {
		int[][] steps = { { 0, 1 }, { 1, 0 } };
		for (int r = 0; r < 5; r++) {
			for (int c = 0; c < 6; c++) {
				for (int[] s : steps) {
					int r2 = r + s[0], c2 = c + s[1];
					// The last row and column have no neighbour below or to the right.
					if (r2 > 4 || c2 > 5) continue;
					int t = d[r][c]; d[r][c] = d[r2][c2]; d[r2][c2] = t;
					boolean line = lineAt(d, r, c) || lineAt(d, r2, c2);
					t = d[r][c]; d[r][c] = d[r2][c2]; d[r2][c2] = t;
					if (line) return new int[] { r, c, r2, c2 };
				}
			}
		}
		return null;
	}

	static boolean lineAt(int[][] d, int r, int c) {
		// h counts the horizontal run of equal drops through (r, c), w the vertical one, each
		// starting at 1 for the cell itself; either reaching 3 is a line.
		int v = d[r][c], h = 1, w = 1;
		for (int k = c - 1; k >= 0 && d[r][k] == v; k--) h++;
		for (int k = c + 1; k < 6 && d[r][k] == v; k++) h++;
		for (int k = r - 1; k >= 0 && d[k][c] == v; k--) w++;
		for (int k = r + 1; k < 5 && d[k][c] == v; k++) w++;
		return h >= 3 || w >= 3;
	}

	static void touch(View v, int action, int row, int col) {
		// Cells are taken as square, their size set by the view's width over six columns, and
		// every event hits a cell's centre.
		float size = v.getWidth() / 6f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, col * size + size / 2, row * size + size / 2, 0));
	}

	@Test
	public void dragDropsIntoACombo() throws Exception {
		PuzzleBossActivity a = PuzzleBossSoloTest.startRaid(42, 5000);
		PuzzleSurfaceView board = a.findViewById(R.id.surfaceView);
		// Drops are read only once the lock overlay is gone, so the board is the one the drag will
		// act on.
		assertTrue("board unlocked", Host.runUntil(5000, () -> a.findViewById(R.id.linearLayoutLock).getVisibility() != View.VISIBLE));
		int[] move = findMatchingMove(board.getDrops());
		assertNotNull(move);
		touch(board, MotionEvent.ACTION_DOWN, move[0], move[1]);
		touch(board, MotionEvent.ACTION_MOVE, move[2], move[3]);
		touch(board, MotionEvent.ACTION_UP, move[2], move[3]);
		TextView combo = a.findViewById(R.id.textViewCombo);
		// Any digit in the combo text counts, since the exact count depends on what falls in.
		assertTrue("combo counted", Host.runUntil(3000, () -> combo.getText().toString().matches(".*\\d+.*")));
		Host.screenshot(a, "puzzle-boss-combo");
	}

	@Test
	public void targetLaneAndChat() throws Exception {
		PuzzleBossActivity a = PuzzleBossSoloTest.startRaid(42, 5000);
		// target: the chosen ally's marker on its lane turns green
		a.findViewById(R.id.tableRowPlayer2).performClick();
		ImageView mark = a.findViewById(R.id.imageViewTargetPlayer2_1);
		// The check relies on PorterDuffColorFilter comparing by colour and mode.
		assertEquals(new PorterDuffColorFilter(0xdd00ff99, PorterDuff.Mode.SRC_IN), mark.getColorFilter());
		// lane: moving left shifts the own player's place
		int right = ((RelativeLayout.LayoutParams) a.findViewById(R.id.relativeLayoutPlayer0).getLayoutParams()).rightMargin;
		a.findViewById(R.id.imageViewPositionLeft).performClick();
		int left = ((RelativeLayout.LayoutParams) a.findViewById(R.id.relativeLayoutPlayer0).getLayoutParams()).rightMargin;
		// Moving left widens the own player's right margin.
		assertTrue(left > right);
		// chat: a phrase of the message panel shows over the own player
		a.findViewById(R.id.textViewBattleMessage101).performClick();
		// Gives the main looper time for the chat phrase to be shown.
		Host.run(200);
		TextView said = a.findViewById(R.id.textViewBattleMessage0);
		assertEquals("Hello!", said.getText().toString());
		assertEquals(View.VISIBLE, said.getVisibility());
	}

	@Test
	public void itemFromTheDeckIsGrantedAndUsedUp() throws Exception {
		PuzzleBossActivity a = PuzzleBossSoloTest.startRaid(42, 5000);
		// Lets the raid run on before the item view is opened.
		Host.run(1500);
		a.onClickShowItemView(null);
		Host.run(400);
		assertEquals(View.VISIBLE, a.findViewById(R.id.frameLayoutBattleItem).getVisibility());
		// player 42's deck holds the drop change (item 12) in its fourth slot: always usable
		ImageView slot = a.findViewById(R.id.imageViewItem4);
		// The slot still shows the item's own image before use.
		assertEquals(R.drawable.item0_4s, shadowOf(slot.getDrawable()).getCreatedFromResId());
		slot.performClick();
		assertTrue("granted by the item server",
				Host.runUntil(3000, () -> shadowOf(slot.getDrawable()).getCreatedFromResId() == R.drawable.battle_item_black));
		Host.screenshot(a, "puzzle-boss-item");
	}

	@Test
	public void reviveWithTheDeckItemAfterFalling() throws Exception {
		PuzzleBossActivity a = PuzzleBossSoloTest.startRaid(42, 20000);
		// the boss is too strong: the own player falls and is offered the revive item of the deck
		View advice = a.findViewById(R.id.linearLayoutAdvice);
		// Falling takes a while against the boss, hence the long wait.
		assertTrue("advice", Host.runUntil(60000, () -> advice.getVisibility() == View.VISIBLE));
		Host.screenshot(a, "puzzle-boss-advice");
		assertEquals(View.VISIBLE, a.findViewById(R.id.imageViewAdvice1).getVisibility());
		a.findViewById(R.id.imageViewAdvice1).performClick();
		TextView hp = a.findViewById(R.id.textViewHpPlayer0);
		// Any HP other than "0" counts as revived.
		assertTrue("revived", Host.runUntil(3000, () -> !hp.getText().toString().equals("0")));
		assertEquals(View.VISIBLE, a.findViewById(R.id.surfaceView).getVisibility());
		assertNotEquals(View.VISIBLE, a.findViewById(R.id.linearLayoutLock).getVisibility());
	}

	@Test
	public void comboChainAndComboBreak() throws Exception {
		PuzzleBossActivity a = PuzzleBossSoloTest.startRaid(42, 20000);
		TextView firstLink = a.findViewById(R.id.textViewComboChain0);
		View broken = a.findViewById(R.id.imageViewStateEnemy0_3);
		boolean linked = false, wasBroken = false;
		// the allies' attacks in the order the host dealt are linked into a chain; their combos fill the break gauge
		for (int i = 0; i < 4000 && !(linked && wasBroken); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// The flags are kept once set, as the chain text and the break marker may show only
			// for a while.
			linked |= firstLink.getText().toString().trim().matches("\\d+");
			wasBroken |= broken.getVisibility() == View.VISIBLE;
		}
		assertTrue("chain links shown", linked);
		assertTrue("combo break", wasBroken);
	}
}
