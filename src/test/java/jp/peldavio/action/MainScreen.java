package jp.peldavio.action;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

/** How a player reaches the action games: the action stand-in set up, sound on, the main screen and its match link. */
public final class MainScreen {
	private MainScreen() {
	}

	/** a registered device after start-up, on the classic main screen */
	public static Activity open() throws Exception {
		ActionCpuBattleTest.setUp();
		// Both sound settings are on before the main screen opens, so the games started from it
		// play their sounds.
		RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().putBoolean("bgmCheck", true)
				.putBoolean("seCheck", true).apply();
		return jp.peldavio.dorakenbrowser2.MainScreen.open();
	}

	/** taps the page's match link for the game and waits for the game the match-making starts */
	public static Intent match(Activity main, int game) {
		return jp.peldavio.dorakenbrowser2.MainScreen.match(main, game);
	}
}
