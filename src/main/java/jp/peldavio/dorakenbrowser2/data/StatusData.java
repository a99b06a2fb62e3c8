/*
 * Fetches a player status JSON document from a URL and copies its text, image and count fields
 * into public fields. loadJson returns 0 when every key was read, 2 when the response text
 * contains session_time_out, and 1 when the response is null or a key is missing or malformed.
 * Callers should check that code before reading the fields.
 */
package jp.peldavio.dorakenbrowser2.data;

import jp.peldavio.dorakenbrowser2.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusData {

	public String character = "";
	public String gun = "";
	public String param = "";
	public String state = "";
	public String gold = "";
	public String title = "";
	public String point = "";
	public String equip = "";
	public String option = "";
	public String comment = "";
	public String intro = "";
	public String hobby = "";
	public String playerImg = "";
	public String plate1Img = "";
	public String plate2Img = "";
	public String plate3Img = "";
	public String plate4Img = "";
	public String plate5Img = "";
	public String plate6Img = "";
	public String plate7Img = "";
	public String plate8Img = "";
	public int kiai = 0;
	public int monsterZukanNum = 0;
	public int bossZukanNum = 0;
	public int kyoukanZukanNum = 0;
	public int nakamaMonsterZukanNum = 0;
	public int plantZukanNum = 0;
	public int jyusyouHistNum = 0;
	public int kikakuHistNum = 0;
	public int shiteiHistNum = 0;
	public int presentHistNum = 0;
	/**
	 * Defaults to 1 rather than 0 until a response supplies jyusyou_img_num.
	 */
	public int jyusyouImgNum = 1;
	
	public int loadJson(String url) {
		// Stays 1 unless the whole try block finishes, so a null response and a parse failure
		// return the same code.
		int ret = 1;
		String json_str = Util.sendRequest(url);
		if (json_str != null){
			// Checked on the raw text before parsing, so a timeout reply that is not valid JSON
			// still yields 2 instead of 1.
			if(json_str.indexOf("session_time_out") != -1){
				return 2;
			}
			try {
				JSONObject json = new JSONObject(json_str);
				// Assignments run in order. If a later key throws, the fields already set here
				// keep their new values and the rest keep their old ones.
				this.character = json.getString("char");
				this.gun = json.getString("gun");
				this.param = json.getString("param");
				this.state = json.getString("state");
				this.gold = json.getString("gold");
				this.title = json.getString("title");
				this.point = json.getString("point");
				this.equip = json.getString("equip");
				this.option = json.getString("option");
				this.comment = json.getString("comment");
				this.intro = json.getString("introduction");
				this.hobby = json.getString("hobby");
				this.playerImg = json.getString("player_img");
				this.plate1Img = json.getString("plate1_img");
				// plate2Img takes plate3_img and plate3Img takes plate2_img, as the note marks.
				this.plate2Img = json.getString("plate3_img");	//入れ替え
				this.plate3Img = json.getString("plate2_img");
				this.plate4Img = json.getString("plate4_img");
				this.plate5Img = json.getString("plate5_img");
				this.kiai = json.getInt("kiai");
				this.monsterZukanNum = json.getInt("monster_zukan_num");
				this.bossZukanNum = json.getInt("boss_zukan_num");
				this.kyoukanZukanNum = json.getInt("kyoukan_zukan_num");
				this.nakamaMonsterZukanNum = json.getInt("nakama_monster_zukan_num");
				this.plantZukanNum = json.getInt("plant_zukan_num");
				this.jyusyouHistNum = json.getInt("jyusyou_hist_num");
				this.kikakuHistNum = json.getInt("kikaku_hist_num");
				this.shiteiHistNum = json.getInt("shitei_hist_num");
				this.presentHistNum = json.getInt("present_hist_num");
				this.jyusyouImgNum = json.getInt("jyusyou_img_num");
				
				// URLエンコードされているかも
				character = Util.decodeString(character);
				gun = Util.decodeString(gun);
				comment = Util.decodeString(comment);
				intro = Util.decodeString(intro);
				hobby = Util.decodeString(hobby);
				
				ret = 0;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
}
