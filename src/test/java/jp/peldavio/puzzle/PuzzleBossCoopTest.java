package jp.peldavio.puzzle;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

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
public class PuzzleBossCoopTest {
	@After
	public void close() {
		PuzzleBossSoloTest.closeAll();
	}

	/** a second player that answers the handshake until the host's first game packet, then sends one command */
	static final class Peer extends Thread {
		final DatagramSocket sock;
		final int hostPort;
		final String ready, command;
		volatile String hostData;

		Peer(int hostPort, String ready, String command) throws Exception {
			this.sock = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
			this.hostPort = hostPort;
			this.ready = ready;
			this.command = command;
			sock.setSoTimeout(100);
			setDaemon(true);
		}

		@Override
		public void run() {
			byte[] buf = new byte[1024];
			for (int i = 0; i < 200 && hostData == null; i++) {
				try {
					byte[] b = ready.getBytes(StandardCharsets.UTF_8);
					sock.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), hostPort));
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					sock.receive(p);
					String s = new String(buf, 0, p.getLength(), StandardCharsets.UTF_8);
					if (s.startsWith(":1:")) hostData = s;
				} catch (Exception e) {
					// no packet within 100 ms: ask again
				}
			}
			for (int i = 0; i < 5; i++) {
				try {
					byte[] b = command.getBytes(StandardCharsets.UTF_8);
					sock.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), hostPort));
					Thread.sleep(100);
				} catch (Exception e) {
					// the host missed it: the next one repeats the same command number
				}
			}
			sock.close();
		}
	}

	@Test
	public void hostAndSecondPlayerHandshakeAndExchangeCommands() throws Exception {
		Host.setUp();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		Intent intent = PuzzleBossSoloTest.bossIntent(42);
		int myPort = ((ExApplication) RuntimeEnvironment.getApplication()).getSocket().getLocalPort();
		// player 50 answers the handshake, then says "Hello!" (chat phrase 101) as its first command
		Peer peer = new Peer(myPort, ":-1:50:0:", ":2:50/1/5=101:");
		// match-making paired us (the lower id hosts) with player 50; two CPU allies fill the party
		intent.putExtra("userId", new int[] { 42, 50, -1, -2 });
		intent.putExtra("port", new int[] { myPort, peer.sock.getLocalPort(), 0, 0 });
		intent.putExtra("localIp", new String[] { "192.168.0.2", "127.0.0.1", "", "" });
		intent.putExtra("globalIp", new String[] { "198.51.100.2", "127.0.0.1", "", "" });
		intent.putExtra("enemyHp", new int[] { 20000, 0, 0 });
		PuzzleBossActivity a = PuzzleBossSoloTest.started(Robolectric.buildActivity(PuzzleBossActivity.class, intent).setup());
		Host.fireSurfaces(a);
		peer.start();
		assertTrue("battle starts", Host.runUntil(15000, () -> a.findViewById(R.id.linearLayoutLoading).getVisibility() != View.VISIBLE
				&& a.findViewById(R.id.surfaceView).getVisibility() == View.VISIBLE));
		assertEquals("Player50", ((TextView) a.findViewById(R.id.textViewNamePlayer1)).getText().toString());
		assertTrue("host data sent", Host.runUntil(5000, () -> peer.hostData != null));
		assertTrue(peer.hostData, peer.hostData.startsWith(":1:42/") && peer.hostData.contains(":50/"));
		TextView said = a.findViewById(R.id.textViewBattleMessage1);
		assertTrue("guest's chat shown", Host.runUntil(3000, () -> said.getText().toString().equals("Hello!")));
		Host.screenshot(a, "puzzle-boss-coop");
	}
}
