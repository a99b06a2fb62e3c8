package jp.peldavio.dorakenbrowser2.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.peldavio.dorakenbrowser2.MainScreen;
import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.dorakenbrowser2.UI1MainActivity;
import jp.peldavio.dorakenbrowser2.util.ContentsViewer;
import jp.peldavio.dorakenbrowser2.util.Util;
import jp.peldavio.testhost.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** from the main screen's home page, each content and each online game starts as the program starts it */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ContentsTest {
	/**
	 * Package prefixes used to spell the expected activity class names; D adds "dorakenbrowser2."
	 * to P.
	 */
	static final String P = "jp.peldavio.";
	static final String D = P + "dorakenbrowser2.";

	/** the main screen on its home page; returns the links of that page */
	static List<String> home(Activity[] out, String pattern) {
		// setup() takes the activity through create, start and resume, so its WebView has begun
		// loading before the wait below.
		UI1MainActivity a = Robolectric.buildActivity(UI1MainActivity.class).setup().get();
		// The assertion fails if the WebView has no last loaded URL within 5000 ms.
		assertTrue(Host.runUntil(5000, () -> Main.page(a) != null));
		// The activity goes back through the one-slot array, and the list of links is the return
		// value.
		out[0] = a;
		List<String> links = new ArrayList<String>();
		// The page's HTML is fetched a second time with the URL the WebView loaded, and each href
		// value that matches the pattern is captured as group 1.
		Matcher m = Pattern.compile("href=\"(" + pattern + ")\"").matcher(Util.sendRequest(Main.page(a)));
		while (m.find()) links.add("http://app.example" + m.group(1));
		return links;
	}

	@Test
	public void eachContentStarts() {
		String customerId = Main.device(true);
		Activity[] a = new Activity[1];
		Map<String, String> expected = new HashMap<String, String>();
		// A flat list of dir and class pairs. The tetris, field3 and dan3 entries all start
		// GameStartActivity, and slot and poker lie outside both package prefixes.
		String[] pairs = { "nav", D + "NavSelectActivity", "training", D + "TrainingActivity", "user_battle", D + "UserBattleActivity",
				"talk", D + "Talk1Activity", "talk2", D + "Talk2Activity", "uranai", D + "UranaiActivity", "prologue", D + "PrologueActivity",
				"tutorial1", D + "UI1TutorialActivity", "tutorial2", D + "UI2TutorialActivity", "scene", D + "SceneVideoActivity",
				"tetris", D + "GameStartActivity", "field3", D + "GameStartActivity", "dan3", D + "GameStartActivity",
				"slot", "com.example.slot_prot.MainActivity", "poker", "com.example.pokergame.PokerActivity",
				"blackjack", P + "blackjack.BlackJackActivity", "pay", D + "InAppBilling3Activity", "deck", P + "itemdeck.ItemDeckActivity" };
		// The loop steps by 2 so that each dir is a key and the entry after it is its value,
		// giving 18 entries.
		for (int i = 0; i < pairs.length; i += 2) expected.put(pairs[i], pairs[i + 1]);
		List<String> links = home(a, "/member/[a-z0-9_]+/boot\\.php[^\"]*");
		// The page must have exactly one boot link per expected entry. A dir that is not in the
		// map also fails below, because expected.get returns null.
		assertEquals(expected.size(), links.size());
		for (String link : links) {
			// Takes the directory between /member/ and /boot, so for example
			// ".../member/talk/boot.php" gives "talk".
			String dir = Util.getClipString(link, "/member/([^/]+)/boot");
			Main.tap(a[0], link);
			// Main.next gives null if nothing starts within 3000 ms, and the dir is then the
			// failure message.
			Intent started = Main.next(a[0], 3000);
			assertNotNull(dir, started);
			assertEquals(dir, expected.get(dir), started.getComponent().getClassName());
			assertEquals(customerId, started.getStringExtra("customerId"));
			if (dir.equals("talk")) {
				// The talk content's JSON URL has the registered customer id built into its file
				// name.
				assertEquals("http://app.example/member/talk/data/talk" + customerId + ".json", started.getStringExtra("jsonUrl"));
			} else if (dir.equals("nav")) {
				// getIntExtra defaults to 0, so a missing navChar extra fails the check just as a
				// wrong value does.
				assertEquals(3, started.getIntExtra("navChar", 0));
			} else if (dir.equals("field3")) {
				assertEquals(2, started.getIntExtra("game", 0));
			} else if (dir.equals("scene")) {
				// The scene URL carries its next page as a URL-encoded next_url parameter.
				assertTrue(started.getStringExtra("url").contains("video=1&next_url=%2Fmember%2Finfo.php"));
			}
		}
	}

	@Test
	public void eachGameGivesALoneClientTheCpu() {
		String customerId = Main.device(true);
		Activity[] a = new Activity[1];
		// Pairs of a game number and the class that game starts. Game 100 is the only one outside
		// 1 to 10.
		String[] games = { "1", P + "tacticsbattle.MainActivity", "2", P + "realtimebattle.BattleActivity",
				"3", P + "puzzle.PuzzleBattleActivity", "4", P + "crash.BattleActivity", "5", P + "puzzle.PuzzleBossActivity",
				"6", P + "realtimeboss.BattleActivity", "7", P + "tacticsboss.TacticsBossMainActivity", "8", P + "crashboss.BattleActivity",
				"9", P + "action.BattleActivity", "10", P + "actionboss.BattleActivity", "100", P + "chat.MainActivity" };
		// The pattern matches the relative matching_start links with a numeric game parameter.
		List<String> links = home(a, "/matching_start\\.php\\?game=\\d+");
		// The page must offer one matching link for each of the 11 games.
		assertEquals(games.length / 2, links.size());
		for (int i = 0; i < games.length; i += 2) {
			// The URL is built from the table, so the games are tapped in table order rather than
			// page order.
			Main.tap(a[0], "http://app.example/matching_start.php?game=" + games[i]);
			Intent started = Main.next(a[0], 5000);
			assertNotNull(games[i], started);
			assertEquals(games[i + 1], started.getComponent().getClassName());
			// userId holds the player's own id at index 0 and the opponent at index 1.
			int[] ids = started.getIntArrayExtra("userId");
			assertEquals(Integer.parseInt(customerId), ids[0]);
			boolean boss = started.hasExtra("enemyHp");
			// With no second client polling, a game whose intent has enemyHp expects -1 as its
			// opponent id, and every other game expects 0.
			assertEquals(games[i], boss ? -1 : 0, ids[1]);
			// The first port must be a real, positive port number.
			assertTrue(started.getIntArrayExtra("port")[0] > 0);
			assertEquals("127.0.0.1", started.getStringArrayExtra("globalIp")[0]);
		}
	}

	/**
	 * The viewer is built without an activity of the test's own, and its activity field is what
	 * Main.next watches.
	 */
	static ContentsViewer viewer(String customerId) {
		return MainScreen.contents(customerId, null);
	}

	@Test
	public void twoClientsPollingAtOnceArePaired() {
		Host.setUp();
		// Both clients ask for the same game 4, so the server can pair them.
		ContentsViewer one = viewer("700001"), two = viewer("700002");
		one.showDialogMatchingStart("http://app.example/matching_start.php?game=4");
		two.showDialogMatchingStart("http://app.example/matching_start.php?game=4");
		// started activities are recorded for the whole application, in the order they start
		Intent first = Main.next(one.activity, 5000), second = Main.next(two.activity, 5000);
		// The two starts may come in either order, so the intents are swapped until first belongs
		// to 700001.
		if (first.getIntArrayExtra("userId")[0] == 700002) {
			Intent t = first;
			first = second;
			second = t;
		}
		// Each userId array lists its own id, then its partner's id, then two zeros.
		assertArrayEquals(new int[] { 700001, 700002, 0, 0 }, first.getIntArrayExtra("userId"));
		assertArrayEquals(new int[] { 700002, 700001, 0, 0 }, second.getIntArrayExtra("userId"));
		// The ports are cross-wired: the first client's own port is the second client's partner
		// port.
		assertEquals(first.getIntArrayExtra("port")[0], second.getIntArrayExtra("port")[1]);
	}

	@Test
	public void matchingGivesUpAfter180Polls() throws InterruptedException {
		StandInServer server = Host.setUp();
		ContentsViewer v = viewer("700004");
		// a game no matching page serves: every poll fails
		v.showDialogMatchingStart("http://app.example/matching_start.php?game=11");
		// The matching dialog is the latest dialog shown, and its message is read later to detect
		// giving up.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		int before = server.requests("/udp/").size();	// an earlier run of this test in this JVM polled too
		// the looper's clock runs 100 ms a step (polls are 1 s apart), on to 10 s past the 180th poll
		for (int t = 0; t < 6000 && (server.requests("/udp/").size() - before < 180 || t % 100 != 0); t++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(1);
		}
		// The expected message is the localized matching_alert string, read from the viewer's
		// activity.
		String alert = v.activity.getString(R.string.matching_alert);
		assertTrue("gave up", Host.runUntil(5000, () -> alert.equals(shadowOf(dialog).getMessage().toString())));
		// Exactly 180 polls are counted after giving up, so polling stopped and did not run past
		// that limit.
		assertEquals(180, server.requests("/udp/").size() - before);
	}

	@Test
	public void cancelLeavesTheMatching() {
		StandInServer server = Host.setUp();
		ContentsViewer v = viewer("700003");
		// Game 2 is served by the matching page, unlike game 11 in the test above.
		v.showDialogMatchingStart("http://app.example/matching_start.php?game=2");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The test waits until polling has actually begun, so that cancel interrupts a live
		// matching.
		assertTrue(Host.runUntil(3000, () -> server.requests("/udp/matching.php").size() > 0));
		((ProgressDialog) dialog).getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
		// Cancelling sends matching.php again with flag=0, which takes the client out of the
		// matching.
		assertTrue(Host.runUntil(3000, () -> server.requests("/udp/matching.php").stream().anyMatch(r -> "0".equals(r.param("flag")))));
		assertFalse(dialog.isShowing());
		// After cancelling, no game activity starts within 2500 ms.
		assertNull(Main.next(v.activity, 2500));
	}
}
