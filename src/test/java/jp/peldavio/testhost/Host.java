package jp.peldavio.testhost;

import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import standin.StandInServer;

/**
 * What Robolectric, as this app's host, leaves undone: the stand-in server, surface callbacks with a real canvas,
 * media data sources, the main looper's clock while background threads work, and screenshots.
 */
public final class Host {
	private Host() {
	}

	/**
	 * the stand-in server up, every media source playable (1 s long; a looping one an hour: ShadowHostMediaPlayer), and
	 * the mock-location setting a device from Android 6 on reports (0; Robolectric reports none)
	 */
	public static StandInServer setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 0);
		return StandInServer.start();
	}

	/** runs the main looper and the real clock together for about ms milliseconds */
	public static void run(long ms) {
		long step = 20;
		// ms * 5,000,000 ns is five times ms in wall time: run(50) stops after 250 ms even if the
		// looper falls behind.
		long deadline = System.nanoTime() + ms * 5_000_000L;	// a flooded looper gets at most five times as long
		for (long t = 0; t < ms && System.nanoTime() < deadline; t += step) {
			// The looper's clock advances by the same 20 ms that real time does, so posted delays
			// keep pace with background threads.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(step));
			try {
				Thread.sleep(step);
			} catch (InterruptedException e) {
				// This keeps the interrupt for the caller and stops early.
				Thread.currentThread().interrupt();
				return;
			}
		}
		// This runs whatever is due at the final clock without moving it on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** runs until the condition holds or ms pass; returns whether it holds */
	public static boolean runUntil(long ms, java.util.function.BooleanSupplier done) {
		long deadline = System.nanoTime() + ms * 5_000_000L;
		for (long t = 0; t < ms && System.nanoTime() < deadline; t += 50) {
			if (done.getAsBoolean()) return true;
			run(50);
		}
		// One last check, so a condition that turns true in the final slice still counts.
		return done.getAsBoolean();
	}

	/** fires surfaceCreated / surfaceChanged on every SurfaceView of the activity, as a device would once it shows */
	public static void fireSurfaces(Activity activity) {
		for (SurfaceView v : surfaceViews(activity.getWindow().getDecorView())) {
			fireSurface(v);
		}
	}

	public static void fireSurface(SurfaceView v) {
		// This cast holds only while ShadowCanvasSurfaceView is the SurfaceView shadow in use.
		ShadowCanvasSurfaceView.CanvasHolder holder = (ShadowCanvasSurfaceView.CanvasHolder) v.getHolder();
		Bitmap b = holder.bitmap();
		// The surface is marked created first, so that a later setVisibility can destroy it.
		holder.created = true;
		// The callbacks are copied, so a callback may add or remove callbacks while they run.
		for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			c.surfaceCreated(holder);
			// The size comes from the buffer: the view's own size, or the display's before layout.
			c.surfaceChanged(holder, PixelFormat.RGBA_8888, b.getWidth(), b.getHeight());
		}
	}

	public static List<SurfaceView> surfaceViews(View root) {
		List<SurfaceView> found = new ArrayList<SurfaceView>();
		if (root instanceof SurfaceView) found.add((SurfaceView) root);
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) found.addAll(surfaceViews(g.getChildAt(i)));
		}
		return found;
	}

	/**
	 * A second app process: a JVM with this test JVM's class path and host settings (stand-in address, hosts file,
	 * trust store, screens), then args (more JVM settings, the main class and its arguments).
	 */
	public static ProcessBuilder otherApp(String... args) {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-Xmx1g");
		for (String p : new String[] { "jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
				"jp.peldavio.serverIp", "standin.addr", "robolectric.usePreinstrumentedJars", "robolectric.conscryptMode",
				"java.awt.headless", "screens.dir" }) {
			// Only the properties that are set are passed on.
			if (System.getProperty(p) != null) cmd.add("-D" + p + "=" + System.getProperty(p));
		}
		cmd.add("-cp");
		// Under surefire, java.class.path may hold only its booter jar; surefire.test.class.path
		// carries the test class path.
		cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		java.util.Collections.addAll(cmd, args);
		return new ProcessBuilder(cmd);
	}

	/** a second app process's main: runs its test class here, failures on stderr, and exits with the outcome */
	public static void runApp(Class<?> app) {
		org.junit.runner.Result r = org.junit.runner.JUnitCore.runClasses(app);
		for (org.junit.runner.notification.Failure f : r.getFailures()) System.err.println(f.getTrace());
		// This ends the JVM even while app threads still run; exit code 0 only if every test
		// passed.
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	/** the first line of the other app's output starting with word within the time (this app runs meanwhile), or null */
	public static String waitFor(BufferedReader out, String word, int seconds) throws java.io.IOException {
		// This matches a prefix, unlike TacticsBossOnlineTest.waitFor, which wants the whole line.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			while (out.ready()) {
				String line = out.readLine();
				if (line == null) return null;
				if (line.startsWith(word)) return line;
			}
			run(100);
		}
		return null;
	}

	/** what the activity shows (its views, with each SurfaceView's last frame) as target/screens/<name>.png */
	public static File screenshot(Activity activity, String name) {
		View root = activity.getWindow().getDecorView();
		// Before layout the root has no size, so the display's size is used.
		int w = root.getWidth() > 0 ? root.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
		int h = root.getHeight() > 0 ? root.getHeight() : activity.getResources().getDisplayMetrics().heightPixels;
		Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		root.draw(canvas);
		for (SurfaceView v : surfaceViews(root)) {
			// The field, not bitmap(): the last posted frame. It is null until a frame is posted,
			// and then the view stays as drawn.
			Bitmap frame = ((ShadowCanvasSurfaceView.CanvasHolder) v.getHolder()).bitmap;
			if (frame == null) continue;
			int[] at = new int[2];
			v.getLocationInWindow(at);
			canvas.drawBitmap(frame, at[0], at[1], null);
		}
		File dir = new File(System.getProperty("screens.dir", "target/screens"));
		dir.mkdirs();
		File f = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return f;
	}
}
