/*
 * Starts the puzzle screens the way a player reaches them: a device is registered, the classic
 * main screen is opened, and a link of its WebView page is followed. follow passes each link to
 * the page's WebViewClient and waits for the next activity the main screen starts; each test then
 * builds that activity from the intent and waits for its screen to come up. Item deck and puzzle
 * activities are both closed after every test.
 */
package jp.peldavio.puzzle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;


import jp.peldavio.dorakenbrowser2.MainScreen;
import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.dorakenbrowser2.UI1MainActivity;
import jp.peldavio.itemdeck.ItemDeckActivity;
import jp.peldavio.itemdeck.ItemDeckTest;
import jp.peldavio.testhost.Host;
import jp.peldavio.testhost.ShadowCanvasSurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The way a player reaches the puzzle screens: a registered device's main screen, its links, ContentsViewer. */
@RunWith(RobolectricTestRunner.class)
public class PuzzleFromMainScreenTest {
	@After
	public void close() {
		ItemDeckTest.closeAll();
		PuzzleBossSoloTest.closeAll();
	}

	/** a registered device after start-up, on the classic main screen */
	static Activity mainScreen() {
		Host.setUp();
		// Every media source gets an hour's duration and no preparation delay, so the main
		// screen's media can be prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		MainScreen.register();
		// These frame sizes are stored before the main activity is built, so they are in place
		// when it starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("frame", 0).edit().putInt("displayWidth", 480)
				.putInt("displayHeight", 800).putInt("loadingHeight", 60).apply();
		Activity main = PuzzleBossSoloTest.started(Robolectric.buildActivity(UI1MainActivity.class).setup());
		// The main screen is ready once its WebView has loaded a page.
		assertTrue(Host.runUntil(5000, () -> shadowOf((WebView) main.findViewById(R.id.webViewMain)).getLastLoadedUrl() != null));
		return main;
	}

	/** follows a link of the main screen's page and returns the screen it starts */
	static Intent follow(Activity main, String url) {
		WebView web = (WebView) main.findViewById(R.id.webViewMain);
		// The page's WebViewClient gets the link first, as in a real WebView; only a link it does
		// not take is loaded into the page.
		if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) web.loadUrl(url);
		Intent[] next = new Intent[1];
		// The one-element array carries the intent out of the lambda.
		assertTrue("screen started", Host.runUntil(20000, () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null));
		return next[0];
	}

	@Test
	public void bossRaidThroughMatchMaking() {
		Intent match = follow(mainScreen(), "http://app.example/matching_start.php?game=5");
		assertEquals(PuzzleBossActivity.class.getName(), match.getComponent().getClassName());
		PuzzleBossActivity a = PuzzleBossSoloTest.started(Robolectric.buildActivity(PuzzleBossActivity.class, match).setup());
		Host.fireSurfaces(a);
		assertTrue("battle starts", Host.runUntil(15000, () -> a.findViewById(R.id.linearLayoutLoading).getVisibility() != View.VISIBLE
				&& a.findViewById(R.id.surfaceView).getVisibility() == View.VISIBLE));
		Host.run(3000);
		Host.screenshot(a, "puzzle-boss-from-main");
	}

	@Test
	public void duelThroughMatchMaking() {
		Intent match = follow(mainScreen(), "http://app.example/matching_start.php?game=3");
		assertEquals(PuzzleBattleActivity.class.getName(), match.getComponent().getClassName());
		// No second player id: the duel goes on without a paired player.
		assertEquals(0, match.getIntArrayExtra("userId")[1]);
		PuzzleBattleActivity a = PuzzleBossSoloTest.started(Robolectric.buildActivity(PuzzleBattleActivity.class, match).setup());
		Host.fireSurfaces(a);
		assertTrue("battle starts", Host.runUntil(15000, () -> a.findViewById(R.id.linearLayoutLoading).getVisibility() == View.GONE
				&& a.findViewById(R.id.surfaceView).getVisibility() == View.VISIBLE));
		Host.run(3000);
		Host.screenshot(a, "puzzle-battle-from-main");
	}

	@Test
	public void itemDeckThroughItsLink() {
		Intent next = follow(mainScreen(), "http://app.example/member/deck/boot.php");
		assertEquals(ItemDeckActivity.class.getName(), next.getComponent().getClassName());
		ItemDeckActivity a = ItemDeckTest.started(Robolectric.buildActivity(ItemDeckActivity.class, next).setup());
		Host.fireSurfaces(a);
		SurfaceView view = Host.surfaceViews(a.getWindow().getDecorView()).get(0);
		ShadowCanvasSurfaceView.CanvasHolder holder = (ShadowCanvasSurfaceView.CanvasHolder) view.getHolder();
		// One frame drawn on its surface shows the deck screen is up.
		assertTrue("deck screen", Host.runUntil(10000, () -> holder.frames > 0));
		Host.screenshot(a, "itemdeck-from-main");
	}
}
