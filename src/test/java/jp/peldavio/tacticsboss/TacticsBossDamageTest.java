package jp.peldavio.tacticsboss;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The damage rules the raid rests on: the bounds of a boss hit, the floor of a player's hit and the chain multiplier. */
@RunWith(RobolectricTestRunner.class)
public class TacticsBossDamageTest {
	static TacticsBossPlayer unit(int hp, double attack, double deffence, double dex) {
		TacticsBossPlayer p = new TacticsBossPlayer();
		p.setHPMax(hp);
		p.setHP(hp);
		p.setAttack(attack);
		p.setDeffence(deffence);
		p.setDex(dex);
		return p;
	}

	@Test
	public void bossHitStaysBetweenTenPercentAndSettingPlusFivePercentOfMaxHp() {
		TacticsBossPlayer player = unit(1000, 100, 100, 100);
		// setting 20: at most 25 % of 1000, at least 10 %
		assertEquals(250, TacticsBossDamage.getPlayerDamage(unit(5000, 100000, 0, 100000), player, 5, 20, 1.0f));
		// Zero stats get the floor: 10 % of 1000 = 100.
		assertEquals(100, TacticsBossDamage.getPlayerDamage(unit(5000, 0, 0, 0), player, 0, 20, 1.0f));
		// With setting 10 the cap is 15 % of 1000 = 150.
		assertEquals(150, TacticsBossDamage.getPlayerDamage(unit(5000, 100000, 0, 100000), player, 0, 10, 1.0f));
	}

	@Test
	public void weakHitGetsTheFloorAndChainsMultiplyIt() {
		// boss 10000 HP, setting 20: its share is 10000 * 70 % * 1 % = 70, the floor 40 % of it
		TacticsBossPlayer boss = unit(10000, 0, 100000, 0);
		TacticsBossPlayer player = unit(1000, 0, 0, 0);
		// 70 * 0.4 = 28. With a chain of 2 it is 3 × 28 = 84, and with 4 it is 5 × 28 = 140, so
		// the multiplier is 1 + the chain.
		assertEquals(28, TacticsBossDamage.getEnemyDamage(boss, player, 0, 20, 1.0f, 0));
		assertEquals(84, TacticsBossDamage.getEnemyDamage(boss, player, 0, 20, 1.0f, 2));
		assertEquals(140, TacticsBossDamage.getEnemyDamage(boss, player, 0, 20, 1.0f, 4));
	}
}
