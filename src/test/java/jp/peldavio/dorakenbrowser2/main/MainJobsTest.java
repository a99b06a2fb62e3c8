package jp.peldavio.dorakenbrowser2.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import jp.peldavio.dorakenbrowser2.InAppBilling3Activity;
import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.dorakenbrowser2.UI1MainActivity;
import jp.peldavio.dorakenbrowser2.system.NotificationService;
import jp.peldavio.dorakenbrowser2.util.MutableLinkMovementMethod;
import jp.peldavio.dorakenbrowser2.util.RandomMessage;
import jp.peldavio.testhost.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import standin.StandInServer;

/** the main screen's other jobs: gold purchase, check-in, api=on pages, the classic menu, tutorial, push, random lines */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainJobsTest {

	/**
	 * Opens the classic main screen and waits up to 5000 ms for its first page, failing if none
	 * loads.
	 */
	static UI1MainActivity home() {
		UI1MainActivity a = Robolectric.buildActivity(UI1MainActivity.class).setup().get();
		assertTrue(Host.runUntil(5000, () -> Main.page(a) != null));
		return a;
	}

	@Test
	public void goldPurchaseStaysUnpaidUnlessTheBillingServicePays() {
		Main.device(true);
		UI1MainActivity main = home();
		// The pay link's started intent is only recorded, so the billing activity is then built
		// from it by hand.
		Main.tap(main, "http://app.example/member/pay/boot.php");
		Intent intent = Main.next(main, 3000);
		InAppBilling3Activity a = Robolectric.buildActivity(InAppBilling3Activity.class, intent).setup().get();
		TextView message = (TextView) a.findViewById(R.id.textViewBillingMessage);
		// The gold2 button is found by its tag, searched from the root of the message view's
		// hierarchy.
		a.findViewById(R.id.textViewBillingMessage).getRootView().findViewWithTag("gold2").performClick();
		// Without a paying billing service, the click must leave the unpaid message in place.
		assertEquals(a.getString(R.string.billing_unpaid), message.getText().toString());
		Host.screenshot(a, "main-billing");
		// The paid flag is static, so it is reset in finally; otherwise later tests in the same
		// JVM would see purchases succeed.
		InAppBillingService.setPaidForTest(true);
		try {
			a.getWindow().getDecorView().findViewWithTag("gold2").performClick();
			// The paid result may arrive after the click, so the test waits for the added-gold
			// text.
			assertTrue(Host.runUntil(3000, () -> message.getText().toString().contains("200 gold added")));
		} finally {
			InAppBillingService.setPaidForTest(false);
		}
	}

	@Test
	public void checkInSendsThePlaceAndShowsItsPage() {
		StandInServer server = Host.setUp();
		Main.device(true);
		UI1MainActivity a = home();
		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled before the tap, so the check-in has a provider to listen to.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Main.tap(a, "http://app.example/member/gps_sp.php");
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.5);
		here.setLongitude(139.25);
		// The simulated fix is handed to the location listeners that the check-in tap registered.
		shadowOf(lm).simulateLocation(here);
		// String.valueOf turns a null page into "null", so the wait keeps polling instead of
		// throwing.
		assertTrue(Host.runUntil(3000, () -> String.valueOf(Main.page(a)).contains("/member/gps_end.php")));
		// The first check-in request must send the longitude exactly as it was set, 139.25.
		assertEquals("139.25", server.requests("/member/gps_sp.php").get(0).param("longitude"));
	}

	@Test
	public void apiPageTakesTheSessionAgain() {
		StandInServer server = Host.setUp();
		String customerId = Main.device(true);
		UI1MainActivity a = home();
		String before = a.getSharedPreferences("userData", 0).getString("sessionId", "");
		// The tapped path carries api=on, which makes the screen take a new session before it
		// loads the page.
		Main.tap(a, "/member/field3/gameclear.php?api=on&voice=0");
		assertTrue(Host.runUntil(3000, () -> Main.page(a).contains("gameclear")));
		String after = a.getSharedPreferences("userData", 0).getString("sessionId", "");
		assertNotEquals(before, after);
		// The loaded URL has api=on removed and the new session appended as PHPSESSID.
		assertEquals("http://app.example/member/field3/gameclear.php?voice=0&PHPSESSID=" + after, Main.page(a));
		assertEquals(customerId, a.getSharedPreferences("userData", 0).getString("customerId", ""));
		// The session is taken again with exactly one index.php request to that API host.
		assertEquals(1, server.requests("/api/index.php").stream().filter(r -> r.host.equals("service.example")).count());
	}

	@Test
	public void classicMenuShowsTheServersMenus() {
		Main.device(true);
		UI1MainActivity a = home();
		a.findViewById(R.id.textViewFooterMenu).performClick();
		WebView web = (WebView) a.findViewById(R.id.webViewMain);
		// The classic menu is shown with loadDataWithBaseURL rather than by loading a URL, so the
		// wait is on that data.
		assertTrue(Host.runUntil(5000, () -> shadowOf(web).getLastLoadDataWithBaseURL() != null));
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("/member/menu.php"));
		Main.tap(a, "http://game-portal.example/member/cat.php?id=3");
		// A category tap replaces the menu data in the same call, so no wait is needed before this
		// check.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("/member/cat.php"));
	}

	@Test
	public void tutorialActionAndPushStartTheirParts() {
		Main.device(true);
		android.app.Application app = RuntimeEnvironment.getApplication();
		// With nsCheck on, creating the screen also starts NotificationService, as the check below
		// shows.
		app.getSharedPreferences("config", 0).edit().putBoolean("nsCheck", true).apply();
		// The showTutorial action makes the screen start the tutorial activity.
		UI1MainActivity a = Robolectric.buildActivity(UI1MainActivity.class, new Intent("showTutorial")).setup().get();
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("jp.peldavio.dorakenbrowser2.UI1TutorialActivity", Main.next(a, 5000).getComponent().getClassName());
	}

	@Test
	public void navigatorLinesFallBackToEnglish() {
		// For the first argument 1 the two third-argument values give the same line, while for 2
		// they differ.
		assertEquals(RandomMessage.getRandomMessage(1, 5, 1), RandomMessage.getRandomMessage(1, 5, 0));
		assertNotEquals(RandomMessage.getRandomMessage(2, 5, 1), RandomMessage.getRandomMessage(2, 5, 0));
		// With third argument 0, the pair 4 and 229 has no line and gives an empty string, while 3
		// and 229 with third argument 1 has one.
		assertEquals("", RandomMessage.getRandomMessage(4, 229, 0));
		assertFalse(RandomMessage.getRandomMessage(3, 229, 1).isEmpty());
	}

	@Test
	public void tappedLinkIsReportedNotOpened() {
		Context app = RuntimeEnvironment.getApplication();
		TextView text = new TextView(app);
		SpannableString s = new SpannableString("news");
		s.setSpan(new URLSpan("http://app.example/member/info.php"), 0, 4, 0);
		text.setText(s);
		// The TextView is measured and laid out at 400 by 100, so it has a text layout that a
		// touch can be mapped to the span through.
		text.setLayoutParams(new android.view.ViewGroup.LayoutParams(400, 100));
		text.measure(android.view.View.MeasureSpec.makeMeasureSpec(400, android.view.View.MeasureSpec.EXACTLY),
				android.view.View.MeasureSpec.makeMeasureSpec(100, android.view.View.MeasureSpec.EXACTLY));
		text.layout(0, 0, 400, 100);
		Uri[] got = new Uri[1];
		MutableLinkMovementMethod m = new MutableLinkMovementMethod();
		// The listener records the tapped link's Uri instead of opening it.
		m.setOnUrlClickListener((widget, uri) -> got[0] = uri);
		text.setMovementMethod(m);
		long t = SystemClock.uptimeMillis();
		// A down and an up at point (5, 5), inside the word "news", 50 ms apart, make one tap on
		// the span.
		text.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		text.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals("http://app.example/member/info.php", String.valueOf(got[0]));
		// The link was only reported: no activity was started for it.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
