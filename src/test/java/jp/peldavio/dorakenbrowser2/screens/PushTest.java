/*
 * Drives the push path end to end: saved device and config preferences, then the boot receiver
 * starts NotificationService, whose poll of the server yields a notification and a login alert
 * activity. The test reads what Robolectric recorded (started services, posted notifications,
 * started activities) and builds each component from its recorded intent. It then checks where the
 * notification's tap leads, answers the alert's dialog, and counts this player's push requests.
 */
package jp.peldavio.dorakenbrowser2.screens;

import static jp.peldavio.dorakenbrowser2.screens.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import jp.peldavio.dorakenbrowser2.StartActivity;
import jp.peldavio.dorakenbrowser2.system.NotificationService;
import jp.peldavio.dorakenbrowser2.system.ReStartReceiver;
import jp.peldavio.dorakenbrowser2.system.TransparentActivity;
import jp.peldavio.testhost.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** push: the device starts the poll, the server's notice becomes a notification and the login alert a dialog */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PushTest {
	@Test
	public void noticeAndLoginAlert() {
		standin.StandInServer server = Host.setUp();
		Application app = RuntimeEnvironment.getApplication();
		player("ad-push-1", "Pushed");
		// The adId saved here must equal the sid registered just above, because the final check
		// filters the push requests by that sid.
		app.getSharedPreferences("device", 0).edit().putString("adId", "ad-push-1").putString("version", "1.0.0").commit();
		app.getSharedPreferences("config", 0).edit().putBoolean("nsCheck", true).putBoolean("classicCheck", false).commit();

		// the device has booted: the receiver starts the poll
		new ReStartReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(NotificationService.class.getName(), start.getComponent().getClassName());
		// The service is built from the intent the receiver recorded, so it runs with exactly what
		// the receiver asked for; startCommand passes flags 0 and start id 1.
		Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits up to 5000 ms of host time for any notification; if the poll produced none, the
		// assertion fails here rather than at a null lookup below.
		assertTrue(Host.runUntil(5000, () -> !shadowOf(nm).getAllNotifications().isEmpty()));
		// the welcome notice (info.php: type 1) opens the title screen at that page
		Notification n = shadowOf(nm).getNotification(1);
		assertNotNull(n);
		// getSavedIntent returns the intent wrapped in the PendingIntent, so the tap's target is
		// checked without firing it.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(StartActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("notificationBoot", open.getAction());
		assertEquals("info.php?id=1", open.getStringExtra("nsUrl"));

		// not logged in today: the login alert leads to the title screen
		Intent alert = shadowOf(app).getNextStartedActivity();
		// getNextStartedActivity consumes the queue, so the first activity the application started
		// must be the alert.
		assertEquals(TransparentActivity.class.getName(), alert.getComponent().getClassName());
		TransparentActivity t = Robolectric.buildActivity(TransparentActivity.class, alert).setup().get();
		Host.screenshot(t, "core-push-alert");
		yes();
		// next polls the alert activity for up to 1000 ms for the intent its positive button
		// starts.
		Intent title = next(t, 1000);
		assertEquals(StartActivity.class.getName(), title.getComponent().getClassName());
		assertEquals("info.php?id=1", title.getStringExtra("nsUrl"));
		// Exactly one poll request for this sid; the filter matters because the server's log holds
		// every test's requests.
		assertEquals(1, requests(server, "/api/push.php", "sid", "ad-push-1").size());
	}
}
