// Stand-in (not the real game server) for the tactics boss battle (jp.peldavio.tacticsboss): player status text,
// the 9 x 11 map JSON and its image, character and boss sheets, the result post and the clean-up call.
// Answers are computed from the request: a player's stats and items follow from the id, the map from its number,
// the reward from the posted result and points.
package standin;

public final class TacticsBossRoutes implements Routes {
	static final int COLS = 9, ROWS = 11;
	/** items the game knows (TacticsBossGameModel.ITEM_NO_DICIONARY) */
	static final String[] ITEMS = { "item0_1w", "item0_2w", "item0_4w", "item0_6w", "item12_1w", "item12_2w", "item0_3w",
			"item0_5w", "item0_8w", "item0_1s", "item0_2s", "item0_4s", "item0_6s", "item12_1s", "item12_2s", "item0_7s",
			"item0_3s", "item0_5s", "item0_8s" };
	/** XOR key of the result post's fields (TacticsBossSendResult) */
	static final int RESULT_KEY = 912345678;

	@Override
	public void register(final StandInServer s) {
		s.route("game.example/api/status_get.php", req -> Reply.text(status(req.intParam("id", 0))));
		s.route("game.example/udp/app/data/*", req -> Reply.json(map(req.path)));
		s.route("game.example/udp/app/img/map/*", req -> Reply.png(COLS * 32, ROWS * 32, req.path));
		// character sheets: 3 x 6 chips of 32 px
		s.route("game.example/udp/app/img/chr/*", req -> Reply.png(96, 192, req.path));
		// boss sheets: 3 x 4 chips of 64 px (the code prefixes the path the match gives with "/")
		s.route("game.example/api/img/boss/*", req -> Reply.png(192, 256, req.path));
		s.route("game.example//api/img/boss/*", req -> Reply.png(192, 256, req.path));
		Route delete = req -> {
			s.state.put("tacticsboss.deleted." + req.host + "." + req.param("cid"), req.intParam("port_num", 0));
			return Reply.text("ok");
		};
		s.route("game.example/udp/delete_data.php", delete);
		s.route("results.example/udp/delete_data.php", delete);
		s.route("results.example/api/vs_result_boss.php", req -> Reply.json(result(s, req.param("param"))));
	}

	/** status_get.php lines: name, level, hp, hp_max, atk, def, spd, -, -, image, -, game_id, -, items */
	static String status(int id) {
		int n = Math.abs(id);
		int level = 1 + n % 30;
		int hp = 100 + level * 10;
		String image = "c" + (1 + n % 23) + "_" + (1 + n % 2);
		StringBuilder items = new StringBuilder("-");
		for (int i = 0; i < 5; i++) {
			items.append(ITEMS[(n + i * 2) % ITEMS.length]).append('-');
		}
		return "Player" + n + "\n" + level + "\n" + hp + "\n" + hp + "\n" + (hp / 3 + level) + "\n" + (hp / 4 + level) + "\n"
				+ (hp / 5 + level) + "\n0\n0\n" + image + "\n0\n" + (7000 + n) + "\n0\n" + items + "\n";
	}

	/** map_vs_NN.json: all cells walkable but a few rocks in the middle columns; one object of each type */
	static String map(String path) {
		int no = 0;
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("map_vs_(\\d+)").matcher(path);
		if (m.find()) no = Integer.parseInt(m.group(1));
		StringBuilder move = new StringBuilder();
		for (int y = 0; y < ROWS; y++) {
			for (int x = 0; x < COLS; x++) {
				boolean rock = x >= 3 && x <= 5 && (y == 1 || y == ROWS - 2) && (x + no) % 2 == 0;
				move.append(move.length() == 0 ? "" : ",").append(rock ? 0 : 1);
			}
		}
		// bomb 2, pitfall 3, circle 4, box 5, cannon 6, in the side columns away from the boss
		StringBuilder obj = new StringBuilder();
		for (int type = 2; type <= 6; type++) {
			int x = type % 2 == 0 ? 1 : COLS - 2;
			int y = 1 + (type * 2 + no) % (ROWS - 2);
			obj.append(obj.length() == 0 ? "" : ",").append("{\"type\":").append(type).append(",\"id\":").append(type - 1)
					.append(",\"x\":").append(x).append(",\"y\":").append(y).append(",\"direction\":0}");
		}
		return "{\"cols\":" + COLS + ",\"rows\":" + ROWS + ",\"map_image\":\"map_vs_" + no + ".png\",\"move\":[" + move
				+ "],\"object\":[" + obj + "]}";
	}

	/** param "01:<h>_02:<h>_..." (each value (v & 0x7FFFFFFF) ^ key in hex): 04 result 1 win / 2 lose, 05 points */
	static String result(StandInServer s, String param) {
		int result = 0, points = 0, id = 0;
		for (String f : (param == null ? "" : param).split("_")) {
			String[] kv = f.split(":");
			if (kv.length != 2) continue;
			int v;
			try {
				v = (int) (Long.parseLong(kv[1], 16) ^ RESULT_KEY);
			} catch (NumberFormatException e) {
				continue;
			}
			if (kv[0].equals("03")) id = v;
			if (kv[0].equals("04")) result = v;
			if (kv[0].equals("05")) points = v;
		}
		int gold = result == 1 ? 100 + points * 10 : points * 5;
		int exp = result == 1 ? 50 + points * 5 : points * 2;
		s.state.put("tacticsboss.result." + id, result + ":" + points);
		return "{\"get_gold\":" + gold + ",\"get_ex\":" + exp + "}";
	}
}
