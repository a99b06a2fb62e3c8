/*
 * Loads a group's status as JSON and maps it onto public fields: text blocks, integer flags and
 * counters, and link URLs. loadJson uses the same codes as the other loaders: 0 for success, 1 for
 * no response or bad JSON, and 2 when the session-timeout marker appears in the body. Six text
 * fields are passed through Util.decodeString after all keys are read. The image, gold, battle and
 * URL strings are kept raw.
 */
package jp.peldavio.dorakenbrowser2.data;

import jp.peldavio.dorakenbrowser2.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class GunStatusData {

	public String info = "";
	public String member = "";
	public String gunImg = "";
	public String exp = "";
	public String join = "";
	public String event = "";
	public String capture = "";
	public String gold = "";
	public String gunBattle = "";
	public String gunBossBattle = "";

	public int gunBossHp = 0;
	/**
	 * These hold the raw integers from the JSON; loadJson does not limit them to 0 or 1.
	 */
	public int commandEnable = 0;
	public int unionEnable = 0;
	public int dengonEnable = 0;

	/**
	 * There are three counts but four bbs URLs below, and the response carries no count for bbs4.
	 */
	public int bbs1_num = 0;
	public int bbs2_num = 0;
	public int bbs3_num = 0;

	public String bbs1Url = "";
	public String bbs2Url = "";
	public String bbs3Url = "";
	public String bbs4Url = "";
	public String bossZukanUrl = "";
	public String jusyouUrl = "";
	public String commandUrl = "";
	public String dattaiUrl = "";
	public String nyuudanUrl = "";

	public int loadJson(String url) {
		int result = 0;
		String jsonData = Util.sendRequest(url);
		if(jsonData != null) {
			// The marker check runs on the raw text before parsing, so a timeout never touches the
			// fields.
			if(jsonData.indexOf("session_time_out") != -1) {
				result = 2;
			}else {
				try {
					// Keys are read in declaration order. A missing one ends the load with 1 and
					// leaves the earlier fields set but not decoded.
					JSONObject jsonObject = new JSONObject(jsonData);
					info = jsonObject.getString("info");
					member = jsonObject.getString("member");
					gunImg = jsonObject.getString("gun_img");
					exp = jsonObject.getString("exp");
					join = jsonObject.getString("join");
					event = jsonObject.getString("event");
					capture = jsonObject.getString("capture");
					gold = jsonObject.getString("gold");
					gunBattle = jsonObject.getString("gun_battle");
					gunBossBattle = jsonObject.getString("gun_boss_battle");

					gunBossHp = jsonObject.getInt("gun_boss_hp");
					commandEnable = jsonObject.getInt("command_enable");
					unionEnable = jsonObject.getInt("union_enable");
					dengonEnable = jsonObject.getInt("dengon_enable");

					bbs1_num = jsonObject.getInt("bbs1_num");
					bbs2_num = jsonObject.getInt("bbs2_num");
					bbs3_num = jsonObject.getInt("bbs3_num");

					bbs1Url = jsonObject.getString("bbs1_url");
					bbs2Url = jsonObject.getString("bbs2_url");
					bbs3Url = jsonObject.getString("bbs3_url");
					bbs4Url = jsonObject.getString("bbs4_url");
					bossZukanUrl = jsonObject.getString("boss_zukan_url");
					jusyouUrl = jsonObject.getString("jusyou_url");
					commandUrl = jsonObject.getString("command_url");
					dattaiUrl = jsonObject.getString("dattai_url");
					nyuudanUrl = jsonObject.getString("nyuudan_url");

					// Decoding runs only after every key was read successfully, and it covers just
					// the info, member, exp, join, event and capture texts.
					info = Util.decodeString(info);
					member = Util.decodeString(member);
					exp = Util.decodeString(exp);
					join = Util.decodeString(join);
					event = Util.decodeString(event);
					capture = Util.decodeString(capture);

				} catch (JSONException e) {
					e.printStackTrace();
					result = 1;
				}
			}
		}else {
			result = 1;
		}
		return result;
	}
}
