package jp.peldavio.puzzle;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import jp.peldavio.dorakenbrowser2.ExApplication;
import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.testhost.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PuzzleBattlePeerTest {
	@After
	public void close() {
		PuzzleBossSoloTest.closeAll();
	}

	@Test
	public void duelWithASecondPlayerOverUdp() throws Exception {
		Host.setUp();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		ExApplication app = (ExApplication) RuntimeEnvironment.getApplication();
		app.setSocket(0);
		app.getSharedPreferences("frame", Context.MODE_PRIVATE).edit().putInt("displayWidth", 480)
				.putInt("displayHeight", 800).putInt("loadingHeight", 60).commit();
		int myPort = app.getSocket().getLocalPort();
		// player 90 answers the handshake, then says "Nice!" (chat phrase 203) as its first command
		PuzzleBossCoopTest.Peer peer = new PuzzleBossCoopTest.Peer(myPort, ":-1:0:", ":2:1200:1:5=203:");
		// the extras ContentsViewer.setArgsMatching puts for match game 3 (the lower id hosts)
		Intent intent = new Intent(app, PuzzleBattleActivity.class);
		intent.putExtra("lang", "en");
		intent.putExtra("configLang", 1);
		intent.putExtra("userId", new int[] { 77, 90, 0, 0 });
		intent.putExtra("port", new int[] { myPort, peer.sock.getLocalPort(), 0, 0 });
		intent.putExtra("localIp", new String[] { "192.168.0.2", "127.0.0.1", null, null });
		intent.putExtra("globalIp", new String[] { "198.51.100.2", "127.0.0.1", null, null });
		intent.putExtra("winPointEnable", 1);
		PuzzleBattleActivity a = PuzzleBossSoloTest.started(Robolectric.buildActivity(PuzzleBattleActivity.class, intent).setup());
		Host.fireSurfaces(a);
		peer.start();
		assertTrue("battle starts", Host.runUntil(15000, () -> a.findViewById(R.id.linearLayoutLoading).getVisibility() == View.GONE
				&& a.findViewById(R.id.surfaceView).getVisibility() == View.VISIBLE));
		assertTrue(((TextView) a.findViewById(R.id.textViewEnemyParam)).getText().toString().startsWith("Player90"));
		assertTrue("host data sent", Host.runUntil(5000, () -> peer.hostData != null));
		TextView said = a.findViewById(R.id.textViewBattleMessageEnemy);
		assertTrue("opponent's chat shown", Host.runUntil(3000, () -> said.getText().toString().equals("Nice!")));
		Host.screenshot(a, "puzzle-battle-peer");
	}
}
