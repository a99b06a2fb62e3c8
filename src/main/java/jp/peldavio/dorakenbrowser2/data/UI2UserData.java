/*
 * Fetches session and account identifiers from a URL into public fields. loadJson returns 0 when
 * all nine keys are read, 2 when the response contains session_time_out, and 1 otherwise.
 */
package jp.peldavio.dorakenbrowser2.data;

import jp.peldavio.dorakenbrowser2.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class UI2UserData {

	public String serialId = "";
	public String sessionId = "";
	public String customerId = "";
	public String gunId = "";
	public String fcId = "";
	public String charId = "";
	public String navCharId = "";
	public String newVersion = "";
	public String buyUrl = "";
	public String teikiUrl = "";
	
	public int loadJson(String url) {
		int ret = 1;
		String json_str = Util.sendRequest(url);
		if (json_str != null){
			if(json_str.indexOf("session_time_out") != -1){
				return 2;
			}
			try {
				JSONObject json = new JSONObject(json_str);
				// Unlike UI1UserData.parseJson, every key is required here. A missing one throws
				// and leaves the earlier fields already replaced.
				this.sessionId = json.getString("PHPSESSID");
				this.customerId = json.getString("customer_id");
				this.gunId = json.getString("gun_id");
				this.fcId = json.getString("fcid");
				this.charId = json.getString("char_num");
				this.navCharId = json.getString("nav_char");
				this.newVersion = json.getString("version");
				this.buyUrl = json.getString("buy_url");
				this.teikiUrl = json.getString("teiki_url");
				ret = 0;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
}
