/*
 * A Robolectric test of the raid's partner card and talk panel, reaching private screen objects
 * through Raid.get. A tap on the CPU partner (id -2) must fill the status card with it. Then the
 * talk button, the emotion category and its first line are tapped at screen centres from Raid.at,
 * with a drag in between that ends outside the list. Finally the player's last talk number must
 * match the line's tag.
 */
package jp.peldavio.tacticsboss;

import static org.junit.Assert.*;

import jp.peldavio.testhost.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Looking at a partner's card, and saying a canned line from the talk panel. */
@RunWith(RobolectricTestRunner.class)
public class TacticsBossTalkTest {
	@After
	public void end() {
		Raid.closeAll();
	}

	@Test
	public void inspectAPartnerAndTalk() throws Exception {
		Raid r = new Raid();
		TacticsBossContentsView cv = r.a.getContentsView();
		TacticsBossDisplayView d = cv.getDisplay();

		// a tap on a partner shows its status card
		TacticsBossStatusView card = (TacticsBossStatusView) Raid.get(cv, "_target_status_view");
		TacticsBossPlayer cpu = r.model().getPlayerByID(-2);
		// The card must not already show the partner, or the later check would prove nothing.
		assertNotEquals(-2, ((TacticsBossPlayer) Raid.get(card, "_player")).getPlayerID());
		// (the partner walks on its own: a tap that comes as it steps away is tried again)
		for (int i = 0; i < 3 && ((TacticsBossPlayer) Raid.get(card, "_player")).getPlayerID() != -2; i++) {
			r.tap(r.cell(cpu.getLeftCol(), cpu.getTopRow()));
		}
		assertTrue(card.isVisible());
		assertEquals(-2, ((TacticsBossPlayer) Raid.get(card, "_player")).getPlayerID());

		// talk: open the panel, pick the emotion lines, say the first one
		TacticsBossTalkPanel talk = (TacticsBossTalkPanel) Raid.get(d, "_talk_panel");
		// The talk button sits straight in the contents view, so its own rect centre is its screen
		// point.
		r.tap(r.at((TacticsBossScreenComponent) Raid.get(cv, "_talk_button")));
		assertTrue("panel opens", r.until(3000, () -> talk.getSlideStatus() == 1));
		r.tap(r.at(d, talk, (TacticsBossScreenComponent) Raid.get(talk, "_cat_button_emo")));
		TacticsBossTalkButtonsHolder emo = (TacticsBossTalkButtonsHolder) Raid.get(talk, "_talk_buttons_emo");
		assertTrue(emo.isVisible());
		Host.screenshot(r.a, "tacticsboss-talk");
		TacticsBossScreenComponent line = emo._component_list.get(0);
		// The line's tag is the talk number the player should end up with.
		int no = (Integer) line.getTag();
		// a drag down the lines that is lifted off the list (at the panel's corner) leaves the next tap working
		int[] first = r.at(d, talk, emo, line), below = r.at(d, talk, emo, emo._component_list.get(3));
		// Down on the first line, a 2-pixel move, on to the fourth line, then up 2 pixels inside
		// the panel's top-left corner.
		r.drag(first, new int[] { first[0], first[1] + 2 }, below,
				new int[] { d.getRect().left + talk.getRect().left + 2, d.getRect().top + talk.getRect().top + 2 });
		r.tap(r.at(d, talk, emo, line));
		TacticsBossPlayer me = r.me();
		assertTrue("said", r.until(3000, () -> me.getLastTalkNo() == no));
		assertTrue("panel closes", r.until(3000, () -> talk.getSlideStatus() == 0));
		r.run(300);
		Host.screenshot(r.a, "tacticsboss-said");
	}
}
