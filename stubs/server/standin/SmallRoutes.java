// Stand-in game server, routes of the small games: the medal server of slot, poker and blackjack (it keeps each
// player's medals and answers in the protocol's encoding), their help pages, and the chat image store.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SmallRoutes implements Routes {
	/** the XOR keys of the medal protocol: requests, and the coin count in replies */
	static final int REQUEST_KEY = 0x36614A4E, REPLY_KEY = 0x3A551468;
	static final int NEW_PLAYER_MEDALS = 100;

	private final Map<Integer, Integer> medals = new ConcurrentHashMap<Integer, Integer>();
	private final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();

	@Override
	public void register(StandInServer s) {
		// blackjack
		s.route("game-server.example/api/b_open.php", r -> {
			int id = player(r);
			return Reply.json("{\"id\":" + id + ",\"medal\":" + medal(id) + ",\"max_bet\":10}");
		});
		s.route("game-server.example/api/b_start.php", r -> coins(r, "0"));
		s.route("game-server.example/api/b_start2.php", r -> coins(r, "0"));
		s.route("game-server.example/api/b_end.php", r -> coins(r, "0"));
		s.route("game-server.example/app/game/help.php", r -> Reply.json("{\"help\":\"" + ("en".equals(r.param("lang"))
				? "<b>Blackjack</b><br>Get closer to 21 than the dealer without going over. Blackjack pays 2.5 times the bet."
				: "<b>ブラックジャック</b><br>21を超えずにディーラーより21に近づけましょう。ブラックジャックは賭け金の2.5倍です。") + "\"}"));
		// poker: the opponent (1..3) and its strength come from the player
		s.route("game-api.example/api/p_open.php", r -> {
			int id = player(r);
			return Reply.json("{\"id\":" + id + ",\"medal\":" + medal(id) + ",\"setting\":" + (id % 3 + 1)
					+ ",\"setting2\":" + (id % 10 + 1) + ",\"price_seat\":1,\"max_bet\":10}");
		});
		s.route("game-api.example/api/p_start.php", r -> coins(r, String.valueOf(decode(r)[0] % 10 + 1)));
		s.route("game-api.example/api/p_start2.php", r -> coins(r, String.valueOf(decode(r)[0] % 10 + 1)));
		s.route("game-api.example/api/p_end.php", r -> coins(r, "0"));
		s.route("pokergame.example/api/p_exp.php", r -> Reply.text("en".equals(r.param("lang"))
				? "<html><body><h3>Poker</h3>Pay the seat, bet, change cards once, bet again; the better hand wins.</body></html>"
				: "<html><body><h3>ポーカー</h3>席代を払って賭け、カードを一度交換し、もう一度賭けます。強い役が勝ちです。</body></html>"));
		// slot: the machine's setting 1..10 comes from the player
		s.route("slot-api.example/api/slot_open.php", r -> {
			int id = player(r);
			return Reply.json("{\"id\":" + id + ",\"medal\":" + medal(id) + ",\"setting\":" + (id % 10 + 1) + "}");
		});
		s.route("slot-api.example/api/slot_start.php", r -> coins(r, String.valueOf(decode(r)[0] % 10 + 1)));
		s.route("slot-api.example/api/slot_end.php", r -> coins(r, "0"));
		s.route("slot-help.example/api/slot_exp.php", r -> Reply.text("en".equals(r.param("lang"))
				? "<html><body><h3>Slot</h3>Bet up to 3 medals, pull the lever and stop the reels. Three alike on the centre line pay.</body></html>"
				: "<html><body><h3>スロット</h3>メダルを3枚まで入れてレバーを引き、リールを止めます。中央に3つそろうと配当です。</body></html>"));
		// chat: an uploaded picture gets an address under /image/
		s.route("chat-images.example/image_up.php", r -> {
			String name = images.size() + 1 + ".jpg";
			images.put(name, r.body);
			return Reply.text("http://chat-images.example/image/" + name + "\n");
		});
		s.route("chat-images.example/image/*", r -> {
			byte[] b = images.get(r.path.substring("/image/".length()));
			return b == null ? Reply.status(404, "not found") : Reply.bytes("image/jpeg", b);
		});
	}

	/** the player of a session */
	private static int player(Request r) {
		String session = r.param("PHPSESSID");
		return (session == null ? 0 : session.hashCode() & 0x7FFFFF) + 1;
	}

	private int medal(int id) {
		return medals.computeIfAbsent(id, k -> NEW_PLAYER_MEDALS);
	}

	/** param=a%08xb%08xc%08xd%08x: player, bet or win with the game id, the medals the game holds, 2 */
	static int[] decode(Request r) {
		String p = r.param("param");
		int[] v = new int[4];
		for (int i = 0; i < 4; i++) {
			v[i] = (int) Long.parseLong(p.substring(1 + 9 * i, 9 + 9 * i), 16) ^ REQUEST_KEY;
		}
		return v;
	}

	/**
	 * start / start2: takes the bet (bits 16-19 of the second word) from the player's medals; end: pays the win (bits 16-30,
	 * a loss pays nothing: its bets were taken at the start). Answers ok:<game>:<medals>:<extra>:0
	 */
	private Reply coins(Request r, String extra) {
		int[] v = decode(r);
		int id = v[0] & 0xFFFFFF;
		medal(id);
		int change = r.path.endsWith("_end.php") ? Math.max(0, v[1] << 1 >> 17) : -(v[1] >> 16 & 0xF);
		int held = medals.merge(id, change, Integer::sum);
		return Reply.text("ok:" + (v[1] & 0xFFFF) + ":" + Integer.toHexString(held ^ REPLY_KEY) + ":" + extra + ":0");
	}
}
