package jp.peldavio.tacticsboss;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.peldavio.testhost.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** Match game 7 alone, from the main screen: three CPU partners join, they and the boss act on their own, and the raid ends in the MVP and result screens. */
@RunWith(RobolectricTestRunner.class)
public class TacticsBossSoloTest {
	@After
	public void end() {
		Raid.closeAll();
	}

	@Test
	public void cpuPartnersWinTheRaidToTheMvpAndResult() throws Exception {
		Raid r = new Raid();
		TacticsBossGameModel m = r.model();
		assertTrue(r.a.isHost());
		int id = r.a.getPlayerID();
		assertEquals("Player" + id, r.me().getName());
		for (int cpu = -1; cpu >= -3; cpu--) {
			assertEquals(18, m.getPlayerByID(cpu).getObjectType());
		}
		assertEquals(5000, (int) r.boss().getHPMax());
		Host.screenshot(r.a, "tacticsboss-play");

		// the boss and the CPU partners act on their own: the CPUs go for the boss (a step towards it, or a hit)
		TacticsBossPlayer[] cpus = { m.getPlayerByID(-1), m.getPlayerByID(-2), m.getPlayerByID(-3) };
		TacticsBossPoint2D[] from = new TacticsBossPoint2D[3];
		for (int i = 0; i < 3; i++) from[i] = new TacticsBossPoint2D(cpus[i].getPosition());
		assertTrue("CPUs act", r.until(10000, () -> {
			for (int i = 0; i < 3; i++) {
				if (cpus[i].getPosition().getDistance(from[i]) > 0.5 || cpus[i].getTotalDamage() > 0) return true;
			}
			return false;
		}));
		// a datagram that fills the whole receive buffer leaves the game's link running
		try (java.net.DatagramSocket stray = new java.net.DatagramSocket()) {
			byte[] full = new byte[480];
			java.util.Arrays.fill(full, (byte) 'x');
			int port = ((jp.peldavio.dorakenbrowser2.ExApplication) r.a.getApplication()).getSocket().getLocalPort();
			stray.send(new java.net.DatagramPacket(full, full.length, java.net.InetAddress.getByName("127.0.0.1"), port));
		}
		r.run(300);
		assertTrue(((Thread) Raid.get(r.a, "_game_comm_thread")).isAlive());
		AlertDialog matching = ShadowAlertDialog.getLatestAlertDialog();
		r.boss().setHP(300);
		assertTrue("boss falls", r.until(60000, () -> r.a.getAppStatus() == TacticsBossMainActivity.APP_STATUS.GAME_RESULT));
		assertTrue(r.boss().isDead());
		assertTrue("MVP dialog", r.until(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != matching));
		Host.screenshot(r.a, "tacticsboss-win");

		AlertDialog mvp = ShadowAlertDialog.getLatestAlertDialog();
		String msg = String.valueOf(Shadows.shadowOf(mvp).getMessage());
		assertTrue(msg, msg.startsWith("Finishing blow: ") && msg.contains("Total: "));
		StandInServer s = Host.setUp();
		assertTrue("result posted", r.until(5000, () -> s.state.get("tacticsboss.result." + id) != null));
		assertTrue(String.valueOf(s.state.get("tacticsboss.result." + id)).startsWith("1:"));
		// the gold and exp the result post answers are shown once they are in
		assertTrue("gold in", r.until(5000, () -> (Integer) Raid.get(r.a, "_gold") != 0));
		mvp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue("gold dialog", r.until(3000, () -> ShadowAlertDialog.getLatestAlertDialog() != mvp));
		AlertDialog gold = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(String.valueOf(Shadows.shadowOf(gold).getMessage()).startsWith("You got "));
		gold.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		r.run(60);
		Host.screenshot(r.a, "tacticsboss-end");

		r.tap(r.at((TacticsBossScreenComponent) Raid.get(r.a.getContentsView().getDisplay(), "_end_button")));
		assertTrue(r.a.isFinishing());
	}
}
