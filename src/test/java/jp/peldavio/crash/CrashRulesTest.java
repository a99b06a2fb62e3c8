/*
 * Checks the battle rules by building one battle from a match intent, moving it into play with
 * changeScene(2) and then changeScene(3), and calling GameBattle.upDate by hand instead of letting
 * a loop run. setUp clears the field's objects and walls, and puts both pieces in one column 500
 * apart, so a straight upward flick meets the enemy. Flicks are queued as DataAction records on
 * actionList. runMove steps the battle until battleActionFlag drops, and each test then checks HP,
 * movement, the scene or the result.
 */
package jp.peldavio.crash;

import static org.junit.Assert.*;

import jp.peldavio.testhost.Host;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules GameBattle adds: hits between pieces, walls, panels and the end of a battle (loop driven by hand). */
@RunWith(RobolectricTestRunner.class)
public class CrashRulesTest {
	/** the battle under test: ended after each test, so its UDP receiver stops */
	BattleActivity a;

	@After
	public void endBattle() {
		// a stays null if the shared set-up throws before the activity is built, so there may be
		// nothing to end.
		if (a != null) a.exitGame();
	}

	BattleView v;
	GameBattle b;
	DataUnit my;
	DataUnit enemy;

	/** a status record as the server sends it (24 lines) */
	static String status(String name, int hp, int atk, int def, int dex) {
		return name + "\n5\n" + hp + "\n0\n" + atk + "\n" + def + "\n" + dex + "\n1\n0\nc3_1\n0\n1234\n4\nitem0_1w\n"
				+ hp + "\n" + atk + "\n" + def + "\n" + dex + "\n0\n0\n0\n0\n0\n0\n";
	}

	@Before
	public void setUp() throws Exception {
		CrashCpuDuelTest.setUp();
		a = Robolectric.buildActivity(BattleActivity.class, CrashCpuDuelTest.matchIntent("6001")).setup().get();
		// The battle's view is the first surface view under the decor view.
		v = (BattleView) Host.surfaceViews(a.getWindow().getDecorView()).get(0);
		// Only slot 0 gets a status record; the enemy's stats are set directly below.
		v.setStatus(0, status("Me", 1000, 100, 50, 50));
		v.changeScene(2);
		v.changeScene(3);
		// The battle is read only after both scene changes have run, in that order.
		b = v.battle;
		my = v.unitData[0];
		enemy = v.unitData[1];
		// With no panels and all four wall flags at 0, nothing placed at the start can change the
		// paths and damage these tests expect.
		b.objData.clear();
		for (int i = 0; i < 4; i++) b.wallFlag[i] = 0;
		// With a max HP of 1000, the damage bounds are easy to check: 7% leaves 930 and 22% leaves
		// 780.
		enemy.hp = enemy.maxHp = 1000;
		enemy.def = 50;
		// Both pieces share x 350 and are 500 apart, so a flick with only a negative y sends my
		// piece straight at the enemy.
		my.pos.set(350, 700);
		enemy.pos.set(350, 200);
	}

	private void flick(int userIdx, float vx, float vy) {
		// The action's kind keeps its default, which these tests treat as a plain move.
		DataAction act = new DataAction();
		act.userIdx = userIdx;
		act.slideX = vx;
		act.slideY = vy;
		b.actionList.add(act);
	}

	private void runMove() {
		// The first upDate takes the queued action and starts the move; only then is
		// battleActionFlag set, so the loop below can wait on it.
		b.upDate();
		// The cap of 600 frames makes a move that never stops fail the assertion instead of
		// hanging the test.
		for (int i = 0; i < 600 && b.battleActionFlag; i++) b.upDate();
		assertFalse("the move stops", b.battleActionFlag);
	}

	@Test
	public void flickedPieceHitsAndDamagesTheOther() {
		flick(0, 0, -30);
		runMove();
		assertTrue(b.firstActionFlag);
		assertTrue("enemy damaged", enemy.hp < 1000);
		// damage is at least 7% of the target's max HP and at most 22%
		assertTrue(enemy.hp <= 930 && enemy.hp >= 780);
		assertEquals(1000, my.hp);
		// The mover's turn gauge is empty once its move is spent.
		assertEquals(0, my.actVal, 0);
		assertEquals(MyConst.SCENE_BATTLE, v.scene);
	}

	@Test
	public void wallsBounceByTheirKind() {
		b.wallFlag[MyConst.WALL_TOP] = MyConst.WALL_SPD;
		b.wallFlag[MyConst.WALL_LEFT] = MyConst.WALL_SLOW;
		b.wallFlag[MyConst.WALL_RIGHT] = MyConst.WALL_FW;
		my.pos.set(300, 30);
		my.movePower.set(0, -20);
		b.hitWall(my);
		assertEquals(26, my.movePower.y, 0.01);	// spring wall: 1.3 times back
		my.pos.set(30, 500);
		my.movePower.set(-20, 0);
		b.hitWall(my);
		assertEquals(10, my.movePower.x, 0.01);	// hard wall: half back
		my.pos.set(690, 500);
		my.movePower.set(20, 0);
		b.hitWall(my);
		// The fire wall sends 0.9 of the speed back, so 20 becomes -18.
		assertEquals(-18, my.movePower.x, 0.01);
		assertTrue("fire wall burns", my.hp < 1000);
	}

	@Test
	public void laserPanelHitsOnlyAlongItsLine() {
		DataUnit panel = new DataUnit();
		panel.kind = MyConst.OBJ_LASER_VERTICAL;
		panel.width = panel.height = MyConst.OBJ_SIZE;
		panel.pos.set(365, 500);
		assertTrue(b.laserHit(MyConst.OBJ_LASER_VERTICAL, panel, enemy));	// same column
		enemy.pos.set(100, 200);
		assertFalse(b.laserHit(MyConst.OBJ_LASER_VERTICAL, panel, enemy));
		assertFalse(b.laserHit(MyConst.OBJ_LASER_HORIZONTAL, panel, enemy));
		// The enemy is 300 left of and 300 above the panel at (365, 500), so it lies on a
		// 45-degree line through the panel.
		enemy.pos.set(65, 200);	// on the diagonal through the panel
		assertTrue(b.laserHit(MyConst.OBJ_LASER_CROSS, panel, enemy));
		// stepping on it in a move hurts the opponent in line, not the one who stepped on it
		enemy.pos.set(350, 200);
		b.objData.add(panel);
		my.pos.set(350, 700);
		flick(0, 0, -12);
		runMove();
		assertEquals(1000, my.hp);
		assertTrue(enemy.hp < 1000);
	}

	@Test
	public void battleEndsWhenAPieceFallsOrTimeRunsOut() {
		// With 1 HP left, any hit downs the enemy; result 1 is this player's win.
		enemy.hp = 1;
		flick(0, 0, -30);
		runMove();
		assertTrue(enemy.deathFlag);
		assertEquals(MyConst.SCENE_END, v.scene);
		assertEquals(1, v.result);
	}

	@Test
	public void timeOverGoesToTheLargerShareOfHp() {
		my.hp = 400;
		enemy.hp = 500;
		// A time of 1 runs out within the 40 frames below. At that point my share is 400 of 1000
		// and the enemy's is 500 of 1000, so result 2 goes against me.
		b.rimitTime = 1;
		for (int i = 0; i < 40 && v.scene == MyConst.SCENE_BATTLE; i++) b.upDate();
		assertEquals(0, b.rimitTime);
		assertEquals(MyConst.SCENE_END, v.scene);
		assertEquals(2, v.result);
	}

	@Test
	public void fullSkillGaugeTappedSpeedsAndStrengthensTheNextMove() {
		my.sklVal = MyConst.MAX_SKL_VAL;
		android.graphics.PointF tap = new android.graphics.PointF(my.sklOkImg.dst.centerX(), my.sklOkImg.dst.centerY());
		b.touchUp(tap, tap);
		assertTrue(my.sklUseFlag);
		assertEquals(0, my.sklVal, 0);
		flick(0, 0, -20);
		b.upDate();
		// After one frame the move is the flick times SKL_MOVE_UP times FRICTION, within 0.5.
		assertEquals(-20 * MyConst.SKL_MOVE_UP * GameBattle.FRICTION, my.movePower.y, 0.5f);
		runMove();
		assertFalse("the skill lasts one move", my.sklUseFlag);
		// 12% of 1000 is 120, which leaves at most 880.
		assertTrue("skill hits take at least 12%", enemy.hp <= 880);
	}

	@Test
	public void holdingOnAWallShowsItsHelp() {
		b.wallFlag[MyConst.WALL_LEFT] = MyConst.WALL_FW;
		// The 800 by 1350 bitmap matches the layout size that touches elsewhere are scaled from.
		android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(800, 1350, android.graphics.Bitmap.Config.ARGB_8888);
		// x 25 is at the left edge, on the left wall set to the fire kind just above.
		android.graphics.PointF at = new android.graphics.PointF(25, 500);
		v.help.touchFirst(at, at);
		for (int i = 0; i < 8; i++) v.help.upDate();
		v.help.draw(new android.graphics.Canvas(shot));
		assertTrue("help window drawn", android.graphics.Color.alpha(shot.getPixel(100, 210)) > 0);
	}
}
