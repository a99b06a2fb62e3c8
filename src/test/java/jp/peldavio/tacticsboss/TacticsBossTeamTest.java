package jp.peldavio.tacticsboss;

import static org.junit.Assert.*;

import java.util.List;

import jp.peldavio.testhost.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the party does together: a formation set from the plate and its attack, and a corporation on the host's spots. */
@RunWith(RobolectricTestRunner.class)
public class TacticsBossTeamTest {
	@After
	public void end() {
		Raid.closeAll();
	}

	@Test
	public void formationFromThePlateAndItsAttack() throws Exception {
		Raid r = new Raid();
		TacticsBossGameModel m = r.model();
		TacticsBossContentsView cv = r.a.getContentsView();
		TacticsBossFormationPlate plate = (TacticsBossFormationPlate) Raid.get(cv, "_formation_plate");
		TacticsBossScreenComponent[] buttons = (TacticsBossScreenComponent[]) Raid.get(plate, "_button_array");
		// There is no formation before the plate is used.
		assertNull(m.getFormationItem());
		// Button 0 sets the attack formation (type 1); button 2 clears it (type 0 or less).
		r.tap(r.at(plate, buttons[0]));
		assertTrue("attack formation", r.until(3000, () -> m.getFormationType() == 1));
		assertEquals(r.a.getPlayerID(), m.getFormationItem().Leader.getPlayerID());
		assertFalse(m.getFormationItem().Points.isEmpty());

		// a partner on the formation's row below the leader makes it stand; the leader, next to the boss, taps it:
		// a formation attack, which the host applies to the boss one second after the first hit
		TacticsBossPlayer me = r.me(), boss = r.boss(), cpu = m.getPlayerByID(-1);
		assertTrue(r.until(10000, me::canAction));
		r.held.add(boss);
		r.held.add(cpu);
		// The boss is at (4,4), the leader beside it at (3,4), and the partner on the row below at
		// (3,5).
		boss.setPosition(4, 4, 0);
		me.setPosition(3, 4, 90);
		cpu.setPosition(3, 5, 90);
		assertTrue("formation stands", r.until(3000, () -> m.getFormation() == 1 && m.isInFormationMember(me)));
		Host.screenshot(r.a, "tacticsboss-formation");
		int hp = (int) boss.getHP();
		// Tapping the boss's cell is the leader's attack.
		r.tap(r.cell(4, 4));
		assertTrue("formation hit", r.until(1000, () -> m.getFormationAttack() == 1));
		int damage = m.getFormationAttackDamage();
		assertTrue(damage > 0);
		assertTrue("applied", r.until(3000, () -> m.getLastFormationAttackNum() == 1 && m.getFormationAttack() == 0));
		// The check is <= because other hits may land on the boss meanwhile.
		assertTrue(boss.getHP() <= hp - damage);
		Host.screenshot(r.a, "tacticsboss-formation-attack");
		// The tap made only a formation attack, not a plain one.
		assertEquals("no plain attack", 0, me.getTotalDamage());
		r.tap(r.at(plate, buttons[2]));
		assertTrue("formation cleared", r.until(3000, () -> m.getFormationType() <= 0));
	}

	@Test
	public void corporationFiresWhenThePartyStandsOnItsSpots() throws Exception {
		Raid r = new Raid();
		TacticsBossGameModel m = r.model();
		// the host sets spots once a minute of play has passed since the last: let that minute be over
		Raid.set(r.a.getGameProcesser().getServer(), "_prev_corporation_start_ms", -60000);
		assertTrue("spots set", r.until(3000, () -> m.getCorporationItem() != null));
		TacticsBossGameModel.CorporationItem c = m.getCorporationItem();
		// There are four spots, one for each party member: the player and three CPUs.
		assertEquals(4, c.Points.size());
		r.run(300);
		Host.screenshot(r.a, "tacticsboss-corporation");
		int hp = (int) r.boss().getHP();
		int i = 0;
		for (TacticsBossPlayer p : m.getPlayerList()) {
			if (p.getParty() == 1) {
				p.setAP(0);
				p.setPosition(c.Points.get(i).getX(), c.Points.get(i).getY(), 0);
				i++;
			}
		}
		assertTrue("fires", r.until(3000, () -> m.getOnCorporationType() == c.Type));
		// Firing uses the spots up.
		assertNull(m.getCorporationItem());
		switch (c.Type) {
		case 0:
			assertTrue(has(r.boss().getPlayerStatusList(), TacticsBossPlayerStatus.PLAYERSTATE_FREEZ));
			break;
		case 1:
			// Type 1 takes 40% of max HP, and the +1 allows for rounding: with a max of 5000, HP
			// must fall by at least 1999.
			assertTrue(r.boss().getHP() <= hp - r.boss().getHPMax() * 0.4 + 1);
			break;
		default:
			// Any other type shields the player.
			assertTrue(has(r.me().getPlayerStatusList(), TacticsBossPlayerStatus.PLAYERSTATE_SHIELD));
		}
	}

	/**
	 * Whether any status in the list has the given code.
	 */
	static boolean has(List<TacticsBossPlayerStatus> list, int status) {
		for (TacticsBossPlayerStatus s : list) {
			if (s.Status == status) return true;
		}
		return false;
	}
}
