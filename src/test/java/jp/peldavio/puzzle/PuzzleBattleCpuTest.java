package jp.peldavio.puzzle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import jp.peldavio.dorakenbrowser2.ExApplication;
import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.testhost.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PuzzleBattleCpuTest {
	@After
	public void close() {
		PuzzleBossSoloTest.closeAll();
	}

	/** the extras ContentsViewer.setArgsMatching puts for match game 3; e_id 0 is the CPU opponent */
	static Intent battleIntent() throws Exception {
		ExApplication app = (ExApplication) RuntimeEnvironment.getApplication();
		app.setSocket(0);
		app.getSharedPreferences("frame", Context.MODE_PRIVATE).edit().putInt("displayWidth", 480)
				.putInt("displayHeight", 800).putInt("loadingHeight", 60).commit();
		Intent intent = new Intent(app, PuzzleBattleActivity.class);
		intent.putExtra("lang", "en");
		intent.putExtra("configLang", 1);
		intent.putExtra("userId", new int[] { 77, 0, 0, 0 });
		intent.putExtra("port", new int[] { app.getSocket().getLocalPort(), 0, 0, 0 });
		intent.putExtra("localIp", new String[] { "127.0.0.1", "", null, null });
		intent.putExtra("globalIp", new String[] { "127.0.0.1", "", null, null });
		intent.putExtra("winPointEnable", 1);
		return intent;
	}

	/** the 1-vs-1 battle against the CPU, started the way ContentsViewer does; returns once it runs */
	static PuzzleBattleActivity start() throws Exception {
		Host.setUp();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		PuzzleBattleActivity a = PuzzleBossSoloTest.started(Robolectric.buildActivity(PuzzleBattleActivity.class, battleIntent()).setup());
		Host.fireSurfaces(a);
		assertTrue("battle starts", Host.runUntil(15000,
				() -> a.findViewById(R.id.linearLayoutLoading).getVisibility() == View.GONE
						&& a.findViewById(R.id.surfaceView).getVisibility() == View.VISIBLE));
		return a;
	}

	@Test
	public void cpuBattleToTheEndAndResultPost() throws Exception {
		StandInServer server = Host.setUp();
		server.state.remove("puzzle.result.battle");
		PuzzleBattleActivity a = start();
		Host.run(4000);
		TextView playerHp = a.findViewById(R.id.textViewPlayerHp);
		String hpAtStart = playerHp.getText().toString();
		Host.screenshot(a, "puzzle-battle-cpu");
		// the CPU hits every 5 s until the 120 s are up
		TextView over = a.findViewById(R.id.textViewGameOver);
		for (int i = 0; i < 1250 && over.getVisibility() != View.VISIBLE; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertNotEquals(hpAtStart, playerHp.getText().toString());
		// the player never attacked: at time up (or on being knocked out) the CPU wins
		assertTrue("lost", Host.runUntil(8000, () -> over.getText().toString().replace("…", "").equals("You lose")));
		assertTrue("result posted", Host.runUntil(8000, () -> server.state.get("puzzle.result.battle") != null));
		String[] posted = server.state.get("puzzle.result.battle").toString().split(":");
		assertEquals("77", posted[0]);
		assertEquals("2", posted[1]);
		assertEquals("1", posted[2]);
		assertEquals(View.VISIBLE, a.findViewById(R.id.imageViewEndButton).getVisibility());
		Host.screenshot(a, "puzzle-battle-cpu-end");
	}

	@Test
	public void leavingWhileLoadingEndsQuietly() throws Exception {
		StandInServer server = Host.setUp();
		// the player leaves before the status has loaded; it arrives after the screen is gone
		CountDownLatch left = new CountDownLatch(1);
		server.state.put("puzzle.status.hold", left);
		ActivityController<PuzzleBattleActivity> c = Robolectric.buildActivity(PuzzleBattleActivity.class, battleIntent()).setup();
		c.pause().stop().destroy();
		server.state.remove("puzzle.status.hold");
		left.countDown();
		Host.run(3000);
		assertTrue(c.get().isFinishing());
	}

	/** the item server's reply is lost: the item check gives up after its wait, so the tasks queued behind it run */
	@Test
	public void itemCheckWithNoReplyGivesUp() throws Exception {
		String serverIp = System.getProperty("jp.peldavio.serverIp");
		System.setProperty("jp.peldavio.serverIp", "127.0.2.1");	// this machine, where no item server listens
		try {
			java.util.concurrent.FutureTask<String> check = new java.util.concurrent.FutureTask<String>(() -> new PuzzleItem(null).sendData("1,2,3"));
			new Thread(check).start();
			assertEquals("", check.get(10, java.util.concurrent.TimeUnit.SECONDS));
		} finally {
			System.setProperty("jp.peldavio.serverIp", serverIp);
		}
	}

	@Test
	public void itemAndChat() throws Exception {
		PuzzleBattleActivity a = start();
		Host.run(4000);
		// player 77's deck holds the power shard (item 7) in its fourth slot
		a.onClickShowItemButton(null);
		Host.run(400);
		ImageView slot = a.findViewById(R.id.imageViewItem4);
		slot.performClick();
		TextView message = a.findViewById(R.id.textViewItemMessage);
		assertTrue("granted by the item server",
				Host.runUntil(3000, () -> message.getText().toString().equals("You used Power shard!")));
		// chat: the phrase shows as the player's speech
		a.onClickBattleMessage(null);
		Host.run(400);
		a.findViewById(R.id.textViewBattleMessage203).performClick();
		Host.run(200);
		assertEquals("Nice!", ((TextView) a.findViewById(R.id.textViewBattleMessagePlayer)).getText().toString());
		Host.screenshot(a, "puzzle-battle-chat");
	}
}
