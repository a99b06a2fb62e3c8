/*
 * Robolectric tests of the classic and new main screens. Each test registers a device through
 * Main.device, and the new-screen test also logs in through Main.login, before the activity is
 * built with a given start intent. The tests check the URLs that the WebView loads, with the
 * session appended as PHPSESSID, and the userData prefs that the screens write. For the new screen
 * they also check which panes are visible and the content that activities start. Later intents are
 * delivered with ActivityController.newIntent so that one screen instance handles them in turn.
 */
package jp.peldavio.dorakenbrowser2.main;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.dorakenbrowser2.UI1MainActivity;
import jp.peldavio.dorakenbrowser2.UI2MainActivity;
import jp.peldavio.testhost.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** the two main screens: session, first page, the ways callers start them, the new UI's panes */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainScreensTest {

	@Test
	public void classicScreenLogsInAndShowsHome() {
		// The returned customer id is compared with the one the screen stores after logging in.
		String customerId = Main.device(true);
		Context app = RuntimeEnvironment.getApplication();
		// SplashActivity starts the classic screen with no extras
		ActivityController<UI1MainActivity> c = Robolectric.buildActivity(UI1MainActivity.class).setup();
		UI1MainActivity a = c.get();
		// The assertion fails if no page loads within 5000 ms.
		assertTrue(Host.runUntil(5000, () -> Main.page(a) != null));
		assertEquals(customerId, app.getSharedPreferences("userData", 0).getString("customerId", ""));
		String sid = app.getSharedPreferences("userData", 0).getString("sessionId", "");
		// The first page is the member home page with the session that the screen stored appended.
		assertEquals("http://app.example/member/new_index.php?PHPSESSID=" + sid, Main.page(a));
		// The loading height is a quarter of the 540 display width stored by Main.device, so 135.
		assertEquals(540 / 4, app.getSharedPreferences("frame", 0).getInt("loadingHeight", 0));
		// Main.device turned tickerCheck on, so the ticker must have text.
		assertFalse(((TextView) a.findViewById(R.id.textViewTicker)).getText().toString().isEmpty());
		Host.screenshot(a, "main-ui1");

		// a footer button opens its page; a return from a content opens its loadUrl; a push opens its notice
		a.findViewById(R.id.textViewFooter12).performClick();
		// Footer button 12 opens subcat8.php with the same session.
		assertEquals("http://app.example/member/subcat8.php?PHPSESSID=" + sid, Main.page(a));
		// A loadUrl path that already has a query gets the host in front and the session appended
		// with "&".
		c.newIntent(new Intent(a, UI1MainActivity.class).putExtra("loadUrl", "/member/talk/end.php?x=1"));
		assertEquals("http://app.example/member/talk/end.php?x=1&PHPSESSID=" + sid, Main.page(a));
		// nsType 1 turns nsUrl info.php?id=1 into the member info page with mode=detail.
		c.newIntent(new Intent("notificationBoot").putExtra("nsUrl", "info.php?id=1").putExtra("nsType", 1));
		assertEquals("http://app.example/member/info.php?id=1&mode=detail&PHPSESSID=" + sid, Main.page(a));
		// noAction keeps the page; a new navigator is kept
		c.newIntent(new Intent("noAction").putExtra("navCharS", "4"));
		assertEquals("http://app.example/member/info.php?id=1&mode=detail&PHPSESSID=" + sid, Main.page(a));
		// The navCharS extra is stored under the navCharId key.
		assertEquals("4", app.getSharedPreferences("userData", 0).getString("navCharId", ""));
	}

	@Test
	public void registrationOpensItsFirstPage() {
		Main.device(true);
		// firstBoot carries the page to open after registration and the navigator chosen in it.
		Intent intent = new Intent("firstBoot").putExtra("opUrl", "/member/index.php?first_reg=1").putExtra("navCharId", "2");
		UI1MainActivity a = Robolectric.buildActivity(UI1MainActivity.class, intent).setup().get();
		assertTrue(Host.runUntil(5000, () -> Main.page(a) != null));
		// Only the start of the session is fixed, so the URL is compared by prefix.
		assertTrue(Main.page(a), Main.page(a).startsWith("http://app.example/member/index.php?first_reg=1&PHPSESSID=sess"));
		assertEquals("2", RuntimeEnvironment.getApplication().getSharedPreferences("userData", 0).getString("navCharId", ""));
	}

	@Test
	public void newScreenShowsHeaderMypageMenusAndData() {
		Main.device(true);
		// Main.login stores a session in userData, which the new screen uses for its panes.
		Main.login();
		UI2MainActivity a = Robolectric.buildActivity(UI2MainActivity.class, new Intent("normalBoot")).setup().get();
		View mypage = a.findViewById(R.id.scrollViewMypage);
		// The tweet view appears only after the mypage data arrives, so the test waits for it to
		// exist.
		assertTrue(Host.runUntil(5000, () -> a.findViewById(R.id.textViewMypageTweet) != null));
		assertEquals(View.VISIBLE, mypage.getVisibility());
		String name = ((TextView) a.findViewById(R.id.textViewName)).getText().toString();
		String sid = a.getSharedPreferences("device", 0).getString("adId", "");
		// The name begins with the login id that Main.device registered, which is the last 8
		// characters of the sid.
		assertTrue(name, name.startsWith(sid.substring(sid.length() - 8)));
		assertTrue(((TextView) a.findViewById(R.id.textViewMypageTweet)).getText().toString().startsWith("Hello from"));
		// The clock runs 200 ms before each screenshot, so the pane has settled.
		Host.run(200);
		Host.screenshot(a, "main-ui2-mypage");

		// the quest menu: its texts from the mypage data; the dungeon leads to its content
		a.findViewById(R.id.textViewMenuQuest).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.scrollViewMenu).getVisibility());
		// Opening a menu pane hides the mypage pane.
		assertEquals(View.GONE, mypage.getVisibility());
		assertTrue(((TextView) a.findViewById(R.id.textViewMenuItemDungeon)).getText().toString().startsWith("dan"));
		Host.run(200);
		Host.screenshot(a, "main-ui2-quest");
		a.findViewById(R.id.textViewMenuItemDungeon).performClick();
		// The dungeon item starts GameStartActivity with game 3.
		Intent game = Main.next(a, 3000);
		assertEquals("jp.peldavio.dorakenbrowser2.GameStartActivity", game.getComponent().getClassName());
		assertEquals(3, game.getIntExtra("game", 0));

		// a web page in the web pane
		a.findViewById(R.id.textViewMenuComm).performClick();
		a.findViewById(R.id.textViewMenuItemCommMail).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.frameLayoutMain).getVisibility());
		// The mail box page loads in the web pane with sql=clear and a session.
		assertTrue(Main.page(a).startsWith("http://www.app-server.example/member/mail_box2.php?sql=clear&PHPSESSID=sess"));

		// native data panes: own status with its plates, a page of PageViewData
		a.findViewById(R.id.textViewName).performClick();
		// Tapping the name opens the native status pane, whose text view appears only once its
		// data is in.
		assertTrue(Host.runUntil(5000, () -> a.findViewById(R.id.textViewPage) != null));
		assertEquals(View.VISIBLE, a.findViewById(R.id.linearLayoutPageStatus).getVisibility());
		assertTrue(((TextView) a.findViewById(R.id.textViewPage)).getText().toString().contains("kiai: "));
		Host.run(200);
		Host.screenshot(a, "main-ui2-status");
		Main.tap(a, "http://www.app-server.example/api/page_view.php?page=rule");
		// A page_view.php link opens a native page whose title comes from its page parameter.
		assertTrue(Host.runUntil(5000, () -> "Page rule".equals(((TextView) a.findViewById(R.id.textViewTitle)).getText().toString())));
		a.findViewById(R.id.textViewPageBack).performClick();
		// The back button of the native page returns the web pane to the home page.
		assertTrue(Main.page(a).startsWith("http://www.app-server.example/member/new_index.php?PHPSESSID="));
	}

	@Test
	public void expiredSessionIsTakenAgain() {
		Main.device(true);
		Context app = RuntimeEnvironment.getApplication();
		// A session is stored that is no longer valid.
		app.getSharedPreferences("userData", 0).edit().putString("sessionId", "sess999999x1").apply();
		ActivityController<UI2MainActivity> c = Robolectric.buildActivity(UI2MainActivity.class, new Intent("showMypage")).setup();
		assertTrue(Host.runUntil(5000, () -> c.get().findViewById(R.id.textViewMypageTweet) != null));
		// Loading the mypage replaced the stored session with a fresh one.
		assertTrue(app.getSharedPreferences("userData", 0).getString("sessionId", "").startsWith("sess"));
		assertNotEquals("sess999999x1", app.getSharedPreferences("userData", 0).getString("sessionId", ""));
	}
}
