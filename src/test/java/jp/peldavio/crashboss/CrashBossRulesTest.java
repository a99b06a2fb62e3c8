/*
 * Checks the raid's rules on one battle built from a game 8 match intent. The battle is moved
 * through scenes 2, 3 and 4, and GameBattle.upDate is called by hand. setUp gives my slot a
 * status, gives the boss a bitmap, clears objects and walls, and puts the boss at a fixed spot.
 * act queues a DataAction of any kind for any unit. runTurn waits for a turn to start and then for
 * it to end, after which the tests read HP, damage tallies, flags, gauges and the scene.
 */
package jp.peldavio.crashboss;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import jp.peldavio.testhost.Host;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The raid's rules in GameBattle: chains, the boss's skills and weak phases, the end (loop driven by hand). */
@RunWith(RobolectricTestRunner.class)
public class CrashBossRulesTest {
	/** the battle under test: ended after each test, so its UDP receiver stops */
	BattleActivity a;

	@After
	public void endBattle() {
		if (a != null) a.exitGame();
	}

	BattleView v;
	GameBattle b;
	DataUnit my;
	DataUnit ally;
	DataUnit boss;

	@Before
	public void setUp() throws Exception {
		CrashBossRaidTest.setUp();
		a = Robolectric.buildActivity(BattleActivity.class, CrashBossRaidTest.matchIntent("6101")).setup().get();
		v = (BattleView) Host.surfaceViews(a.getWindow().getDecorView()).get(0);
		v.setStatus(v.myIdx, "Me\n5\n1000\n0\n100\n50\n50\n1\n0\nc3_1\n0\n1234\n4\nitem0_1w\n0\n0\n0\n0\n0\n0\n0\n0\n0\n0\n");
		// The boss gets its bitmap before the scene changes below.
		v.setEnemyData(MyConst.BOSS, Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888));
		v.changeScene(2);
		v.changeScene(3);
		v.changeScene(4);
		b = v.battle;
		b.objData.clear();
		for (int i = 0; i < 4; i++) b.wallFlag[i] = 0;
		my = v.unitData[v.myIdx];
		ally = v.unitData[0];
		boss = v.unitData[MyConst.BOSS];
		boss.pos.set(300, 112);
	}

	/**
	 * For boss skills, slideX carries the target unit's index rather than a speed, as the laser
	 * and stop tests pass it.
	 */
	private void act(int kind, int userIdx, float x, float y) {
		DataAction act = new DataAction();
		act.kind = kind;
		act.userIdx = userIdx;
		act.slideX = x;
		act.slideY = y;
		b.actionList.add(act);
	}

	private void runTurn() {
		// Up to 20 frames are allowed for the queued action to start a turn, then up to 600 for it
		// to finish.
		for (int i = 0; i < 20 && !b.battleActionFlag; i++) b.upDate();
		for (int i = 0; i < 600 && b.battleActionFlag; i++) b.upDate();
		assertFalse("the turn ends", b.battleActionFlag);
	}

	@Test
	public void flickChainsAnAllyWhoseKnockHitsTheBoss() {
		// The ally sits 200 straight above my piece, between it and the boss at (300, 112), so my
		// flick meets the ally first.
		ally.pos.set(350, 400);
		my.pos.set(350, 600);
		act(0, my.idx, 0, -35);
		runTurn();
		assertTrue("chained", my.chainFlag[ally.idx]);
		assertTrue("boss hit", boss.hp < boss.maxHp);
		assertTrue("the ally's hit counts as its damage", v.damage.totalDamage[ally.idx] > 0);
		assertEquals(MyConst.SCENE_BATTLE, v.scene);
	}

	@Test
	public void bossLaserHitsOnlyPlayersInItsLines() {
		DataUnit off = v.unitData[1];
		ally.pos.set(350, 700);	// straight below the boss
		off.pos.set(640, 520);	// off its lines
		act(GameBattle.BOSS_LASER, MyConst.BOSS, ally.idx, 0);
		runTurn();
		assertTrue(ally.hp < ally.maxHp);
		assertEquals(off.maxHp, off.hp);
		// The boss's gauge is spent by the skill.
		assertEquals(0, boss.actVal, 0);
	}

	@Test
	public void weakPhaseDropsTheBossDefenceForAWhile() {
		int def = boss.def;
		assertTrue(def > 0);
		b.upDate();	// the host picks the HP shares that start the weak phases
		// weakFlag[0] is read as a percentage of max HP; for example, 40 with a max HP of 5000
		// sets HP to 2000.
		boss.hp = boss.maxHp * b.weakFlag[0] / 100;
		// A change of 0 lets the HP checks run on the value written above without altering it.
		b.upDateHp(boss, 0);
		b.upDate();
		assertEquals(0, boss.def);
		assertTrue(b.weakTime > 0);
		b.weakTime = 30;
		b.upDate();
		assertEquals(0, b.weakTime);
		assertEquals(def, boss.def);
	}

	@Test
	public void raidIsLostWhenEveryPlayerIsDown() {
		// Every player slot from 0 to MAX_PLAYER - 1 is downed, so no player is left standing.
		for (int i = 0; i < MyConst.MAX_PLAYER; i++) {
			DataUnit p = v.unitData[i];
			b.upDateHp(p, -p.hp);
			assertTrue(p.deathFlag);
		}
		act(0, my.idx, 0, -30);	// a dead player's move does nothing, and the turn ends
		runTurn();
		assertEquals(MyConst.SCENE_END, v.scene);
		assertEquals(2, v.result);
	}

	@Test
	public void bossStopFreezesTheTargetsGaugeForThreeTurns() {
		act(GameBattle.BOSS_STOP, MyConst.BOSS, ally.idx, 0);
		runTurn();
		assertTrue(ally.stopFlag);
		// This is the gauge value the stop must hold still.
		float act = ally.actVal;
		for (int i = 0; i < 30; i++) b.upDate();
		assertEquals(act, ally.actVal, 0);
		// The other players' gauges keep filling while the ally's is frozen.
		assertTrue(my.actVal > 0);
		// Three turns of short flicks are used to count the stop down.
		for (int turn = 0; turn < 3; turn++) {
			act(0, my.idx, 0, -5);
			runTurn();
		}
		assertFalse("it wears off", ally.stopFlag);
	}
}
