/*
 * Robolectric tests of a lost raid: every player of party 1 is set to 0 HP while the boss is held,
 * and the activity must reach GAME_RESULT. The first test then checks the points dialog and the
 * state StandInServer keeps for the posted result and the deleted entry. The second holds the
 * result post back until the raid is closed, then checks that the result is still recorded.
 */
package jp.peldavio.tacticsboss;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import jp.peldavio.testhost.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServer;

/** The whole party falls: LOSE, the points dialog and the lost result posted. */
@RunWith(RobolectricTestRunner.class)
public class TacticsBossLoseTest {
	@After
	public void end() {
		Raid.closeAll();
	}

	@Test
	public void partyFallsAndTheLossIsPosted() throws Exception {
		// player 7109 holds no revival item
		Raid r = new Raid("7109");
		TacticsBossPlayer boss = r.boss();
		r.held.add(boss);
		// The dialog already showing from match-making; waiting for a different latest dialog
		// finds the points one.
		AlertDialog matching = ShadowAlertDialog.getLatestAlertDialog();
		for (TacticsBossPlayer p : r.model().getPlayerList()) {
			if (p.getParty() == 1) p.setHP(0);
		}
		assertTrue("lost", r.until(5000, () -> r.a.getAppStatus() == TacticsBossMainActivity.APP_STATUS.GAME_RESULT));
		// The boss still lives, so the result comes only from the party falling.
		assertFalse(boss.isDead());
		assertTrue("points dialog", r.until(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != matching));
		Host.screenshot(r.a, "tacticsboss-lose");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String msg = String.valueOf(Shadows.shadowOf(d).getMessage());
		assertTrue(msg, msg.startsWith("Base points: 3") && msg.contains("Total: 3"));
		StandInServer s = Host.setUp();
		// Polled rather than read once, since the result may be stored some time after
		// GAME_RESULT.
		assertTrue("result posted", r.until(5000, () -> "2:3".equals(s.state.get("tacticsboss.result.7109"))));
		assertNotNull("UDP entry deleted", s.state.get("tacticsboss.deleted.results.example.7109"));
	}

	@Test
	public void playerLeavesBeforeTheResultReplies() throws Exception {
		Raid r = new Raid("7109");
		r.held.add(r.boss());
		// the result post waits until the player has left the raid
		java.util.List<Runnable> posts = new java.util.ArrayList<Runnable>();
		// From here AsyncTasks go into posts instead of running.
		ShadowPausedAsyncTask.overrideExecutor(posts::add);
		for (TacticsBossPlayer p : r.model().getPlayerList()) {
			if (p.getParty() == 1) p.setHP(0);
		}
		assertTrue("lost", r.until(5000, () -> r.a.getAppStatus() == TacticsBossMainActivity.APP_STATUS.GAME_RESULT));
		assertTrue("result sent", r.until(5000, () -> !posts.isEmpty()));
		// The activity is destroyed before the queued posts run, so each post runs after the
		// player has left.
		Raid.closeAll();
		for (Runnable post : posts) post.run();
		// Gives the posts' follow-up work 300 ms on the looper.
		Host.run(300);
		assertEquals("2:3", Host.setUp().state.get("tacticsboss.result.7109"));
	}
}
