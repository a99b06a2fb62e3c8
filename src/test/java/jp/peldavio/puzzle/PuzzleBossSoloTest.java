/*
 * Drives the puzzle game's solo boss raid screen under Robolectric, against the StandInServer that
 * Host sets up. bossIntent builds the launch extras. startRaid launches the activity, fires its
 * surfaces and waits until the board shows. Each test then plays the raid or abandons it. Every
 * activity started through started goes into the shared STARTED list, and the @After hook tears
 * them all down before the next test.
 */
package jp.peldavio.puzzle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import jp.peldavio.dorakenbrowser2.ExApplication;
import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.dorakenbrowser2.UI2MainActivity;
import jp.peldavio.testhost.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PuzzleBossSoloTest {
	/** the extras ContentsViewer.setArgsMatching puts for match game 5, for a lone client (CPU allies) */
	static Intent bossIntent(int id) throws Exception {
		ExApplication app = (ExApplication) RuntimeEnvironment.getApplication();
		// setSocket(0) must run before the "port" extra is filled, because that extra reads the
		// local port back from app.getSocket().
		app.setSocket(0);
		// These values are committed to the "frame" preferences before the activity is built, so
		// they are stored by the time it starts.
		app.getSharedPreferences("frame", Context.MODE_PRIVATE).edit().putInt("displayWidth", 480)
				.putInt("displayHeight", 800).putInt("loadingHeight", 60).commit();
		Intent intent = new Intent(app, PuzzleBossActivity.class);
		intent.putExtra("lang", "en");
		intent.putExtra("configLang", 1);
		// Only slot 0 is a real player with a real port and addresses. The negative ids in the
		// other three slots are the lone-client case that the doc comment calls CPU allies.
		intent.putExtra("userId", new int[] { id, -1, -2, -3 });
		intent.putExtra("port", new int[] { app.getSocket().getLocalPort(), 0, 0, 0 });
		intent.putExtra("localIp", new String[] { "127.0.0.1", "", "", "" });
		intent.putExtra("globalIp", new String[] { "127.0.0.1", "", "", "" });
		intent.putExtra("winPointEnable", 1);
		intent.putExtra("bgImg", "/html/images/bg/boss1.png");
		intent.putExtra("userHp", new int[] { 600, 500, 500, 500 });
		intent.putExtra("gameSetting", 5);
		intent.putExtra("gameSetting2", 2);
		intent.putExtra("winPoint", 120);
		intent.putExtra("enemyHp", new int[] { 200, 0, 0 });
		intent.putExtra("enemyImg", new String[] { "/api/img/boss/3.png", "", "" });
		intent.putExtra("enemyName", new String[] { "Boss", "", "" });
		intent.putExtra("enemyStatus", new String[] { "4,3,3", "", "" });
		intent.putExtra("enemyPattern", new String[] { "1,2,3", "", "" });
		intent.putExtra("bossHpDefault", 500);
		return intent;
	}

	/** the screens a test started: closed after it (their timers, receive threads and sockets end with them) */
	static final List<ActivityController<?>> STARTED = new ArrayList<ActivityController<?>>();

	/**
	 * Returns the activity and registers its controller for closeAll. A controller built without
	 * this has to be destroyed by its own test, as leavingWhileLoadingEndsQuietly does.
	 */
	static <T extends Activity> T started(ActivityController<T> c) {
		STARTED.add(c);
		return c.get();
	}

	static void closeAll() {
		for (ActivityController<?> c : STARTED) {
			try {
				// A controller a test already destroyed may throw here. The catch lets the rest of
				// the list still close.
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already gone
			}
		}
		// The list is static, so without this clear the next test would try to close these
		// controllers again.
		STARTED.clear();
	}

	@After
	public void close() {
		closeAll();
	}

	/** starts the raid the way ContentsViewer does; returns once the battle runs (loading gone, board unlocked) */
	static PuzzleBossActivity startRaid(int id, int bossHp) throws Exception {
		Host.setUp();
		// looping BGM: a short media length makes Robolectric's player complete and restart forever
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		Intent intent = bossIntent(id);
		intent.putExtra("enemyHp", new int[] { bossHp, 0, 0 });
		PuzzleBossActivity a = started(Robolectric.buildActivity(PuzzleBossActivity.class, intent).setup());
		Host.fireSurfaces(a);
		// Polls for up to 15000 ms. It needs both conditions: the loading layout hidden and the
		// surface view visible.
		assertTrue("battle starts", Host.runUntil(15000,
				() -> a.findViewById(R.id.linearLayoutLoading).getVisibility() != View.VISIBLE
						&& a.findViewById(R.id.surfaceView).getVisibility() == View.VISIBLE));
		return a;
	}

	@Test
	public void soloRaidWithCpuAlliesToTheResult() throws Exception {
		StandInServer server = Host.setUp();
		// Removing any stored result first means the value read after the win can only come from
		// this run's post.
		server.state.remove("puzzle.result.boss");
		PuzzleBossActivity a = startRaid(42, 200);
		assertEquals("Boss", ((TextView) a.findViewById(R.id.textViewNameEnemy0)).getText().toString());
		assertEquals("1200", ((TextView) a.findViewById(R.id.textViewHpMaxEnemy0)).getText().toString());
		assertEquals("Player42", ((TextView) a.findViewById(R.id.textViewNamePlayer0)).getText().toString());
		assertEquals("CPU1", ((TextView) a.findViewById(R.id.textViewNamePlayer1)).getText().toString());
		Host.screenshot(a, "puzzle-boss-start");
		// the CPU allies attack by themselves until the boss falls
		TextView over = a.findViewById(R.id.textViewGameOver);
		// No input is sent, so the CPU allies alone must bring the boss down within 40000 ms.
		assertTrue("boss defeated", Host.runUntil(40000, () -> over.getText().toString().equals("We win!")));
		// MVP dialog, then the posted result's gold/exp
		assertTrue("MVP dialog", Host.runUntil(8000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog mvp = ShadowAlertDialog.getLatestAlertDialog();
		Host.screenshot(a, "puzzle-boss-mvp");
		assertEquals(1, server.requests("/vs_result_boss.php").size());
		// The posted result is a colon-separated record. Field 0 must be the player id 42 and
		// field 1 "1", and field 3 must appear in the reward dialog's message.
		String[] posted = server.state.get("puzzle.result.boss").toString().split(":");
		assertEquals("42", posted[0]);
		assertEquals("1", posted[1]);
		mvp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(300);
		AlertDialog reward = ShadowAlertDialog.getLatestAlertDialog();
		// After the 300 ms run the latest dialog must be a new one, not the MVP dialog still on
		// top.
		assertNotSame(mvp, reward);
		assertTrue(shadowOf(reward).getMessage().toString().contains(posted[3]));
		reward.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(500);
		assertEquals(View.VISIBLE, a.findViewById(R.id.frameLayoutBattleMessage).getVisibility());
		Host.screenshot(a, "puzzle-boss-result");
		// the end button goes back to the main screen
		a.findViewById(R.id.imageViewEndButton).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(UI2MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void leavingWhileLoadingEndsQuietly() throws Exception {
		StandInServer server = Host.setUp();
		// the player leaves before the status has loaded; it arrives after the screen is gone
		CountDownLatch left = new CountDownLatch(1);
		// The latch goes to the server through its shared state. It is released only after the
		// controller is destroyed, so the status reply comes with no screen left.
		server.state.put("puzzle.status.hold", left);
		ActivityController<PuzzleBossActivity> c = Robolectric.buildActivity(PuzzleBossActivity.class, bossIntent(42)).setup();
		c.pause().stop().destroy();
		server.state.remove("puzzle.status.hold");
		left.countDown();
		Host.run(3000);
		// The test passes if nothing failed during the 3000 ms and the activity reports finishing.
		assertTrue(c.get().isFinishing());
	}
}
