// Stand-in (not the real game server) for the puzzle battles (jp.peldavio.puzzle: boss raid, match game 5, and
// 1-vs-1, game 3) and the item deck editor (jp.peldavio.itemdeck, ContentsViewer 20). It answers the player status,
// the boss sprite sheet, the result posts, the owned-item list and the deck save, computed from the request and a
// small state: a status follows from the player id, an inventory from the session id, the decks from what was saved.
package standin;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class PuzzleRoutes implements Routes {
	/** item codes of the puzzle items, in item-id order (PuzzleItem.itemCodeToId) */
	static final String[] ITEMS = { "item0_1w", "item0_1s", "item0_7w", "item0_7s", "item0_2w", "item0_2s", "item0_8w",
			"item0_8s", "item3_2w", "item3_2s", "item0_4w", "item0_4s", "item0_3w", "item0_3s", "item0_5w", "item0_5s",
			"item3_1w", "item3_1s", "item0_6w", "item0_6s" };
	/** XOR key of the result posts' fields (PuzzleBossResult.sendResult, PuzzleBattleActivity.sendResult) */
	static final int RESULT_KEY = 912345678;

	@Override
	public void register(final StandInServer s) {
		s.route("puzzle-server.example/api/status_get.php", req -> Reply.json(status(s.state, heldId(s.state, req), false)));
		s.route("battle-server.example/api/status_get.php", req -> Reply.json(status(s.state, heldId(s.state, req), true)));
		// boss sprite sheet: 3 columns x 4 rows of square cells
		s.route("puzzle-server.example/api/img/boss/*", req -> Reply.png(240, 320, req.path));
		Route delete = req -> {
			Object was = s.state.remove("puzzle.port." + req.param("cid"));
			return Reply.text(was == null ? "ng" : "ok");
		};
		s.route("api.example/udp/delete_data.php", delete);
		s.route("battle-server.example/udp/delete_data.php", delete);
		s.route("api.example/api/vs_result_boss.php", req -> Reply.json(result(s.state, req.param("param"), true)));
		s.route("battle-server.example/api/vs_result.php", req -> Reply.json(result(s.state, req.param("param"), false)));
		s.route("game-server.example/api/item_get.php", req -> Reply.json(items(s.state, req.param("PHPSESSID"))));
		s.route("game-server.example/api/deck_save.php", req -> {
			String sid = req.param("PHPSESSID");
			String[] slots = new String[5];
			for (int i = 0; i < 5; i++) {
				slots[i] = req.param("slot" + (i + 1));
				if (sid == null || slots[i] == null || !validDeck(sid, slots[i])) return Reply.text("ng");
			}
			for (int i = 0; i < 5; i++) s.state.put("puzzle.deck." + sid + ".slot" + (i + 1), slots[i]);
			return Reply.text("ok");
		});
	}

	/**
	 * the player id of a status request; while "puzzle.status.hold" holds a CountDownLatch (a test leaving a screen
	 * mid-load) the answer waits until it opens, at most 5 s
	 */
	static int heldId(Map<String, Object> state, Request req) throws InterruptedException {
		Object hold = state.get("puzzle.status.hold");
		if (hold instanceof CountDownLatch) ((CountDownLatch) hold).await(5, TimeUnit.SECONDS);
		return req.intParam("id", 0);
	}

	/** the status JSON of a player (PuzzleBossPlayerData.loadJson; the 1-vs-1 one adds the *_default fields) */
	static String status(Map<String, Object> state, int id, boolean battle) {
		int n = Math.abs(id);
		int lv = 1 + n % 40;
		int hp = 300 + lv * 20;
		int str = 40 + lv * 2;
		int def = 30 + lv;
		int agi = 20 + n % 15;
		StringBuilder deck = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			deck.append('-').append(ITEMS[(n + i * 3) % ITEMS.length]).append('-');
		}
		// one game id per status request: the server's record of the battle about to start
		int gameId;
		synchronized (state) {
			gameId = (Integer) state.getOrDefault("puzzle.gameId", 5000) + 1;
			state.put("puzzle.gameId", gameId);
		}
		state.put("puzzle.port." + id, gameId);
		String json = "{\"name\":\"Player" + n + "\",\"char_id\":\"" + (1 + n % 23) + "-" + (1 + n % 2) + "\",\"job_name\":\"job"
				+ (1 + n % 4) + "\",\"image\":\"/html/images/chr/" + n + ".png\",\"deck\":\"" + deck + "\",\"lv\":" + lv + ",\"hp\":"
				+ hp + ",\"str\":" + str + ",\"def\":" + def + ",\"agi\":" + agi + ",\"job_base\":" + (1 + n % 4) + ",\"game_id\":"
				+ gameId + ",\"win_point\":" + (50 + n % 150);
		if (battle) {
			json += ",\"hp_default\":" + hp + ",\"str_default\":" + str + ",\"def_default\":" + def + ",\"agi_default\":" + agi;
		}
		return json + "}";
	}

	/**
	 * "01:<h>_..._08:<h>", each field XOR-ed with the key: 04 result (1 win, 2 lose, 3 draw), 05 points (boss) or cpu flag
	 * (1-vs-1) -> the reward
	 */
	static String result(Map<String, Object> state, String param, boolean boss) {
		int[] v = Routes.resultFields(param, RESULT_KEY);
		int base = v[4] == 1 ? 50 : v[4] == 3 ? 20 : v[4] == 2 ? 10 : 0;
		int ex = boss ? base * 2 : v[5] == 1 ? base / 2 : base;
		int gold = boss ? base + v[5] : ex * 2;
		state.put("puzzle.result." + (boss ? "boss" : "battle"), v[3] + ":" + v[4] + ":" + v[5] + ":" + gold + ":" + ex);
		return "{\"get_gold\":" + gold + ",\"get_ex\":" + ex + "}";
	}

	/** how many of item i the session owns: follows from the session id; a session id with "new" in it owns none */
	static int owned(String sid, int i) {
		if (sid == null || sid.contains("new")) return 0;
		return (sid.hashCode() >>> i) % 4;
	}

	/**
	 * the item list (ItemDeckView.setItemInfo): one row per item {num, name, col, count} and one row per deck slot
	 * {num2, col2} with the deck last saved for this session
	 */
	static String items(Map<String, Object> state, String sid) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < ITEMS.length; i++) {
			int num = owned(sid, i);
			sb.append(i == 0 ? "" : ",").append("{\"num\":").append(num == 0 ? "null" : String.valueOf(num))
					.append(",\"name\":\"Item ").append(i + 1).append("\",\"col\":\"").append(ITEMS[i])
					.append("\",\"count\":").append((i * 7 + (sid == null ? 0 : sid.length())) % 10).append('}');
		}
		for (int k = 1; k <= 5; k++) {
			Object deck = state.get("puzzle.deck." + sid + ".slot" + k);
			sb.append(",{\"num2\":\"").append(deck == null ? "-0--0--0--0--0-" : deck).append("\",\"col2\":\"slot").append(k)
					.append("\"}");
		}
		return sb.append(']').toString();
	}

	/** five "-code-" cells, each 0 or an item the session owns */
	static boolean validDeck(String sid, String deck) {
		if (!deck.matches("(-[0-9a-z_]+-){5}")) return false;
		for (String code : deck.split("-")) {
			if (code.isEmpty() || code.equals("0")) continue;
			int i = java.util.Arrays.asList(ITEMS).indexOf(code);
			if (i < 0 || owned(sid, i) == 0) return false;
		}
		return true;
	}
}
