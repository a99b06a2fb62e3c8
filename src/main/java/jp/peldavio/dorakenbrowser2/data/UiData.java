/*
 * Fetches a player summary from a URL, storing name, gun, level, gold and kizuna values plus
 * online battle enable flags and points for each mode. loadJson returns 0 after every key is read,
 * 2 when the response contains session_time_out, and 1 for a null response or a JSONException.
 */
package jp.peldavio.dorakenbrowser2.data;

import jp.peldavio.dorakenbrowser2.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class UiData {

	public String name = "";
	public String gunName = "";
	public String gunId = "";
	public String lv = "";
	public String gold = "";
	/**
	 * kizuna is read as an int, while the detail_ values below stay as text.
	 */
	public int kizuna = 0;
	public String detailGold = "";
	public String detailKizuna = "";
	public String detailLv = "";
	public boolean onlineBattle1Enable = false;
	public boolean onlineBattle2Enable = false;
	public boolean onlineBattle3Enable = false;
	public boolean onlineBattle4Enable = false;
	public boolean onlineBattle5Enable = false;
	public boolean onlineBattle6Enable = false;
	public boolean onlineBattle7Enable = false;
	public boolean onlineBattle8Enable = false;
	public int onlineBattle1Point = 0;
	public int onlineBattle2Point = 0;
	public int onlineBattle3Point = 0;
	public int onlineBattle4Point = 0;
	public int onlineBattle5Point = 0;
	public int onlineBattle6Point = 0;
	public int onlineBattle7Point = 0;
	public int onlineBattle8Point = 0;
	public boolean onlineBoss1Enable = false;
	public boolean onlineBoss2Enable = false;
	public boolean onlineBoss3Enable = false;
	public boolean onlineBoss4Enable = false;
	public boolean onlineBoss5Enable = false;
	public boolean onlineBoss6Enable = false;
	public boolean onlineBoss7Enable = false;
	public boolean onlineBoss8Enable = false;

	public int loadJson(String url) {
		int ret = 1;
		String json_str = Util.sendRequest(url);
		if (json_str != null){
			// contains is checked on the raw text, the same test the other loaders make with
			// indexOf.
			if(json_str.contains("session_time_out")){
				return 2;
			}
			try {
				JSONObject json = new JSONObject(json_str);
				this.name = json.getString("name");
				this.gunName = json.getString("gun_name");
				this.gunId = json.getString("gun_id");
				this.lv = json.getString("lv");
				this.gold = json.getString("gold");
				// getInt throws JSONException if kizuna is missing or cannot be read as a number,
				// which ends parsing with 1.
				this.kizuna = json.getInt("kizuna");
				
				this.detailGold = json.getString("detail_gold");
				this.detailKizuna = json.getString("detail_kizuna");
				this.detailLv = json.getString("detail_lv");
				// Only the value 1 maps to true; 0, 2 or any other integer gives false.
				this.onlineBattle1Enable = json.getInt("online_battle1_enable") == 1 ? true : false;
				this.onlineBattle2Enable = json.getInt("online_battle2_enable") == 1 ? true : false;
				this.onlineBattle3Enable = json.getInt("online_battle3_enable") == 1 ? true : false;
				this.onlineBattle4Enable = json.getInt("online_battle4_enable") == 1 ? true : false;
				this.onlineBattle5Enable = json.getInt("online_battle5_enable") == 1 ? true : false;
				this.onlineBattle1Point = json.getInt("online_battle1_point");
				this.onlineBattle2Point = json.getInt("online_battle2_point");
				this.onlineBattle3Point = json.getInt("online_battle3_point");
				this.onlineBattle4Point = json.getInt("online_battle4_point");
				this.onlineBattle5Point = json.getInt("online_battle5_point");
				// The five boss flags are filled from named modes in this order: real to 1, puzzle
				// to 2, tactics to 3, clash to 4, action to 5.
				this.onlineBoss1Enable = json.getInt("online_boss_real_enable") == 1 ? true : false;
				this.onlineBoss2Enable = json.getInt("online_boss_puzzle_enable") == 1 ? true : false;
				this.onlineBoss3Enable = json.getInt("online_boss_tactics_enable") == 1 ? true : false;
				this.onlineBoss4Enable = json.getInt("online_boss_clash_enable") == 1 ? true : false;
				this.onlineBoss5Enable = json.getInt("online_boss_action_enable") == 1 ? true : false;
				// Any exception before this line keeps ret at 1, and fields set earlier keep their
				// new values.
				ret = 0;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
}
