/*
 * A Robolectric test of the player's own board actions in the boss raid, driven through Raid with
 * the boss held at 0 AP. It checks a step to a free neighbouring cell, swipes that set the facing,
 * and a slightly slipping tap that still counts. It then checks that a tap on the boss does no
 * damage from two cells away but does once adjacent, and lastly waits for a chain attack with the
 * partners.
 */
package jp.peldavio.tacticsboss;

import static org.junit.Assert.*;

import jp.peldavio.testhost.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player's own moves on the board: step, turn, attack the boss (chains with the partners), and the adjacency rule. */
@RunWith(RobolectricTestRunner.class)
public class TacticsBossBoardTest {
	@After
	public void end() {
		Raid.closeAll();
	}

	@Test
	public void stepTurnAndAttackTheBoss() throws Exception {
		Raid r = new Raid();
		TacticsBossGameModel m = r.model();
		TacticsBossPlayer me = r.me(), boss = r.boss();
		r.held.add(boss);

		// a tap on a free cell next to the player: one step, half the AP spent
		assertTrue(r.until(10000, me::canAction));
		int px = me.getLeftCol(), py = me.getTopRow(), tx = -1, ty = -1;
		// Tries right, left, down, then up, and keeps the first cell that is walkable and holds no
		// object or player.
		for (int[] d : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } }) {
			if (tx < 0 && m.canMove(px + d[0], py + d[1]) && m.getFieldObjectByPosition(px + d[0], py + d[1]) == null
					&& m.getPlayerByPosition(px + d[0], py + d[1]) == null) {
				tx = px + d[0];
				ty = py + d[1];
			}
		}
		r.tap(r.cell(tx, ty));
		final int fx = tx, fy = ty;
		assertTrue("stepped", r.until(3000, () -> me.getLeftCol() == fx && me.getTopRow() == fy));
		assertTrue(me.getAP() < me.getAPMax());

		// a swipe turns the player: down faces 180, up faces 0
		int[] c = r.cell(fx, fy);
		// h is the cell height in pixels, taken from the centres of two vertically neighbouring
		// cells; each swipe moves half of it.
		int h = r.cell(fx, fy + 1)[1] - c[1];
		r.touch(c[0], c[1], c[0], c[1] + h / 2);
		assertTrue("turned down", r.until(3000, () -> me.getDirection() == 180));
		r.touch(c[0], c[1], c[0], c[1] - h / 2);
		assertTrue("turned up", r.until(3000, () -> me.getDirection() == 0));

		// a tap whose finger slips a sixth of a cell is still a tap: it steps back
		assertTrue(r.until(10000, me::canAction));
		int[] b = r.cell(px, py);
		r.touch(b[0], b[1], b[0] + h / 6, b[1]);
		assertTrue("stepped back", r.until(3000, () -> me.getLeftCol() == px && me.getTopRow() == py));

		// a tap on the boss from two cells away is no attack
		assertTrue(r.until(10000, me::canAction));
		int bx = boss.getLeftCol(), by = boss.getTopRow();
		// Places the player two columns left of and two rows below the boss's top-left cell, then
		// taps one row below that cell, out of reach.
		me.setPosition(bx - 2, by + 2, 0);
		r.tap(r.cell(bx, by + 1));
		r.run(500);
		assertEquals(0, me.getTotalDamage());

		// next to the boss a tap on it hits it
		assertTrue(r.until(10000, me::canAction));
		bx = boss.getLeftCol();
		by = boss.getTopRow();
		// One column left of the boss and facing 90, then a tap on the boss's own cell.
		me.setPosition(bx - 1, by, 90);
		r.tap(r.cell(bx, by));
		assertTrue("hit", r.until(3000, () -> me.getTotalDamage() > 0));
		Host.screenshot(r.a, "tacticsboss-attack");

		// the partners' hits within 3 s of each other chain up
		assertTrue("chain", r.until(30000, () -> m.getChainAttackItem() != null));
	}
}
