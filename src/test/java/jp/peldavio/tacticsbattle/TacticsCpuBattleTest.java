package jp.peldavio.tacticsbattle;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.List;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Request;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TacticsCpuBattleTest {
	/** opponent 0: the CPU game runs from the VS panel to the result, posts it, shows the reward and ends on OK */
	@Test
	public void cpuBattleRunsToResult() {
		Battle b = new Battle(42, 0, 40001, 0, 1);
		assertTrue("VS panel", b.until(20000, () -> b.a.getSTStatus() >= 30));
		b.play(1500);
		b.shot("cpu-vs");
		assertTrue(b.game().isVSCPU());
		assertEquals(-1, b.game().getPlayer(1).ID);
		assertTrue("battle", b.until(10000, () -> b.a.getSTStatus() == 31));
		b.play(3000);
		b.shot("cpu-play");
		// an idle player: the CPU wins, or the 90 s limit ends it
		assertTrue("result", b.until(100000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		b.shot("cpu-result");
		List<Request> posted = StandInServer.start().requests("/api/vs_result.php");
		assertEquals(1, posted.size());
		int result = Integer.parseInt(posted.get(0).param("param").split("_")[3].substring(3), 16) ^ 912345678;
		int cpu = Integer.parseInt(posted.get(0).param("param").split("_")[4].substring(3), 16) ^ 912345678;
		assertTrue(result >= 1 && result <= 3);
		assertEquals(1, cpu);
		assertEquals("42", StandInServer.start().requests("/udp/delete_data.php").get(0).param("cid"));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You got", shadow(d).getTitle().toString());
		assertTrue(shadow(d).getMessage().toString().contains("EXP:"));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		b.play(100);
		assertTrue(b.a.isFinishing());
	}

	private static ShadowAlertDialog shadow(AlertDialog d) {
		return org.robolectric.Shadows.shadowOf(d);
	}
}
