/*
 * Drives three board actions through a running Raid with the boss held: a cannon shot, a skill
 * punch at full SP, and a potion taken from a box and then drunk. Each test taps the board or a
 * button and then polls with until, so the game loop runs until the effect shows.
 */
package jp.peldavio.tacticsboss;

import static org.junit.Assert.*;

import jp.peldavio.testhost.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The board's other actions: the cannon, the skill punch and the potion from a box. */
@RunWith(RobolectricTestRunner.class)
public class TacticsBossActionsTest {
	@After
	public void end() {
		// Closes every raid after each test, so no raid is left running into the next one.
		Raid.closeAll();
	}

	/**
	 * Returns the first field object of the given type; if there is none, the AssertionError names
	 * that type and fails the test.
	 */
	static TacticsBossFieldObject object(Raid r, int type) {
		for (TacticsBossFieldObject o : r.model().getFieldObjectList()) {
			if (o.getObjectType() == type) return o;
		}
		throw new AssertionError("no object " + type);
	}

	@Test
	public void cannonShotHitsTheBoss() throws Exception {
		Raid r = new Raid();
		TacticsBossPlayer me = r.me(), boss = r.boss();
		r.held.add(boss);
		TacticsBossFieldObject cannon = object(r, 38);
		int cx = cannon.getLeftCol(), cy = cannon.getTopRow();
		// on the cannon, a cell 2 columns and 1 row away is in range (squared distance 2 to 16)
		for (int shot = 0; shot < 3 && me.getTotalDamage() == 0; shot++) {
			assertTrue(r.until(10000, me::canAction));
			me.setPosition(cx, cy, 90);
			boss.setPosition(cx < 4 ? cx + 2 : cx - 3, cy > 5 ? cy - 2 : cy, 0);
			r.run(60);
			// For example, a cannon at (2,3) puts the player at (2,3) and the boss at (4,3), then
			// taps (4,4): squared distance 4+1=5, which is inside 2..16.
			r.tap(r.cell(cx < 4 ? cx + 2 : cx - 2, cy > 5 ? cy - 1 : cy + 1));
			if (shot == 0) Host.screenshot(r.a, "tacticsboss-cannon");
			// The outcome is not checked here; the assertion after the loop checks the shots
			// together.
			r.until(3000, () -> me.getTotalDamage() > 0);
		}
		assertTrue("cannon hit", me.getTotalDamage() > 0);
		// The cannon's status becomes 1 once it has been used.
		assertEquals(1, cannon.getStatus());
	}

	@Test
	public void fullSpSkillPunchesTheBoss() throws Exception {
		Raid r = new Raid();
		TacticsBossPlayer me = r.me(), boss = r.boss();
		r.held.add(boss);
		TacticsBossScreenComponent skill = (TacticsBossScreenComponent) Raid.get(r.a.getContentsView(), "_skill_button");
		assertFalse(skill.isEnabled());
		// SP refills over about 30 s of play: most of the gauge is given here, the rest fills
		me.setSP(900);
		assertTrue("SP full", r.until(10000, me::canSkill));
		me.setPosition(boss.getLeftCol() - 1, boss.getTopRow(), 90);
		assertTrue(r.until(3000, skill::isEnabled));
		r.tap(r.at(skill));
		// The tap itself spends the SP, so this is checked before the punch lands.
		assertTrue("SP spent", me.getSP() < 100);
		assertTrue("punch", r.until(3000, () -> me.getTotalDamage() > 0));
		Host.screenshot(r.a, "tacticsboss-skill");
	}

	@Test
	public void potionFromABoxRestoresHp() throws Exception {
		Raid r = new Raid();
		TacticsBossPlayer me = r.me();
		r.held.add(r.boss());
		TacticsBossFieldObject box = object(r, 37);
		int bx = box.getLeftCol(), by = box.getTopRow();
		assertEquals(0, me.getPotionNum());
		assertTrue(r.until(10000, me::canAction));
		// The player stands one row below the box, or one row above it when the box is at row 10
		// or lower down the board.
		me.setPosition(bx, by + (by < 10 ? 1 : -1), 0);
		r.run(60);
		r.tap(r.cell(bx, by));
		assertTrue("box opened", r.until(3000, () -> me.getPotionNum() == 1));
		assertEquals(1, box.getStatus());

		TacticsBossScreenComponent potion = (TacticsBossScreenComponent) Raid.get(r.a.getContentsView(), "_potion_button");
		// The player is left at a third of max HP, for example 300 of 900, so a heal back to full
		// shows the potion worked.
		me.setHP((int) me.getHPMax() / 3);
		assertTrue(r.until(10000, () -> potion.isEnabled()));
		r.tap(r.at(potion));
		assertTrue("healed", r.until(3000, () -> me.getHP() == me.getHPMax()));
		assertEquals(0, me.getPotionNum());
	}
}
