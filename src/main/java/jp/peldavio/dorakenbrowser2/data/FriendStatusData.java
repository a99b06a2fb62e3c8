/*
 * Fetches one friend's profile as JSON from the given URL and copies its keys into public fields:
 * display strings, integer counts and disable flags. loadJson returns a status code for the caller
 * to branch on: 0 when parsed, 1 when there is no response or a JSON error, and 2 when the body
 * contains the session-timeout marker. Assignments run in order, so a missing key stops the load
 * partway and leaves the earlier fields updated. Five free-text fields are decoded only after
 * every key has been read.
 */
package jp.peldavio.dorakenbrowser2.data;

import jp.peldavio.dorakenbrowser2.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendStatusData {

	/**
	 * loadJson never writes fcid, so it keeps whatever value the caller assigned.
	 */
	public String fcid = "";
	public String character = "";//キャラ
	public String gun = "";
	public String param = "";//パラメータ
	public String state = "";//ステータス
	public String title = "";//称号
	public String point = "";
	public String equip = "";
	public String option = "";
	public String comment = "";
	public String intro = "";
	public String hobby = "";
	public String playerImg = "";
	public String setting = "";
	public String plate1Img = "";
	public String plate2Img = "";
	public String plate3Img = "";
	public String plate4Img = "";
	public String plate5Img = "";
	public String plate6Img = "";
	public String plate7Img = "";
	public String plate8Img = "";

	public int kiai = 0;//気合
	public int syame = 0;
	public int monsterZukanNum = 0;
	public int bossZukanNum = 0;
	public int kyoukanZukanNum = 0;
	public int nakamaMonsterZukanNum = 0;
	public int plantZukanNum = 0;
	public int jyusyouHistNum = 0;//受賞歴
	public int kikakuHistNum = 0;//企画歴
	public int shiteiHistNum = 0;
	public int presentHistNum = 0;//プレゼント歴
	/**
	 * Defaults to 1 rather than 0 like the other counts, and is replaced by jyusyou_img_num on a
	 * successful load.
	 */
	public int jyusyouImgNum = 1;

	public String ouenDisable = "";
	public String gildDisable = "";
	public String dengonDisable = "";
	public String minimailDesiable = "";
	public String gunKanyuDisable = "";
	public String gunShireiDisable = "";

	public int loadJson(String url) {
		int result = 0;
		String jsonData = Util.sendRequest(url);
		if(jsonData != null) {
			// This plain substring search runs before parsing. The marker anywhere in the body,
			// even inside a JSON value, yields 2 and leaves every field untouched.
			if(jsonData.indexOf("session_time_out") != -1) {
				result = 2;
			}else {
				try {
					// A missing key throws JSONException and jumps to the catch. Fields read
					// before that point keep their new values, and the decode steps below are
					// skipped.
					JSONObject jsonObject = new JSONObject(jsonData);
					character = jsonObject.getString("char");
					gun= jsonObject.getString("gun");
					param = jsonObject.getString("param");
					state = jsonObject.getString("state");
					title = jsonObject.getString("title");
					point = jsonObject.getString("point");
					equip = jsonObject.getString("equip");
					option = jsonObject.getString("option");
					comment = jsonObject.getString("comment");
					intro = jsonObject.getString("introduction");
					hobby = jsonObject.getString("hobby");
					playerImg = jsonObject.getString("player_img");
					setting = jsonObject.getString("setting");
					plate1Img = jsonObject.getString("plate1_img");
					plate2Img = jsonObject.getString("plate3_img");
					plate3Img = jsonObject.getString("plate2_img");
					plate4Img = jsonObject.getString("plate4_img");
					plate5Img = jsonObject.getString("plate5_img");

					// A value that cannot be read as an int also throws here and ends the load
					// with 1.
					kiai = jsonObject.getInt("kiai");
					syame = jsonObject.getInt("syame");
					monsterZukanNum = jsonObject.getInt("monster_zukan_num");
					bossZukanNum = jsonObject.getInt("boss_zukan_num");
					kyoukanZukanNum = jsonObject.getInt("kyoukan_zukan_num");
					nakamaMonsterZukanNum = jsonObject.getInt("nakama_monster_zukan_num");
					plantZukanNum = jsonObject.getInt("plant_zukan_num");
					jyusyouHistNum = jsonObject.getInt("jyusyou_hist_num");
					kikakuHistNum = jsonObject.getInt("kikaku_hist_num");
					shiteiHistNum = jsonObject.getInt("shitei_hist_num");
					presentHistNum = jsonObject.getInt("present_hist_num");
					jyusyouImgNum = jsonObject.getInt("jyusyou_img_num");

					ouenDisable = jsonObject.getString("ouen_disable");
					gildDisable = jsonObject.getString("gild_disable");
					dengonDisable = jsonObject.getString("dengon_disable");
					minimailDesiable = jsonObject.getString("minimail_desiable");
					gunKanyuDisable = jsonObject.getString("gun_kanyu_disable");
					gunShireiDisable = jsonObject.getString("gun_shirei_disable");

					// Only these five fields go through Util.decodeString; all others are stored
					// exactly as the JSON gave them. Because decoding comes after every read, a
					// load that fails leaves these fields undecoded.
					character = Util.decodeString(character);
					gun = Util.decodeString(gun);
					comment = Util.decodeString(comment);
					intro = Util.decodeString(intro);
					hobby = Util.decodeString(hobby);

				} catch (JSONException e) {
					e.printStackTrace();
					// Code 1 covers both this parse failure and the null response below, so a
					// caller cannot tell the two apart from the return value.
					result = 1;
				}
			}
		}else {
			result = 1;
		}
		return result;
	}
}
