// Stand-in (not the real game server) for the Crash duel (jp.peldavio.crash, match game 4): the result post
// game-api.example/api/vs_result.php. The reward follows from the posted result and whether that player already
// posted today (small state). The players' status and the crashboss endpoints (game-server.example status, boss
// sheet, vs_result_boss.php) are answered by ActionRoutes / RealtimeRoutes, which give the same fields.
package standin;

import java.util.Map;

public final class CrashRoutes implements Routes {
	/** XOR key of the result post's fields (crash.LibHTTP.sendResult) */
	static final int RESULT_KEY = 912345678;

	@Override
	public void register(final StandInServer s) {
		s.route("game-api.example/api/vs_result.php", req -> Reply.json(result(s.state, req.param("param"))));
	}

	/**
	 * Fields 01 mode (4), 02 result id, 03 player, 04 result (1 win, 2 lose, 3 draw), 05 CPU battle, 06 opponent,
	 * 07 connection error, 08 item points. The first post of a player earns the daily gold.
	 */
	static String result(Map<String, Object> state, String param) {
		int[] v = Routes.resultFields(param, RESULT_KEY);
		if (v[1] != 4 || v[3] <= 0) return "{\"get_gold\":0,\"get_ex\":0}";
		String key = "crash.results." + v[3];
		int count;
		synchronized (state) {
			count = (Integer) state.getOrDefault(key, 0);
			state.put(key, count + 1);
		}
		int ex = v[7] == 1 ? 0 : v[4] == 1 ? 60 : v[4] == 3 ? 30 : 10;
		if (v[5] == 1) ex /= 2;
		int gold = count == 0 ? 30 + v[8] : 0;
		state.put("crash.lastResult", v[3] + ":" + v[4] + ":" + v[5] + ":" + v[8]);
		return "{\"get_gold\":" + gold + ",\"get_ex\":" + ex + "}";
	}
}
