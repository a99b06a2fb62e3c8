package jp.peldavio.dorakenbrowser2.screens;

import static jp.peldavio.dorakenbrowser2.screens.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import jp.peldavio.dorakenbrowser2.DungeonActivity;
import jp.peldavio.dorakenbrowser2.FieldActivity;
import jp.peldavio.dorakenbrowser2.GameStartActivity;
import jp.peldavio.dorakenbrowser2.MonsterBattleActivity;
import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.dorakenbrowser2.TetrisActivity;
import jp.peldavio.dorakenbrowser2.UI2MainActivity;
import jp.peldavio.testhost.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** content 11: the title card, then DORARIS, the field (with a monster battle) and the dungeon, each to its end */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GamesTest {
	static final String HOST = "http://game.example";
	standin.StandInServer server;

	@Before
	public void setUp() {
		server = Screens.setUp();
	}

	/** the game behind the title card that a main screen's link leads to */
	static Intent game(String dir, String cid, Class<?> expected) {
		// The title card opens from the content's boot link; its start button must lead to the
		// expected game.
		Intent card = open(HOST + "/member/" + dir + "/boot.php", cid);
		GameStartActivity start = Robolectric.buildActivity(GameStartActivity.class, card).setup().get();
		Host.screenshot(start, "core-gamestart-" + dir);
		start.gameStartClick(null);
		Intent i = next(start, 1000);
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void doraris() {
		String cid = player("ad-tetris-1", "Blocks");
		// The server keeps requests across tests, so the count is taken first and the end expects
		// exactly one more.
		int reports = server.requests("/api/tetris_end.php").size();
		Intent i = game("tetris", cid, TetrisActivity.class);
		// The game reads its session from the intent, fetched here from index.php for the same
		// adId.
		i.putExtra("sessionId", login("ad-tetris-1"));
		TetrisActivity a = Robolectric.buildActivity(TetrisActivity.class, i).setup().get();
		assertTrue(Host.runUntil(10000, () -> a.findViewById(R.id.linearLayoutLoading).getVisibility() == View.GONE));
		Host.fireSurfaces(a);
		// blocks dropped straight down pile up to the top: game over, the score goes to the server
		for (int n = 0; n < 60 && !(org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
				&& org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()); n++) {
			a.findViewById(R.id.tetrisImageDrop).performClick();
			Host.run(120);
		}
		Host.screenshot(a, "core-tetris");
		// The negative button must finish the game; the score report may arrive after.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
		assertTrue(Host.runUntil(3000, () -> server.requests("/api/tetris_end.php").size() == reports + 1));
	}

	/** a session of the player (index.php), as the main screen holds it */
	static String login(String sid) {
		String json = jp.peldavio.dorakenbrowser2.util.Util.sendRequest("https://kiteworks.example/api/index.php?sid=" + sid + "&version=1.0.0");
		// This pattern also requires the closing quote after the session.
		return jp.peldavio.dorakenbrowser2.util.Util.getClipString(json, "\"PHPSESSID\":\"([^\"]+)\"");
	}

	@Test
	public void fieldWithBattle() {
		String cid = player("ad-field-1", "Walker");
		int reports = server.requests("/api/field_end.php").size();
		Intent i = game("field3", cid, FieldActivity.class);
		org.robolectric.android.controller.ActivityController<FieldActivity> fc = Robolectric.buildActivity(FieldActivity.class, i).setup();
		FieldActivity f = fc.get();
		assertTrue(Host.runUntil(10000, () -> f.findViewById(R.id.linearLayoutLoading).getVisibility() == View.GONE));
		Host.fireSurfaces(f);
		f.moveRightClick(null);
		Host.run(1500);
		f.moveStopClick(null);
		Host.run(200);
		Host.screenshot(f, "core-field");

		// a monster met on the way: the battle the field starts, fought to its end, back to the field
		Intent b = new Intent(f, MonsterBattleActivity.class);
		b.putExtra("configLang", 0).putExtra("jsonUrl", HOST.replace("game", "field-game") + "/member/field3/data/battle/battle" + cid + ".json")
				.putExtra("mimic", 0).putExtra("flash", 0).putExtra("boss", 0).putExtra("game", 2);
		b.putExtra("customerId", cid).putExtra("sessionId", "s");
		MonsterBattleActivity m = Robolectric.buildActivity(MonsterBattleActivity.class, b).setup().windowFocusChanged(true).get();
		assertTrue(Host.runUntil(10000, () -> m.findViewById(R.id.linearLayoutLoading).getVisibility() == View.GONE));
		Host.run(500);
		Intent back = null;
		for (int n = 0; n < 30 && back == null; n++) {
			m.attackCommand(null);
			Host.run(1500);
			if (n == 0) Host.screenshot(m, "core-monsterbattle");
			m.nextCommand(null);
			Host.run(300);
			back = shadowOf(m).getNextStartedActivity();
			// the field below may meet a monster of its own meanwhile: only the battle's way back counts
			if (back != null && !back.getComponent().getClassName().equals(FieldActivity.class.getName())) back = null;
		}
		assertNotNull(back);
		assertEquals(FieldActivity.class.getName(), back.getComponent().getClassName());
		// Both result 1 and result 2 are accepted as the battle's end.
		assertTrue(back.getIntExtra("result", 0) == 1 || back.getIntExtra("result", 0) == 2);
		// The battle's intent is handed to the field as its return.
		fc.newIntent(back);
		Host.run(300);

		// leaving the field: the result goes to the server, the items and experience are shown, then the main screen
		f.closeFieldClick(null);
		// Three confirmations pass between leaving and the main screen.
		yes();
		yes();
		yes();
		Intent main = next(f, 3000);
		assertEquals(UI2MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("/member/field3/gameclear.php?api=on&voice=0", main.getStringExtra("loadUrl"));
		assertTrue(Host.runUntil(3000, () -> server.requests("/api/field_end.php").size() == reports + 1));
	}

	@Test
	public void dungeonUntilTimeUp() {
		String cid = player("ad-dan-1", "Digger");
		int reports = server.requests("/api/dan_end.php").size();
		Intent i = game("dan3", cid, DungeonActivity.class);
		org.robolectric.android.controller.ActivityController<DungeonActivity> dc = Robolectric.buildActivity(DungeonActivity.class, i).setup();
		DungeonActivity d = dc.get();
		assertTrue(Host.runUntil(10000, () -> d.findViewById(R.id.linearLayoutLoading).getVisibility() == View.GONE));
		Host.fireSurfaces(d);
		d.moveLeftClick(null);
		Host.run(800);
		Host.screenshot(d, "core-dungeon");
		// walking until the light runs out: the dive ends, its result is reported
		for (int n = 0; n < 100 && server.requests("/api/dan_end.php").size() == reports; n++) {
			if (org.robolectric.shadows.ShadowDialog.getLatestDialog() != null && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()) {
				yes();
			}
			// a monster met on the way: won, as the battle screen reports it back
			Intent battle = shadowOf(d).getNextStartedActivity();
			if (battle != null && battle.getComponent().getClassName().equals(MonsterBattleActivity.class.getName())) {
				// The return of a won battle: result 1 with 10 exp and 5 gold.
				dc.newIntent(new Intent(d, DungeonActivity.class).putExtra("result", 1).putExtra("exp", 10).putExtra("gold", 5)
						.putExtra("enemy_name", "Monster 1").putExtra("enemyId", 1));
				Host.run(300);
			}
			// round and round, so that a wall stops the walk for one turn at most
			if (n % 4 == 0) d.moveDownClick(null);
			if (n % 4 == 1) d.moveRightClick(null);
			if (n % 4 == 2) d.moveUpClick(null);
			if (n % 4 == 3) d.moveLeftClick(null);
			// Each round moves the main clock 3 s, up to 300 s in all, so the light can run out.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			Host.run(50);
		}
		assertEquals(reports + 1, server.requests("/api/dan_end.php").size());
		Host.run(500);
		yes();
		Intent main = next(d, 3000);
		assertEquals(UI2MainActivity.class.getName(), main.getComponent().getClassName());
		// The end page's loadUrl lies under "/member/dan3/game".
		assertTrue(main.getStringExtra("loadUrl"), main.getStringExtra("loadUrl").startsWith("/member/dan3/game"));
	}
}
