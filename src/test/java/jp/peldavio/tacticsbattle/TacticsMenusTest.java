package jp.peldavio.tacticsbattle;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TacticsMenusTest {
	@After
	public void end() {
		Battle.end();
	}

	/** the item bar: a paid deck item is granted by the item server, used on the enemy and scored; each is used once */
	@Test
	public void deckItemThroughItemServer() {
		Battle b = new Battle(44, 0, 40003, 0, 1);
		assertTrue(b.until(30000, () -> b.a.getSTStatus() == 31));
		ItemHolder bar = b.a.getItemHolder();
		// the item button shows once the bar has slid shut
		assertTrue(b.until(3000, () -> bar.getSlideStatus() == 0));
		b.tapButton(2.5, 1.75);
		assertTrue("bar opens", b.until(3000, () -> bar.getSlideStatus() == 1));
		b.shot("items");
		Player cpu = b.game().getPlayer(1);
		int hp = cpu.HP;
		// tapTagged returns false once no component carries the tag, which the "used up" check
		// relies on.
		assertTrue(b.tapTagged(bar, b.fieldX(), 0, "item0_3s"));
		// strong poison: 10 points, and the enemy is poisoned
		assertTrue("item server granted it", b.until(3000, () -> b.game().getItemScore() > 0));
		// The score arrives whole, not in steps.
		assertEquals(10, b.game().getItemScore());
		assertTrue("poison hurts", b.until(8000, () -> cpu.HP < hp));
		assertFalse("used up", b.tapTagged(bar, b.fieldX(), 0, "item0_3s"));
	}

	/** the talk panel: a stamp from messages.txt goes to the enemy and comes back in the sync as a speech bubble,
	 * beside the event log */
	@Test
	public void talkStamp() {
		Battle b = new Battle(45, 0, 40004, 0, 0);
		assertTrue(b.until(30000, () -> b.a.getSTStatus() == 31));
		// a line in the event log first: the box beside the start holds a potion
		assertTrue(b.until(5000, b.game().getPlayer(0)::canAction));
		b.tapCell(2, 9);
		assertTrue(b.until(5000, () -> b.game().getMessageList().size() == 1));
		TalkPanel panel = b.a.getScreen().getTalkPanel();
		assertTrue(b.until(3000, () -> panel.getSlideStatus() == 0));
		b.tapButton(1.125, 1.75);
		assertTrue("panel opens", b.until(3000, () -> panel.getSlideStatus() == 1));
		b.shot("talk-panel");
		// at the game's own pace: the server keeps a talk for 2 s of game time between its message syncs
		b.pace = 100;
		assertTrue(b.tapTagged(panel, b.fieldX(), 0, 101));
		// the bubble over the player (at 2,9): a dark frame on row 8, from half a cell to four and a half
		int x = b.fieldX() + b.cell() + 8, y = 8 * b.cell() + b.cell() / 2;
		assertTrue("bubble", b.until(3000, () -> panel.getSlideStatus() == 0 && android.graphics.Color.red(b.frame().getPixel(x, y)) < 80
				&& android.graphics.Color.green(b.frame().getPixel(x, y)) < 80));
		// A talk does not add a line to the event log.
		assertEquals("the event log stays", 1, b.game().getMessageList().size());
		b.shot("talk");
	}
}
