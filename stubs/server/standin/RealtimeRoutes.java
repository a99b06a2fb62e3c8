// Stand-in (not the real game server) for the real-time battles: jp.peldavio.realtimebattle (match game 2) and
// jp.peldavio.realtimeboss (game 6). It answers the enemy sprite sheets and the boss result post, the reward computed
// from the posted result. The players' status (game-server.example status_get.php) is answered by ActionRoutes and
// realtimebattle's vs_result.php by TacticsRoutes: both give the same fields these games read.
package standin;

import java.util.Map;

public final class RealtimeRoutes implements Routes {
	/** XOR key of the result post's fields (BattleView.sendResult) */
	static final int RESULT_KEY = 912345678;

	@Override
	public void register(final StandInServer s) {
		// enemy sprite sheets: 3 columns x 4 rows of 80 px frames
		s.route("game-server.example/api/img/boss/*", req -> Reply.png(240, 320, req.path));
		s.route("game-server.example/api/img/enemy/*", req -> Reply.png(240, 320, req.path));
		s.route("game-server.example/api/vs_result_boss.php", req -> Reply.json(bossResult(s.state, req.param("param"))));
	}

	/** "01:<h>_..._08:<h>": 04 result (1 win, 2 lose, 3 draw), 05 total win points -> the reward */
	static String bossResult(Map<String, Object> state, String param) {
		int[] v = Routes.resultFields(param, RESULT_KEY);
		int base = v[4] == 1 ? 40 : v[4] == 3 ? 15 : v[4] == 2 ? 5 : 0;
		int ex = base + v[5];
		int gold = base * 2 + v[5];
		state.put("realtime.bossResult", v[4] + ":" + v[5] + ":" + ex + ":" + gold);
		return "{\"get_ex\":" + ex + ",\"get_gold\":" + gold + "}";
	}
}
