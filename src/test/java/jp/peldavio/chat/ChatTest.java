/*
 * Drives the chat end to end on Robolectric. connect runs the main screen's match-making and lets
 * a Peer join the same matching service as the second player. It then opens the MainActivity the
 * match starts and waits until the chat is connected. The tests tap buttons on an 800 x 1300
 * design grid, read the screen's message list and scroll offset through reflection, and check what
 * the Peer's socket received. Every test closes its Peer in finally, and leave stops the opened
 * chat after each test.
 */
package jp.peldavio.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.peldavio.dorakenbrowser2.MainScreen;
import jp.peldavio.dorakenbrowser2.ExApplication;
import jp.peldavio.dorakenbrowser2.util.ContentsViewer;
import jp.peldavio.dorakenbrowser2.util.Util;
import jp.peldavio.testhost.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Chat (match game 100) from the match-making to the end, against a scripted second player: a UDP peer that matches
 * through the stand-in as ContentsViewer does and speaks the chat's datagrams (acks, text, image addresses, disconnect).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/** the other player's app, reduced to its datagrams: acks each numbered datagram and keeps what arrives */
	static class Peer extends Thread {
		/**
		 * Bound to any free port, which the app learns only through match-making.
		 */
		final DatagramSocket sock;
		/**
		 * Filled by the receiving thread and read by the test thread, hence a synchronized list.
		 */
		final List<String> got = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * The app's port, taken from e_port of the match reply, so send needs match to have run.
		 */
		int appPort;
		/**
		 * Volatile so the loop sees close's change without other locking.
		 */
		volatile boolean on = true;

		Peer() throws Exception {
			sock = new DatagramSocket(0);
			// The 200 ms receive timeout makes the loop check on at least that often.
			sock.setSoTimeout(200);
		}

		@Override
		public void run() {
			// One buffer is reused, and each datagram becomes a String before the next receive
			// overwrites it.
			byte[] buf = new byte[1024];
			while (on) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					sock.receive(p);
					String d = new String(buf, 0, p.getLength(), StandardCharsets.UTF_8);
					got.add(d);
					// Every datagram except an ack is answered with TAG_RE and its number:
					// "MSG_SENDhello,IDX3," gives "TAG_RE3,0,". A datagram without IDX throws
					// here, and the catch below then ends the thread.
					if (!d.startsWith("TAG_RE")) send("TAG_RE" + d.split("IDX")[1].split(",")[0] + ",0,");
				} catch (SocketTimeoutException e) {
					// keep listening
				} catch (Exception e) {
					// Any other failure, including the socket closed by close, ends the listener.
					return;
				}
			}
		}

		void close() throws InterruptedException {
			// The loop is stopped and joined before the socket closes, so the thread normally ends
			// through its timeout and not through a socket error.
			on = false;
			join(1000);
			sock.close();
		}

		void send(String d) throws Exception {
			byte[] b = d.getBytes(StandardCharsets.UTF_8);
			sock.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), appPort));
		}

		boolean received(String start) {
			// Streaming over a synchronized list needs its lock held by hand, so both received and
			// first take it.
			synchronized (got) {
				return got.stream().anyMatch(d -> d.startsWith(start));
			}
		}

		/**
		 * Returns null when no datagram starts with the given text.
		 */
		String first(String start) {
			synchronized (got) {
				return got.stream().filter(d -> d.startsWith(start)).findFirst().orElse(null);
			}
		}

		/** the match-making as ContentsViewer runs it: the address check on 50010, then the poll, until paired */
		JSONObject match(int id) throws Exception {
			// The local port goes as text to port 50010, and the reply is read as port:address.
			byte[] port = String.valueOf(sock.getLocalPort()).getBytes(StandardCharsets.UTF_8);
			sock.send(new DatagramPacket(port, port.length, InetAddress.getByName(ExApplication.serverIp("203.0.113.17")), 50010));
			DatagramPacket r = new DatagramPacket(new byte[32], 32);
			// This receive uses the same socket that run reads, which is why connect starts the
			// thread only after match returns.
			sock.receive(r);
			String[] portIp = new String(r.getData(), 0, r.getLength(), StandardCharsets.UTF_8).split(":");
			// One poll with flag=1 reports this player, and the JSON reply names the partner.
			String reply = Util.sendRequest("http://matching.example/udp/matching.php?version=1.0.0&id=" + id + "&game=100&local_ip=127.0.0.1&port="
					+ portIp[0] + "&global_ip=" + portIp[1] + "&flag=1");
			JSONObject json = new JSONObject(reply);
			// e_port is where the app listens, and send always goes to the loopback address at
			// this port.
			appPort = json.getInt("e_port");
			return json;
		}
	}

	/**
	 * Depth-first search: returns v itself if it has the type, else the first match among its
	 * children in order, or null when there is none.
	 */
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** a tap at a point of the 800 x 1300 design screen */
	static void tap(MainView v, float x, float y) {
		// Scales design coordinates to the view's pixels: on a 400 x 650 view, (400, 650) becomes
		// (200, 325).
		float px = x * v.getWidth() / 800f, py = y * v.getHeight() / 1300f;
		long t = SystemClock.uptimeMillis();
		v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
		// A down and an up at the same point, 50 ms apart, make one tap, and Host.run(100) then
		// lets the app handle it.
		v.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px, py, 0));
		Host.run(100);
	}

	static void tapButton(MainView v, int i) {
		// Taps the middle of Menu.BTN[i]. An index means different things in the lightbox, where 1
		// saves and 2 closes.
		tap(v, Menu.BTN[i].centerX(), Menu.BTN[i].centerY());
	}

	@SuppressWarnings("unchecked")
	static List<DataMsg> messages(MainView v) {
		try {
			// The list is read from UserMsg by reflection and copied, so the copy does not change
			// when later messages arrive.
			java.lang.reflect.Field f = UserMsg.class.getDeclaredField("mMsgInfoList");
			f.setAccessible(true);
			return new ArrayList<DataMsg>((List<DataMsg>) f.get(v.userMsg));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static boolean shows(MainView v, int user, int kind) {
		// True when any message has the given sender and kind.
		for (DataMsg m : messages(v)) if (m.userKind == user && m.msgKind == kind) return true;
		return false;
	}

	static byte[] jpeg(int color) {
		// A solid 120 x 90 picture compressed as JPEG at quality 90 gives a small, valid image for
		// either direction.
		Bitmap b = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** the peer's upload, as LibHTTP.postBitmap does it; returns the address the store gives */
	static String upload(byte[] jpeg) throws Exception {
		// The raw JPEG bytes are the whole body, and the try closes the output stream before the
		// response is read.
		HttpURLConnection http = (HttpURLConnection) new URL("http://chat-images.example/image_up.php").openConnection();
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(jpeg);
		}
		// The response body, with surrounding whitespace trimmed, is the stored image's address.
		return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
	}

	/** the main screen's match link for game 100 with the scripted player joining the same match-making; the chat, connected */
	static MainActivity connect(Peer peer, int me, int other) throws Exception {
		StandInServer server = Host.setUp();
		// Counting this id's polls before the link opens lets the wait below detect a fresh poll,
		// that is, the app entering match-making.
		long polled = polls(server, me);
		ContentsViewer cv = MainScreen.contents(String.valueOf(me), "en");
		Activity main = cv.activity;
		cv.showDialogMatchingStart("http://app.example/matching_start.php?game=100");
		// The Peer polls only once the app is polling, so the service pairs it with the waiting
		// app and e_id names me.
		assertTrue("waiting for a partner", Host.runUntil(15000, () -> polls(server, me) > polled));
		assertEquals(me, peer.match(other).getInt("e_id"));
		// An array cell lets the lambda hand back the intent it found.
		Intent[] next = new Intent[1];
		assertTrue("matched", Host.runUntil(15000, () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null));
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		// The chat starts with this player first, the partner second and two zeros.
		assertArrayEquals(new int[] { me, other, 0, 0 }, next[0].getIntArrayExtra("userId"));
		// Started only after match, since match itself receives on the same socket.
		peer.start();
		// Kept in opened so leave can end it even if an assertion below fails.
		MainActivity a = opened = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
		Host.fireSurfaces(a);
		MainView v = view(a);
		// In these tests scene 2 is the connected chat, and scene 3 follows a disconnect.
		assertTrue("connected", Host.runUntil(15000, () -> v.scene == 2));
		// The lower id hosts.
		assertEquals(me < other, v.hostFlag);
		return a;
	}

	static long polls(StandInServer server, int id) {
		// Counts the recorded matching polls that carry the given id.
		return server.requests("/udp/matching.php").stream().filter(r -> String.valueOf(id).equals(r.param("id"))).count();
	}

	static MainActivity opened;

	/** the chat ends with its test, passed or not: its drawing loop stops (as when its surface goes) and its link closes */
	@After
	public void leave() {
		if (opened == null) return;
		// Destroying the surface first ends the drawing loop before exitGame closes the link, and
		// clearing opened keeps the next test from ending it again.
		view(opened).surfaceDestroyed(view(opened).getHolder());
		opened.exitGame();
		opened = null;
	}

	static MainView view(MainActivity a) {
		return find(a.getWindow().getDecorView(), MainView.class);
	}

	@Test
	public void talkExportTheLogAndLeave() throws Exception {
		Peer peer = new Peer();
		try {
			// 810001 is the lower id, so the app hosts.
			MainActivity a = connect(peer, 810001, 810002);
			MainView v = view(a);
			// text both ways
			find(a.getWindow().getDecorView(), EditText.class).setText("hello");
			// The first EditText and the first Button found are the input field and the send
			// control.
			find(a.getWindow().getDecorView(), Button.class).performClick();
			assertTrue("text sent", Host.runUntil(10000, () -> peer.received("MSG_SENDhello,IDX")));
			// Numbered 1, so the app must answer with TAG_RE1,0, as well as show the text.
			peer.send("MSG_SENDHi, this is 2,IDX1,");
			assertTrue("peer's text shown", Host.runUntil(10000, () -> peer.received("TAG_RE1,0,") && shows(v, MyConst.ENEMY, MyConst.MSG_TEXT)));
			// all fits the screen: the list stays at its top
			java.lang.reflect.Field screenY = UserMsg.class.getDeclaredField("mScreenY");
			screenY.setAccessible(true);
			// An offset of 0 means the two short messages did not scroll the list.
			assertEquals(0f, (Float) screenY.get(v.userMsg), 0f);
			Host.run(300);
			Host.screenshot(a, "small-chat-talk");
			// the log
			tapButton(v, 2);
			// Button 2 exports the log as a share intent that carries the whole text.
			Intent share = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, share.getAction());
			String log = share.getStringExtra(Intent.EXTRA_TEXT);
			assertTrue(log, log.contains("hello") && log.contains("Hi, this is 2"));
			// leave: the peer is told, the second tap ends the chat
			tapButton(v, 0);
			// The first tap on button 0 sends DIS_SEND and moves to scene 3, and the second tap
			// finishes the activity.
			assertTrue("disconnect sent", Host.runUntil(10000, () -> peer.received("DIS_SEND,IDX")));
			assertEquals(3, v.scene);
			Host.screenshot(a, "small-chat-end");
			tapButton(v, 0);
			assertTrue(a.isFinishing());
		} finally {
			peer.close();
		}
	}

	@Test
	public void imagesBothWaysViewAndSave() throws Exception {
		// Granted up front so the save below is allowed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Peer peer = new Peer();
		try {
			// The app's 810004 is the higher id, so this time it is the guest.
			MainActivity a = connect(peer, 810004, 810003);
			MainView v = view(a);
			// an image from the gallery: uploaded, its address sent to the peer
			tapButton(v, 1);
			// Button 1 asks for a picture through a chooser, which receiveResult answers below.
			ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
			// the gallery's pick: a picture in the media store
			android.content.ContentValues row = new android.content.ContentValues();
			row.put(MediaStore.MediaColumns.DISPLAY_NAME, "photo.jpg");
			row.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
			// The inserted row gives the picked Uri, and its DATA column holds a path that is then
			// created and filled with a real JPEG for the app to read.
			Uri picked = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
			android.database.Cursor file = a.getContentResolver().query(picked, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			assertTrue(file.moveToFirst());
			new File(file.getString(0)).getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file.getString(0))) {
				out.write(jpeg(Color.rgb(40, 120, 200)));
			}
			// Returning RESULT_OK with the Uri makes the app upload the file and send the address
			// it got back.
			shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
			assertTrue("image address sent", Host.runUntil(15000, () -> peer.received("IMG_SENDhttp://chat-images.example/image/")));
			// The address is the text between IMG_SEND and the first comma, and fetching it shows
			// the upload was stored.
			String sent = peer.first("IMG_SEND").substring("IMG_SEND".length()).split(",")[0];
			assertNotNull(Util.sendRequest(sent));
			assertTrue(shows(v, MyConst.MY, MyConst.MSG_IMG));
			// the peer's image: its address arrives, the picture is fetched and shown
			peer.send("IMG_SEND" + upload(jpeg(Color.rgb(200, 60, 40))) + ",IDX1,");
			// The Peer uploads its own picture and sends only its address, numbered 1, and the app
			// must fetch and show it.
			assertTrue("peer's image shown", Host.runUntil(15000, () -> shows(v, MyConst.ENEMY, MyConst.MSG_IMG)));
			Host.run(300);
			Host.screenshot(a, "small-chat-images");
			// view and save it
			DataMsg img = null;
			// Keeps the last image from the other player.
			for (DataMsg m : messages(v)) if (m.userKind == MyConst.ENEMY && m.msgKind == MyConst.MSG_IMG) img = m;
			java.lang.reflect.Field screenY = UserMsg.class.getDeclaredField("mScreenY");
			screenY.setAccessible(true);
			// Adds the list's mScreenY offset to the image's list position to tap its middle on
			// screen.
			tap(v, img.pos.x + img.size.x / 2f, img.pos.y + (Float) screenY.get(v.userMsg) + img.size.y / 2f);
			assertTrue("lightbox", v.userMsg.touchImg);
			Host.run(300);
			Host.screenshot(a, "small-chat-image");
			// saved: the toast says so, and the media store holds the picture under Pictures/MyPhoto
			tapButton(v, 1);
			// In the lightbox, button 1 saves the picture.
			assertTrue("save reported", Host.runUntil(3000, () -> "Save the Image".equals(ShadowToast.getTextOfLatestToast())));
			android.database.Cursor store = a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.MediaColumns.DATA },
					MediaStore.MediaColumns.RELATIVE_PATH + " LIKE 'Pictures/MyPhoto%'", null, null);
			assertTrue("registered", store.moveToFirst());
			// The saved file, found through its media-store path, decodes to the width of the
			// image shown.
			assertEquals(img.img.getWidth(), android.graphics.BitmapFactory.decodeFile(store.getString(0)).getWidth());
			// In the lightbox, button 2 closes it.
			tapButton(v, 2);
			assertFalse(v.userMsg.touchImg);
		} finally {
			peer.close();
		}
	}
}
