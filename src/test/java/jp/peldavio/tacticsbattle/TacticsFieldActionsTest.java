package jp.peldavio.tacticsbattle;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TacticsFieldActionsTest {
	@After
	public void end() {
		Battle.end();
	}

	/** taps and swipes on the field: move (onto the box: a potion), cannon fire, turn, attack, and the skill and
	 * potion buttons */
	@Test
	public void fieldActions() {
		// Opponent 0 is the CPU, so no peer is needed.
		Battle b = new Battle(43, 0, 40002, 0, 0);
		assertTrue(b.until(30000, () -> b.a.getSTStatus() == 31));
		Player me = b.game().getPlayer(0), cpu = b.game().getPlayer(1);
		assertEquals(1, me.X);
		assertEquals(9, me.Y);
		// two cells up onto the cannon, then fire at a cell in its range
		assertTrue(b.until(5000, me::canAction));
		b.tapCell(1, 7);
		assertTrue("move", b.until(3000, () -> me.Y == 7));
		assertNotNull(b.game().getCannon(1, 7));
		assertTrue(b.until(5000, me::canAction));
		b.tapCell(1, 4);
		assertTrue("fire spends the action points", b.until(3000, () -> !me.canAction()));
		b.shot("field-fire");
		// off the cannon (a tap in its range fires) and down onto the box: it holds a potion
		assertTrue(b.until(5000, me::canAction));
		b.tapCell(2, 8);
		assertTrue(b.until(3000, () -> me.Y == 8));
		assertTrue(b.until(5000, me::canAction));
		b.tapCell(2, 9);
		assertTrue("box", b.until(3000, () -> b.game().getPotionNum() == 1));
		// a swipe from the right ending on the player turns it left
		assertTrue(b.until(5000, me::canAction));
		// x is the centre of column 2 and y the centre of row 9, where the player now stands. With
		// c = 40 and fieldX 0, that gives x = 100 and y = 380.
		int c = b.cell(), x = b.fieldX() + 2 * c + c / 2, y = 9 * c + c / 2;
		// The swipe starts half a cell to the right of the centre and ends on it.
		b.swipe(x + c / 2, y, x, y);
		assertTrue("turn", b.until(3000, () -> me.Direction == 180));
		// the CPU comes to fight: hit it back once it stands next to the player
		assertTrue("CPU beside", b.until(60000, () -> Math.abs(cpu.X - me.X) + Math.abs(cpu.Y - me.Y) == 1 && me.canAction()));
		int cpuHp = cpu.HP;
		b.tapCell(cpu.X, cpu.Y);
		assertTrue("attack", b.until(3000, () -> cpu.HP < cpuHp));
		b.shot("field-attack");
		// hurt by now: the potion button heals
		assertTrue(b.until(60000, () -> me.HP < me.HPMax && me.canAction()));
		int hp = me.HP;
		b.tapButton(2.5, 0.25);
		assertTrue("potion", b.until(3000, () -> b.game().getPotionNum() == 0 && me.HP > hp));
		// the skill meter fills with time: the skill button spends it
		assertTrue(b.until(30000, me::canSkill));
		b.tapButton(1.125, 0.25);
		assertTrue("skill", b.until(3000, () -> me.SkillPoint < 1000));
		b.shot("field-skill");
	}
}
