package jp.peldavio.tacticsboss;

import static org.junit.Assert.*;

import jp.peldavio.testhost.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Paid items from the slide-out bar and the revival panel, each cleared by the item server before it works. */
@RunWith(RobolectricTestRunner.class)
public class TacticsBossItemsTest {
	@After
	public void end() {
		Raid.closeAll();
	}

	@Test
	public void thunderFromTheItemBarHitsTheBoss() throws Exception {
		// player 7107 holds item0_2w, item0_6w (thunder), item12_2w, item0_5w, item0_1s
		Raid r = new Raid("7107");
		TacticsBossPlayer me = r.me();
		TacticsBossDisplayView d = r.a.getContentsView().getDisplay();
		TacticsBossItemHolder bar = d.getItemHolder();
		r.tap(r.at((TacticsBossScreenComponent) Raid.get(r.a.getContentsView(), "_item_button")));
		assertTrue("bar opens", r.until(3000, () -> bar.getSlideStatus() == 1));
		Host.screenshot(r.a, "tacticsboss-items");
		// Index 1 is the second held item, the thunder in 7107's list.
		TacticsBossScreenComponent thunder = ((TacticsBossScreenComponent[]) Raid.get(bar, "_item_buttons"))[1];
		assertEquals(TacticsBossGameModel.ITEM_THUNDER_W, ((Integer) thunder.getTag()).intValue());
		// The path runs through d and bar, because each rect is relative to its container.
		r.tap(r.at(d, bar, thunder));
		assertTrue("cleared by the item server and used", r.until(5000, () -> me.getUseItemW() == 1));
		assertTrue("thunder hits", r.until(5000, () -> r.boss().getHP() < r.boss().getHPMax()));
		// The used item leaves the bar, so it no longer holds all five.
		assertFalse(bar.getChildComponentNum() == 5);
	}

	@Test
	public void strongRevivalRaisesTheFallenPlayer() throws Exception {
		// player 7116 holds item0_2s (revival S), item0_6s, item12_2s, item0_3s, item0_8s
		Raid r = new Raid("7116");
		TacticsBossPlayer me = r.me();
		TacticsBossDisplayView d = r.a.getContentsView().getDisplay();
		TacticsBossRevivalPanel panel = (TacticsBossRevivalPanel) Raid.get(d, "_revival_panel");
		// the boss held still, so that no hit of its own lands on the fallen player's HP at the same time
		r.held.add(r.boss());
		// With HP at 0 and the boss held, only the revival can change HP.
		me.setHP(0);
		assertTrue("revival panel", r.until(5000, panel::isVisible));
		assertTrue(r.until(3000, me::isDead));
		Host.screenshot(r.a, "tacticsboss-revival");
		r.tap(r.at(d, panel, (TacticsBossScreenComponent) Raid.get(panel, "_revival_s_button")));
		// Revival S restores full HP.
		assertTrue("revived", r.until(8000, () -> !me.isDead() && me.getHP() == me.getHPMax()));
		assertEquals(1, me.getUseItemS());
		assertFalse(panel.isVisible());
	}
}
