// Stand-in (not the real game server) for the tactics battle (jp.peldavio.tacticsbattle): the game JSON of a match,
// the map and character images, the result post and the clean-up call. Answers are computed from the request:
// the map and both players' stats follow from the two player ids, the result reward from the posted result.
// The UDP services the game uses (relay 51000, item server 55554) are the stand-in's built-in ones.
package standin;

import java.util.ArrayList;
import java.util.List;

/**
 * Each URL pattern is registered on the StandInServer with its handler, and the handlers share no
 * state, so any request can be answered in any order. gameJson orders the two ids so that both
 * sides get the same seed, and rock and the object loop use that seed to lay out the board. player
 * derives each side's stats, items and image from its id alone. result decodes the posted fields
 * with RESULT_KEY and adds the item score to the reward.
 */
public final class TacticsRoutes implements Routes {
	static final int COLS = 8, ROWS = 10;
	/** deck items the game knows (GameMain.ITEM_NO_DICIONARY) */
	static final String[] ITEMS = { "item_potion", "item0_1w", "item0_1s", "item0_2w", "item0_3w", "item0_3s", "item0_5w",
			"item0_6w", "item0_6s", "item0_7s", "item0_8w", "item12_1w", "item12_2w" };
	/** XOR key of the result post's fields (tacticsbattle.MainActivity.onResult) */
	static final int RESULT_KEY = 912345678;

	@Override
	public void register(final StandInServer s) {
		s.route("game-server.example/udp/battle/get_game_json.php", req -> Reply.json(gameJson(req.param("player"))));
		// character sheets: 3 x 6 cells of 32 px; the _2.._4 pictures are single frames, which the plain character lacks
		s.route("game-assets.example/udp/img/chr/*",
				req -> !req.path.matches(".*_[2-4]\\.png$") ? Reply.png(96, 192, req.path)
						: req.path.contains("/plain_") ? Reply.status(404, "not found") : Reply.png(48, 48, req.path));
		s.route("game-assets.example/udp/img/map/*", req -> Reply.png(COLS * 32, ROWS * 32, req.path));
		s.route("game-server.example/api/vs_result.php", req -> Reply.json(result(req.param("param"))));
		// the matched players already left the match-making's waiting list: the clean-up call is only acknowledged
		s.route("game-server.example/udp/delete_data.php", req -> Reply.text("ok:" + req.param("cid")));
	}

	/** "me:enemy" (enemy -1 = the CPU) -> the match: map, walkable cells, objects, jump cells and both players */
	static String gameJson(String player) {
		String[] ids = (player == null ? "" : player).split(":");
		int me = parse(ids[0]);
		int enemy = ids.length > 1 ? parse(ids[1]) : -1;
		// both sides of a match get the same game: the lower id (the host, or the player facing the CPU) starts at the bottom
		int first = enemy < 0 || me < enemy ? me : enemy, second = first == me ? enemy : me;
		int seed = Math.abs(first * 31 + second);
		StringBuilder move = new StringBuilder();
		List<int[]> objects = new ArrayList<int[]>();
		// rocks the players cannot cross, placed from the seed, never on the start rows nor by the cannon
		for (int y = 0; y < ROWS; y++) {
			for (int x = 0; x < COLS; x++) {
				move.append(move.length() == 0 ? "" : ",").append(rock(x, y, seed) ? 0 : 1);
			}
		}
		// bomb 2, pitfall 3 and circle 4 in the middle rows, placed from the seed; a box 5 (a potion) beside the
		// first player's start and a cannon 6 two cells ahead of it
		int id = 1;
		for (int type = 2; type <= 4; type++) {
			int x = (seed + type * 3) % COLS;
			int y = 2 + (seed + type * 5) % (ROWS - 6);
			if (rock(x, y, seed)) x = (x + 1) % COLS;
			objects.add(new int[] { type, id++, x, y, 0 });
		}
		objects.add(new int[] { 5, id++, 2, ROWS - 1, 0 });
		objects.add(new int[] { 6, id++, 1, ROWS - 3, 90 });
		StringBuilder obj = new StringBuilder();
		for (int[] o : objects) {
			obj.append(obj.length() == 0 ? "" : ",").append("{\"type\":").append(o[0]).append(",\"id\":").append(o[1])
					.append(",\"x\":").append(o[2]).append(",\"y\":").append(o[3]).append(",\"direction\":").append(o[4]).append('}');
		}
		String jump = "{\"x\":0,\"y\":" + (ROWS / 2) + "},{\"x\":" + (COLS - 1) + ",\"y\":" + (ROWS / 2 - 1) + "}";
		return "{\"cols\":" + COLS + ",\"rows\":" + ROWS + ",\"map_image\":\"map_" + (seed % 5 + 1) + ".png\",\"move\":[" + move
				+ "],\"player\":[" + player(first, 1, ROWS - 1, 90) + "," + player(second, COLS - 2, 0, 270) + "],\"object\":[" + obj
				+ "],\"jump\":[" + jump + "]}";
	}

	static boolean rock(int x, int y, int seed) {
		return y > 1 && y < ROWS - 3 && (x * 7 + y * 3 + seed) % 11 == 0;
	}

	/** players 1000 to 1999 have the plain character: its sheet only */
	static String player(int id, int x, int y, int direction) {
		boolean cpu = id < 0;
		int n = Math.abs(id);
		int level = cpu ? 5 : 1 + n % 20;
		int hp = 80 + level * 5;
		String name = cpu ? "CPU" : "Player" + n;
		StringBuilder item = new StringBuilder();
		for (int i = 0; i < 5 && !cpu; i++) {
			item.append(i == 0 ? "" : "-").append(ITEMS[(n + i * 4) % ITEMS.length]);
		}
		return "{\"id\":" + id + ",\"game_id\":" + (cpu ? 0 : 1000 + n) + ",\"level\":" + level + ",\"name\":\"" + name
				+ "\",\"label\":\"" + name + " Lv" + level + "\",\"hp\":" + hp + ",\"hp_max\":" + hp + ",\"attack\":" + (20 + level)
				+ ",\"def\":" + (10 + level) + ",\"dex\":" + (30 + n % 7) + ",\"score\":" + (cpu ? 0 : n % 10) + ",\"x\":" + x
				+ ",\"y\":" + y + ",\"direction\":" + direction + ",\"item\":\"" + item + "\",\"image\":\"" + (cpu ? "cpu" : n / 1000 == 1 ? "plain" : "chr" + n % 4)
				+ "\"}";
	}

	/** "01:<h>_02:<h>_..._08:<h>": 04 result (1 win, 2 lose, 3 draw), 05 CPU flag, 08 item score -> the reward */
	static String result(String param) {
		int[] v = Routes.resultFields(param, RESULT_KEY);
		int base = v[4] == 1 ? 30 : v[4] == 3 ? 15 : v[4] == 2 ? 5 : 0;
		if (v[5] == 1) base /= 5;
		int ex = base + v[8];
		int gold = base * 2 + v[8];
		return "{\"get_ex\":" + ex + ",\"get_gold\":" + gold + "}";
	}

	private static int parse(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
