/*
 * Fetches one monster's details as JSON and stores them in nine string fields. loadJson returns 0
 * on success, 1 if the request gave null or the JSON lacked a key, and 2 if the body contains the
 * session-timeout marker.
 */
package jp.peldavio.dorakenbrowser2.data;

import jp.peldavio.dorakenbrowser2.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class MonsterData {

	public String character = "";
	public String type = "";
	public String param = "";
	public String senreki = "";
	public String skillLv = "";
	public String skill = "";
	public String equip = "";
	public String seed = "";
	public String monsterImg = "";

	public int loadJson(String url) {
		int result = 0;
		String jsonData = Util.sendRequest(url);
		if(jsonData != null) {
			if(jsonData.indexOf("session_time_out") != -1) {
				result = 2;
			}else {
				try {
					// Unlike the friend and group loaders, no field here goes through
					// Util.decodeString, so all text is kept as received.
					JSONObject jsonObject = new JSONObject(jsonData);
					character = jsonObject.getString("char");
					type = jsonObject.getString("type");
					param = jsonObject.getString("param");
					senreki = jsonObject.getString("senreki");
					skillLv = jsonObject.getString("skill_lv");
					skill = jsonObject.getString("skill");
					equip = jsonObject.getString("equip");
					seed = jsonObject.getString("seed");
					monsterImg = jsonObject.getString("monster_img");
				} catch(JSONException e) {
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
