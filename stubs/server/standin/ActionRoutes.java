// Stand-in (not the real game server) for the action battle (jp.peldavio.action, game 9) and the action boss raid
// (jp.peldavio.actionboss, game 10): the player status text, the boss and mob sprite sheets and the boss result post.
// Answers are computed from the request: a player's stats, picture, items and win points follow from the player id,
// the result reward from the posted result and whether that player was already rewarded (small state).
// The background images fall to the server's placeholder images; game 9's vs_result.php is TacticsRoutes' route
// (same host, path and field layout).
package standin;

public final class ActionRoutes implements Routes {
	/** item codes the games know (GameItemBox.getItemNum) */
	static final String[] ITEMS = { "item0_1w", "item0_1s", "item12_1w", "item12_1s", "item12_2w", "item12_2s", "item0_6w",
			"item0_6s", "item0_2w", "item0_2s", "item0_5w", "item0_5s", "item0_3w", "item0_3s", "item0_4s", "item0_7s",
			"item0_8w", "item0_8s" };
	/** XOR key of the result post's fields (actionboss.LibHTTP.sendResult) */
	static final int RESULT_KEY = 912345678;

	@Override
	public void register(final StandInServer s) {
		s.route("game-server.example/api/status_get.php", req -> Reply.text(status(s, req.intParam("id", 0), req.intParam("game", 9))));
		s.route("game-api.example/api/status_get.php", req -> Reply.text(status(s, req.intParam("id", 0), req.intParam("game", 10))));
		// boss and mob pictures: sheets of 3 x 4 frames
		s.route("game-api.example/api/img/boss/*", req -> Reply.png(150, 200, req.path));
		s.route("game-api.example/api/img/enemy/*", req -> Reply.png(120, 160, req.path));
		s.route("game-api.example/api/vs_result_boss.php", req -> Reply.json(bossResult(s, req.param("param"))));
	}

	/**
	 * The status lines the games read: 0 name, 1 lv, 2 max hp, 4 atk, 5 def, 6 dex, 7 job, 9 picture, 11 result id,
	 * 12 win points, 13 items, 14-17 the CPU opponent's hp/atk/def/dex, 18-20 support effects, 21-23 item effects.
	 */
	public static String status(StandInServer s, int id, int game) {
		int n = Math.abs(id);
		int lv = 1 + n % 30;
		int hp = 200 + lv * 20, atk = 40 + lv * 3, def = 30 + lv * 2, dex = 30 + lv * 2;
		Object posted = s.state.get("action.results." + n);
		int resultId = 1000 + n % 1000 * 10 + (posted == null ? 0 : (Integer) posted);
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			items.append(i == 0 ? "" : "-").append(ITEMS[(n + i * 4) % ITEMS.length]);
		}
		String[] line = { "Player" + n, "" + lv, "" + hp, "" + hp, "" + atk, "" + def, "" + dex, "" + (1 + n % 5), "" + (n % 2),
				"c" + (1 + n % 23) + "_" + (1 + n % 2), "" + game, "" + resultId, "" + (lv / 2), items.toString(),
				"" + hp * 9 / 10, "" + atk, "" + def, "" + dex, "" + n % 3, "" + n % 4, "" + n % 5, "" + lv % 3, "" + lv % 4,
				"" + lv % 5 };
		return String.join("\n", line) + "\n";
	}

	/** fields 01 game, 02 result id, 03 player, 04 result (1 win), 05 win points, 06 version, 07 players, 08 boss number */
	static String bossResult(StandInServer s, String param) {
		int[] v = Routes.resultFields(param, RESULT_KEY);
		int player = v[3];
		int count = s.state.containsKey("action.results." + player) ? (Integer) s.state.get("action.results." + player) : 0;
		s.state.put("action.results." + player, count + 1);
		// the first result of a player is that day's achievement: it earns gold and experience
		int gold = count == 0 ? 50 + v[5] * 10 : 0;
		int ex = count == 0 ? (v[4] == 1 ? 100 : 30) : 0;
		s.state.put("action.bossResult", v[1] + ":" + v[4] + ":" + v[5]);
		return "{\"get_gold\":" + gold + ",\"get_ex\":" + ex + "}";
	}
}
