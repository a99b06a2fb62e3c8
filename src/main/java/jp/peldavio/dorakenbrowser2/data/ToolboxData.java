/*
 * Fetches an item-box JSON document from a URL and copies each of its string categories into the
 * matching public field. loadJson returns 0 on full success, 2 when the response text contains
 * session_time_out, and 1 for a null response or any missing or malformed key. No field is decoded
 * after reading.
 */
package jp.peldavio.dorakenbrowser2.data;

import jp.peldavio.dorakenbrowser2.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ToolboxData {

	public String seed = "";
	public String killer = "";
	public String etcBasic = "";
	public String water = "";
	public String treeNuts = "";
	public String keyItem = "";
	public String emblem = "";
	public String kingItem = "";
	public String collection = "";
	public String limitedCollection = "";
	public String ticket = "";
	public String medal = "";
	public String food = "";
	public String premium = "";
	public String etcShouhi = "";
	public String royaleW = "";
	public String royaleS = "";
	public String gunBossW = "";
	public String gunBossS = "";
	public String nakamaW = "";
	public String nakamaS = "";
	public String presentW = "";
	public String presentS = "";
	public String limitedPresentW = "";
	public String limitedPresentS = "";
	public String specialPresent = "";
	public String onlineBattle = "";
	
	public int loadJson(String url) {
		// Reaches 0 only after the last key is read, so any JSONException leaves it at 1.
		int ret = 1;
		String json_str = Util.sendRequest(url);
		if (json_str != null){
			// Tested on the unparsed text, so the timeout marker wins even if the body is not
			// valid JSON.
			if(json_str.indexOf("session_time_out") != -1){
				return 2;
			}
			try {
				JSONObject json = new JSONObject(json_str);
				// Fields are written one by one. A key missing midway throws after the earlier
				// fields were already overwritten, leaving the object mixed between old and new
				// values.
				this.seed = json.getString("seed");
				this.killer = json.getString("killer");
				this.etcBasic = json.getString("etc_basic");
				this.water = json.getString("water");
				this.treeNuts = json.getString("tree_nuts");
				this.keyItem = json.getString("key_item");
				this.emblem = json.getString("emblem");
				this.kingItem = json.getString("king_item");
				this.collection = json.getString("collection");
				this.limitedCollection = json.getString("limited_collection");
				this.ticket = json.getString("ticket");
				this.medal = json.getString("medal");
				this.food = json.getString("food");
				this.premium = json.getString("premium");
				this.etcShouhi = json.getString("etc_shouhi");
				this.royaleW = json.getString("royale_w");
				this.royaleS = json.getString("royale_s");
				this.gunBossW = json.getString("gun_boss_w");
				this.gunBossS = json.getString("gun_boss_s");
				this.nakamaW = json.getString("nakama_w");
				this.nakamaS = json.getString("nakama_s");
				this.presentW = json.getString("present_w");
				this.presentS = json.getString("present_s");
				this.limitedPresentW = json.getString("limited_present_w");
				this.limitedPresentS = json.getString("limited_present_s");
				this.specialPresent = json.getString("special_present");
				this.onlineBattle = json.getString("online_battle");
				ret = 0;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
}
