package jp.peldavio.tacticsbattle;

import static org.junit.Assert.*;

import jp.peldavio.dorakenbrowser2.ExApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The second player's app, run by TacticsPvpTest in a process of its own (not a test of the suite): it joins the
 * match as the client (the higher id), moves one cell, sees the move come back from the host, sends a talk stamp,
 * then leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class SecondApp {
	@After
	public void end() {
		Battle.end();
	}

	@Test
	public void client() throws Exception {
		// The values come from the -D flags TacticsPvpTest passes. A missing property makes
		// getInteger return null, and unboxing it throws.
		int me = Integer.getInteger("tb.me"), host = Integer.getInteger("tb.host");
		int port = Integer.getInteger("tb.port"), hostPort = Integer.getInteger("tb.hostPort");
		((ExApplication) RuntimeEnvironment.getApplication()).setSocket(port);
		System.out.println("READY");
		Battle b = new Battle(me, host, port, hostPort, 1);
		b.pace = 100;
		// 31 is the playing status.
		assertTrue("linked and started", b.until(40000, () -> b.a.getSTStatus() == 31));
		Player mine = b.game().getPlayer(0);
		assertEquals(me, mine.ID);
		assertTrue(b.until(8000, mine::canAction));
		// the client starts at (6,0): one cell down, through the host's game
		b.tapCell(6, 1);
		assertTrue("moved by the host", b.until(8000, () -> mine.Y == 1));
		b.shot("pvp-client");
		System.out.println("MOVED");
		// one talk stamp to the host
		TalkPanel panel = b.a.getScreen().getTalkPanel();
		assertTrue(b.until(3000, () -> panel.getSlideStatus() == 0));
		b.tapButton(1.125, 1.75);
		assertTrue("panel opens", b.until(3000, () -> panel.getSlideStatus() == 1));
		assertTrue(b.tapTagged(panel, b.fieldX(), 0, 101));
		// Keeps the app running long enough for the stamp to go out before Battle.end() leaves the
		// match.
		b.play(3000);
	}
}
