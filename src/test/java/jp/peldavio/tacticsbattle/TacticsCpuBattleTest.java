/*
 * Robolectric tests that run a Tactics battle against the CPU through the Battle helper. The first
 * test polls its status until the VS panel (30 or more) and then play (31). It then checks the
 * result the app posted to /api/vs_result.php, its /udp/delete_data.php call and the reward
 * dialog. The second test only checks that another Battle set-up reaches play.
 */
package jp.peldavio.tacticsbattle;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Request;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TacticsCpuBattleTest {
	/**
	 * Runs after every test, passed or failed, so Battle.end is called even when an assertion
	 * stops a test early.
	 */
	@After
	public void end() {
		Battle.end();
	}

	/** a lone player at the match-making of game 1 gets the CPU (opponent 0): the game runs from the VS panel to the
	 * result, posts it, shows the reward and ends on OK */
	@Test
	public void cpuBattleRunsToResult() {
		Battle b = new Battle(Battle.matched("42"));
		assertTrue("VS panel", b.until(20000, () -> b.a.getSTStatus() >= 30));
		b.play(1500);
		b.shot("cpu-vs");
		assertTrue(b.game().isVSCPU());
		assertEquals(-1, b.game().getPlayer(1).ID);
		int me = b.game().getPlayer(0).ID;
		assertTrue("battle", b.until(10000, () -> b.a.getSTStatus() == 31));
		b.play(3000);
		b.shot("cpu-play");
		// an idle player: the CPU wins, or the 90 s limit ends it
		// the reward dialog (not the match-making's progress dialog)
		assertTrue("result", b.until(100000, () -> b.a.isGameResultSended()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)));
		b.play(1000);
		b.shot("cpu-result");
		// the result post of this player (field 03), its fields XOR'd with the game's key
		List<int[]> posted = new ArrayList<int[]>();
		for (Request r : StandInServer.start().requests("/api/vs_result.php")) {
			int[] f = new int[9];
			// Each "NN:hex" pair gives a field index from its first two characters and a hex value
			// from the fourth character on. Long.parseLong and the int cast let values with the
			// top bit set parse, and the XOR takes the key off. The array of 9 holds indices 00 to
			// 08.
			for (String kv : r.param("param").split("_")) f[Integer.parseInt(kv.substring(0, 2))] = (int) Long.parseLong(kv.substring(3), 16) ^ 912345678;
			if (f[3] == me) posted.add(f);
		}
		assertEquals(1, posted.size());
		assertTrue(posted.get(0)[4] >= 1 && posted.get(0)[4] <= 3);
		assertEquals(1, posted.get(0)[5]);
		assertTrue(StandInServer.start().requests("/udp/delete_data.php").stream().anyMatch(r -> String.valueOf(me).equals(r.param("cid"))));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// the stand-in's reward: a fifth of 30 / 5 / 15 (win / lose / draw) against the CPU, twice that in gold
		int result = posted.get(0)[4], gold = (result == 1 ? 30 : result == 2 ? 5 : 15) / 5 * 2;
		assertTrue(shadow(d).getMessage().toString().startsWith(gold + "G\n"));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		b.play(100);
		assertTrue(b.a.isFinishing());
	}

	/** a character whose extra pictures (_2.._4) the server lacks: the game still loads and starts */
	@Test
	public void characterWithoutExtraPictures() {
		Battle b = new Battle(1001, 0, 40005, 0, 0);
		assertTrue("started", b.until(30000, () -> b.a.getSTStatus() == 31));
	}

	private static ShadowAlertDialog shadow(AlertDialog d) {
		return org.robolectric.Shadows.shadowOf(d);
	}
}
