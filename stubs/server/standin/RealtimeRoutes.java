// Stand-in (not the real game server) for the real-time battles: jp.peldavio.realtimebattle (match game 2) and
// jp.peldavio.realtimeboss (game 6). It answers the player status, the enemy sprite sheets and the boss result post,
// computed from the request: a player's status follows from its id, the boss reward from the posted result.
// (realtimebattle's vs_result.php is answered by TacticsRoutes, which reads the same fields.)
package standin;

import java.util.Map;

public final class RealtimeRoutes implements Routes {
	/** item codes the games know (GameItemBox.getItemNum); a deck holds 5 */
	static final String[] ITEMS = { "item0_1w", "item0_1s", "item12_1w", "item12_1s", "item12_2w", "item12_2s", "item0_6w",
			"item0_6s", "item0_2w", "item0_2s", "item0_5w", "item0_5s", "item0_3w", "item0_3s", "item0_4s", "item0_7s",
			"item0_8w", "item0_8s" };
	/** XOR key of the result post's fields (BattleView.sendResult) */
	static final int RESULT_KEY = 912345678;

	@Override
	public void register(final StandInServer s) {
		s.route("game-server.example/api/status_get.php",
				req -> Reply.text(status(s.state, req.intParam("id", 0), req.intParam("game", 0))));
		// enemy sprite sheets: 3 columns x 4 rows of 80 px frames
		s.route("game-server.example/api/img/boss/*", req -> Reply.png(240, 320, req.path));
		s.route("game-server.example/api/img/enemy/*", req -> Reply.png(240, 320, req.path));
		s.route("game-server.example/api/vs_result_boss.php", req -> Reply.json(bossResult(s.state, req.param("param"))));
	}

	/**
	 * The status lines the games read (\n separated, 24 lines): 0 name, 1 lv, 2 max hp, 4 atk, 5 def, 6 dex, 7 job,
	 * 9 picture, 11 result id, 12 win points, 13 items, 14-17 CPU hp/atk/def/dex, 18-20 support bonus, 21-23 item bonus.
	 */
	static String status(Map<String, Object> state, int id, int game) {
		int n = Math.abs(id);
		int lv = 1 + n % 30;
		int hp = 120 + lv * 10;
		int atk = 40 + lv * 2;
		int def = 20 + lv;
		int dex = 30 + n % 10;
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			items.append(i == 0 ? "" : "-").append(ITEMS[(n + i * 5) % ITEMS.length]);
		}
		// one result id per status request of a game: the server's record of the battle about to start
		String key = "realtime.resultId." + game;
		int resultId;
		synchronized (state) {
			resultId = (Integer) state.getOrDefault(key, 1000 * game) + 1;
			state.put(key, resultId);
		}
		String[] lines = {
				"Player" + n, "" + lv, "" + hp, "" + hp, "" + atk, "" + def, "" + dex, "job" + n % 5, "",
				"c" + (1 + n % 23) + "_" + (1 + n % 2), "", "" + resultId, "" + n % 50, items.toString(),
				"" + (hp / 2), "" + (atk / 3), "" + (def / 3), "" + (dex / 2),
				"" + n % 3, "" + n % 2, "" + n % 4, "" + n % 2, "" + n % 3, "" + n % 2 };
		return String.join("\n", lines);
	}

	/** "01:<h>_..._08:<h>": 04 result (1 win, 2 lose, 3 draw), 05 total win points -> the reward */
	static String bossResult(Map<String, Object> state, String param) {
		int[] v = new int[9];
		if (param != null) {
			for (String f : param.split("_")) {
				String[] kv = f.split(":");
				if (kv.length == 2) {
					try {
						v[Integer.parseInt(kv[0])] = (int) Long.parseLong(kv[1], 16) ^ RESULT_KEY;
					} catch (RuntimeException e) {
						// a field the stand-in does not read
					}
				}
			}
		}
		int base = v[4] == 1 ? 40 : v[4] == 3 ? 15 : v[4] == 2 ? 5 : 0;
		int ex = base + v[5];
		int gold = base * 2 + v[5];
		state.put("realtime.bossResult", v[4] + ":" + v[5] + ":" + ex + ":" + gold);
		return "{\"get_ex\":" + ex + ",\"get_gold\":" + gold + "}";
	}
}
