// Stand-in (not the real game server) for the main screens UI1MainActivity / UI2MainActivity: the member pages
// (the home page links to each content's boot.php and to each online match), boot.php, the new UI's data APIs
// (ui, mypage, status, fstatus, gun, toolbox, monster, page_view), the api=on session info, the classic menu HTML,
// the GPS check-in, the gold purchase report and the match-making poll (matching.php / matching_boss.php: two
// clients polling at once are paired; a lone client gets the CPU opponent the games handle: e_id 0, boss: ids <= 0).
// Players and sessions are CoreRoutes' (a session "sess<n>x<hash>" belongs to the player whose sid gives that hash).
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class MainRoutes implements Routes {
	/** each content a page leads to: the boot.php directory (ContentsViewer.BOOT_DIRS) and its query */
	static final String[] CONTENTS = { "nav", "training", "user_battle", "talk", "talk2", "uranai", "prologue?n=1",
			"tutorial1", "tutorial2", "scene?video=1&next_url=%2Fmember%2Finfo.php", "tetris", "field3", "dan3", "slot",
			"poker", "blackjack", "pay", "deck" };
	/** the online games of matching_start.php */
	static final int[] GAMES = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 100 };
	/** polls a lone client waits before it gets the CPU opponent */
	static final int LONE_POLLS = 2;
	/** a waiting client that has not polled for this long has left */
	static final long GONE_MS = 3000;

	@Override
	public void register(final StandInServer s) {
		s.route("/member/*", req -> page(s, req));
		s.route("/api/ui.php", req -> api(s, req, "ui"));
		s.route("/api/mypage.php", req -> api(s, req, "mypage"));
		s.route("/api/status.php", req -> api(s, req, "status"));
		s.route("/api/fstatus.php", req -> api(s, req, "fstatus"));
		s.route("/api/gun.php", req -> api(s, req, "gun"));
		s.route("/api/toolbox.php", req -> api(s, req, "toolbox"));
		s.route("/api/monster.php", req -> api(s, req, "monster"));
		s.route("/api/page_view.php", req -> api(s, req, "page_view"));
		s.route("service.example/api/index.php", req -> Reply.json(apiInfo(s, req)));
		s.route("matching.example/udp/matching.php", req -> Reply.text(matching(s, req, false)));
		s.route("matching.example/udp/matching_boss.php", req -> Reply.text(matching(s, req, true)));
	}

	/** the player of a session, null for a guest; "" when the session is not one the server gave */
	static Object player(StandInServer s, String session) {
		if (session == null || !session.matches("sess\\d+x\\d+")) return "";
		int n = Integer.parseInt(session.substring(4, session.indexOf('x')));
		int issued = ((Number) s.state.getOrDefault("core.sessions", 0)).intValue();
		if (n > issued) return "";
		String hash = session.substring(session.indexOf('x') + 1);
		for (CoreRoutes.Player p : CoreRoutes.players(s).values()) {
			if (String.valueOf(Math.abs((p.sid + n).hashCode())).equals(hash)) return p;
		}
		return null;
	}

	static String newSession(StandInServer s, String sid) {
		int n = ((Number) s.state.merge("core.sessions", 1, (a, b) -> ((Integer) a) + ((Integer) b))).intValue();
		return "sess" + n + "x" + Math.abs((sid + n).hashCode());
	}

	/** the member pages: the home page links to every content and match; boot.php starts one; others name themselves */
	static Reply page(StandInServer s, Request req) {
		String sid = req.param("PHPSESSID");
		Object who = player(s, sid);
		String name = who instanceof CoreRoutes.Player ? ((CoreRoutes.Player) who).name : "Guest";
		if (req.path.endsWith("/boot.php")) {
			if (!"POST".equals(req.method)) return Reply.text("ok");
			// gold purchase (InAppBilling3Activity): the purchase data the billing service gave
			try {
				JSONObject data = new JSONObject(req.param("purchase_data"));
				int gold = Integer.parseInt(data.getString("productId").replaceAll("\\D", "")) * 100;
				s.state.merge("main.gold." + req.param("customer_id"), gold, (a, b) -> ((Integer) a) + ((Integer) b));
				return Reply.text(gold + " gold added to " + name);
			} catch (Exception e) {
				return Reply.status(400, "no purchase");
			}
		}
		if (req.path.endsWith("/gps_sp.php")) {
			s.state.put("main.checkin." + sid, req.param("latitude") + "," + req.param("longitude"));
			return Reply.text("1");
		}
		StringBuilder html = new StringBuilder("<html><body><h1>" + req.path + "</h1><p>" + name + "</p>");
		if (req.path.endsWith("/new_index.php") || req.path.endsWith("/index.php") || req.path.endsWith("/menu.php")) {
			for (String c : CONTENTS) {
				int q = c.indexOf('?');
				String dir = q < 0 ? c : c.substring(0, q);
				html.append("<a href=\"/member/").append(dir).append("/boot.php").append(q < 0 ? "" : c.substring(q)).append("\">")
						.append(dir).append("</a><br>");
			}
			// online matches for registered players only (ContentsViewer reads their customer id as a number)
			for (int g : who instanceof CoreRoutes.Player ? GAMES : new int[0]) {
				html.append("<a href=\"/matching_start.php?game=").append(g).append("\">game ").append(g).append("</a><br>");
			}
			html.append("<a href=\"/member/gps_sp.php\">check-in</a><br><a href=\"/member/info.php?bgm=08&seft=09\">info</a><br>");
			html.append("<a href=\"/member/field3/gameclear.php?api=on&voice=0\">field result</a><br>");
			for (int i = 1; i <= 12; i++) html.append("<a href=\"/member/cat.php?id=").append(i).append("\">cat ").append(i).append("</a> ");
		} else if (req.path.endsWith("/gps_end.php")) {
			html.append("<p>check-in ").append(s.state.get("main.checkin." + sid)).append("</p>");
		}
		html.append("<p><a href=\"/member/new_index.php\">home</a></p></body></html>");
		return Reply.bytes("text/html; charset=UTF-8", html.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	/** the new UI's data, from the session's player (a guest without one); session_time_out for an unknown session */
	static Reply api(StandInServer s, Request req, String what) {
		Object who = player(s, req.param("PHPSESSID"));
		if ("".equals(who)) return Reply.text("session_time_out");
		CoreRoutes.Player p = (CoreRoutes.Player) who;
		String cid = p == null ? "0" : p.customerId;
		String name = p == null ? "Guest" : p.name;
		String nav = p == null ? "1" : p.navChar;
		int lv = 1 + Math.abs(cid.hashCode()) % 50;
		int gold = ((Number) s.state.getOrDefault("main.gold." + cid, 0)).intValue();
		Map<String, Object> j = new LinkedHashMap<String, Object>();
		switch (what) {
		case "ui":
			put(j, "name", name, "gun_name", "Army " + nav, "gun_id", "0", "lv", lv, "gold", gold, "kizuna", lv * 3,
					"detail_gold", gold + " G", "detail_kizuna", lv * 3 + " pt", "detail_lv", "Lv " + lv);
			for (int i = 1; i <= 5; i++) put(j, "online_battle" + i + "_enable", 1, "online_battle" + i + "_point", i * lv);
			put(j, "online_boss_real_enable", 1, "online_boss_puzzle_enable", 1, "online_boss_tactics_enable", 1,
					"online_boss_clash_enable", 1, "online_boss_action_enable", 1);
			break;
		case "mypage":
			int news = p == null ? 0 : p.notices.size();
			put(j, "player_img", "/api/img/player/" + cid + ".png", "monster_img", "/api/img/monster/" + nav + ".png",
					"monster_id", nav, "tweet", "Hello from " + name, "message", news + " new notices", "advice",
					"<a href=\"/member/info.php\">News</a>", "tr_url", "/member/training/boot.php", "dan_url", "/member/dan3/boot.php",
					"quiz_url", "/member/talk2/boot.php", "battle_url", "/member/user_battle/boot.php");
			for (String k : new String[] { "battle", "gacha", "info", "mail", "dengon", "present", "gild", "ouen" }) {
				put(j, "new_" + k, k.equals("info") && news > 0 ? String.valueOf(news) : "null");
			}
			for (String k : new String[] { "uranai", "quiz", "dan", "field", "mb", "tr" }) {
				put(j, k + "_bar", lv < 3 && k.equals("mb") ? "disable" : "enable", k + "_text", k + " (Lv " + lv + ")");
			}
			put(j, "senkyou", "", "gold_rireki", "", "message_more", news > 0 ? "enable" : "disable", "advice_more", "enable",
					"help_url", "");
			break;
		case "status":
		case "fstatus":
			CoreRoutes.Player f = "fstatus".equals(what) ? CoreRoutes.byCustomer(s, String.valueOf(req.param("fcid")).replace("F", "")) : p;
			if ("fstatus".equals(what) && f == null) return Reply.text("no player");
			String fn = f == null ? "Guest" : f.name;
			put(j, "char", fn + " " + (f == null ? "1-1" : f.charNum), "gun", "Army " + nav, "param", "Lv " + lv, "state", "fine",
					"gold", gold, "title", "Hero", "point", lv * 10, "equip", "sword", "option", "", "comment", "Hi",
					"introduction", "I am " + fn, "hobby", "games", "player_img", "/api/img/player/" + cid + ".png");
			for (int i = 1; i <= 5; i++) put(j, "plate" + i + "_img", "/api/img/plate/" + i + ".png");
			put(j, "kiai", lv % 10, "monster_zukan_num", lv, "boss_zukan_num", 1, "kyoukan_zukan_num", 2,
					"nakama_monster_zukan_num", 3, "plant_zukan_num", 4, "jyusyou_hist_num", 0, "kikaku_hist_num", 0,
					"shitei_hist_num", 0, "present_hist_num", 0, "jyusyou_img_num", 1);
			if ("fstatus".equals(what)) {
				boolean self = f == p;
				put(j, "setting", "", "syame", 0, "ouen_disable", "0", "gild_disable", "0", "dengon_disable", "0",
						"minimail_desiable", self ? "1" : "0", "gun_kanyu_disable", self ? "1" : "0", "gun_shirei_disable", "1");
			}
			break;
		case "gun":
			put(j, "info", "Army " + nav, "member", name, "gun_img", "/api/img/gun/" + nav + ".png", "exp", "0", "join", "yes",
					"event", "", "capture", "", "gold", String.valueOf(gold), "gun_battle", "", "gun_boss_battle", "",
					"gun_boss_hp", 1000, "command_enable", 0, "union_enable", 0, "dengon_enable", 1, "bbs1_num", 0, "bbs2_num", 0,
					"bbs3_num", 0);
			for (String k : new String[] { "bbs1", "bbs2", "bbs3", "bbs4", "boss_zukan", "jusyou", "command", "dattai", "nyuudan" }) {
				put(j, k + "_url", "/member/gun_" + k + ".php");
			}
			break;
		case "toolbox":
			for (String k : new String[] { "seed", "killer", "etc_basic", "water", "tree_nuts", "key_item", "emblem", "king_item",
					"collection", "limited_collection", "ticket", "medal", "food", "premium", "etc_shouhi", "royale_w", "royale_s",
					"gun_boss_w", "gun_boss_s", "nakama_w", "nakama_s", "present_w", "present_s", "limited_present_w",
					"limited_present_s", "special_present", "online_battle" }) {
				put(j, k, k.length() % 3 == 0 ? "" : k + " x" + (1 + k.length() % 4));
			}
			break;
		case "monster":
			put(j, "char", "Monster " + nav, "type", "dragon", "param", "Lv " + lv, "senreki", "0 wins", "skill_lv", "1",
					"skill", "fire", "equip", "none", "seed", "none", "monster_img", "/api/img/monster/" + nav + ".png");
			break;
		default:
			String pg = String.valueOf(req.param("page"));
			put(j, "title", "Page " + pg, "top_image", "/api/img/page/" + pg + ".png", "contents", "About " + pg + " for " + name,
					"back_url", "/member/new_index.php");
		}
		return Reply.json(new JSONObject(j).toString());
	}

	static void put(Map<String, Object> j, Object... kv) {
		for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
	}

	/** api=on (ApiInformation): a new session and the member data of the device's player */
	static String apiInfo(StandInServer s, Request req) {
		String sid = String.valueOf(req.param("sid"));
		CoreRoutes.Player p = CoreRoutes.players(s).get(sid);
		if (p == null) return "{}";
		Map<String, Object> j = new LinkedHashMap<String, Object>();
		put(j, "PHPSESSID", newSession(s, sid), "customer_id", p.customerId, "gun_id", "0", "new_mail", "0", "version", "1.0.0",
				"user_name", p.name, "fcid", "F" + p.customerId, "char_num", p.charNum, "nav_char", p.navChar,
				"new_info", String.valueOf(p.notices.size()), "buy_url", "pay3.php", "teiki_url", "pay6.php");
		for (String k : new String[] { "mail2", "info2", "battle", "gacha", "dengon", "present", "ouen", "sugoroku", "gild" }) {
			put(j, "new_" + k, "null");
		}
		return new JSONObject(j).toString();
	}

	/** one client of the match-making poll */
	static final class Client {
		final int id, port;
		final String localIp, ip;
		volatile long seen = System.currentTimeMillis();
		volatile int polls;
		volatile List<Client> match;

		Client(int id, int port, String localIp, String ip) {
			this.id = id;
			this.port = port;
			this.localIp = localIp;
			this.ip = ip;
		}
	}

	/**
	 * matching(_boss).php: flag=0 leaves; flag=1 polls: "" while waiting, else the match as the caller's view. Clients
	 * of the same game polling at once are matched (2 for a duel, up to 4 for a boss); a client alone for LONE_POLLS
	 * polls gets the CPU: e_id 0 / the empty boss slots ids -1, -2, -3.
	 */
	@SuppressWarnings("unchecked")
	static synchronized String matching(StandInServer s, Request req, boolean boss) {
		int game = req.intParam("game", 1);
		int id = req.intParam("id", 0);
		if (id <= 0) id = 900000 + Math.abs(String.valueOf(req.param("local_ip") + req.param("port")).hashCode() % 99999);
		Map<Integer, Client> waiting = (Map<Integer, Client>) s.state.computeIfAbsent("main.waiting." + game,
				k -> new ConcurrentHashMap<Integer, Client>());
		if (req.intParam("flag", 1) == 0) {
			waiting.remove(id);
			return "";
		}
		Client me = waiting.get(id);
		if (me == null || me.port != req.intParam("port", 0)) {
			me = new Client(id, req.intParam("port", 0), String.valueOf(req.param("local_ip")).trim(),
					String.valueOf(req.param("global_ip")).trim());
			waiting.put(id, me);
		}
		me.seen = System.currentTimeMillis();
		me.polls++;
		if (me.match == null) {
			List<Client> group = new ArrayList<Client>();
			group.add(me);
			for (Client c : waiting.values()) {
				if (c != me && c.match == null && System.currentTimeMillis() - c.seen < GONE_MS && group.size() < (boss ? 4 : 2)) {
					group.add(c);
				}
			}
			if (group.size() == (boss ? 4 : 2) || me.polls >= LONE_POLLS) {
				for (Client c : group) c.match = group;
			}
		}
		if (me.match == null) return "";
		waiting.remove(id);
		return boss ? bossMatch(game, me) : duel(me);
	}

	static String duel(Client me) {
		Client e = me.match.size() > 1 ? me.match.get(me.match.get(0) == me ? 1 : 0) : null;
		Map<String, Object> j = new LinkedHashMap<String, Object>();
		put(j, "win_point_enable", 1, "id", me.id, "e_id", e == null ? 0 : e.id, "port", me.port, "e_port", e == null ? 0 : e.port,
				"local_ip", me.localIp, "e_local_ip", e == null ? "" : e.localIp, "ip", me.ip, "e_ip", e == null ? "" : e.ip);
		return new JSONObject(j).toString();
	}

	static String bossMatch(int game, Client me) {
		int boss = 1 + game % 8;
		Map<String, Object> j = new LinkedHashMap<String, Object>();
		put(j, "disable_game", 0, "rest_time", 0, "win_point_enable", 1, "game_setting", 20, "game_setting2", game == 7 ? 13 : 1,
				"get_win_point", 10, "boss_hp_default", 1000, "boss_hp", 1000, "enemy_hp", 300, "enemy_hp2", 300,
				"bg_img", "/api/img/bg/" + boss + ".png", "boss_img", "/api/img/boss/" + boss + ".png",
				"enemy_img", "/api/img/enemy/" + boss + "1.png", "enemy_img2", "/api/img/enemy/" + boss + "2.png",
				"boss_name", "Boss " + boss, "enemy_name", "Mob A", "enemy_name2", "Mob B");
		String pattern = game == 5 ? "1,2,3" : game == 10 ? "20,21,22,23,24,25" : "0,1,2";
		put(j, "boss_status", "4,3,3", "enemy_status", "4,3,3", "enemy_status2", "4,3,3",
				"boss_pattern", pattern, "enemy_pattern", pattern, "enemy_pattern2", pattern);
		for (int i = 1; i <= 4; i++) {
			Client c = i <= me.match.size() ? me.match.get(i - 1) : null;
			put(j, "id" + i, c == null ? 1 - i : c.id, "hp" + i, 1000, "port" + i, c == null ? 0 : c.port,
					"local_ip" + i, c == null ? "" : c.localIp, "ip" + i, c == null ? "" : c.ip);
		}
		return new JSONObject(j).toString();
	}
}
