/*
 * Parses an already fetched JSON string of session and notification values into public fields,
 * without making any request. Each key is optional: a key that is absent or JSON null leaves its
 * field untouched. That way defaults such as charId "1-1", navCharId "1" and newInfo and newMail
 * "0" survive. parseJson returns 0 when the text parses and 1 when it throws.
 */
package jp.peldavio.dorakenbrowser2.data;

import org.json.JSONException;
import org.json.JSONObject;

public class UI1UserData {

	public String sessionId = "";
	public String customerId = "";
	public String charId = "1-1";
	public String navCharId = "1";
	public String gunId = "";
	public String fcId = "";
	public String buyUrl = "";
	public String teikiUrl = "";
	public String newInfo = "0";
	public String newMail = "0";
	public String newVersion = "";
	public String newInfo2 = "";
	public String newDengon = "";
	public String newMail2 = "";
	public String newGacha = "";
	public String newBattle = "";
	public String newGuild = "";
	public String newPresent = "";
	public String newOuen = "";
	public String newSugoroku = "";
	
	public int parseJson(String json_str) {
		// Set to 0 only if the JSONObject constructor and every read of a present key succeed.
		int ret = 1;

		try {
			JSONObject json = new JSONObject(json_str);
			// isNull is true both for a missing key and for an explicit null, so getString is
			// reached only when a value exists.
			if(!json.isNull("PHPSESSID")){
				this.sessionId = json.getString("PHPSESSID");
			}
			if(!json.isNull("customer_id")){
				this.customerId = json.getString("customer_id");
			}
			if(!json.isNull("char_num")){
				this.charId = json.getString("char_num");
			}
			if(!json.isNull("nav_char")){
				this.navCharId = json.getString("nav_char");
			}
			if(!json.isNull("gun_id")){
				this.gunId = json.getString("gun_id");
			}
			if(!json.isNull("fcid")){
				this.fcId = json.getString("fcid");
			}
			if(!json.isNull("buy_url")){
				this.buyUrl = json.getString("buy_url");
			}
			if(!json.isNull("teiki_url")){
				this.teikiUrl = json.getString("teiki_url");
			}
			if(!json.isNull("new_info")){
				this.newInfo = json.getString("new_info");
			}
			if(!json.isNull("new_mail")){
				this.newMail = json.getString("new_mail");
			}
			if(!json.isNull("version")){
				this.newVersion = json.getString("version");
			}
			if(!json.isNull("new_info2")){
				this.newInfo2 = json.getString("new_info2");
			}
			if(!json.isNull("new_dengon")){
				this.newDengon = json.getString("new_dengon");
			}
			if(!json.isNull("new_mail2")){
				this.newMail2 = json.getString("new_mail2");
			}
			if(!json.isNull("new_gacha")){
				this.newGacha = json.getString("new_gacha");
			}
			if(!json.isNull("new_battle")){
				this.newBattle = json.getString("new_battle");
			}
			// The key is spelled new_gild while the field is newGuild.
			if(!json.isNull("new_gild")){
				this.newGuild = json.getString("new_gild");
			}
			if(!json.isNull("new_present")){
				this.newPresent = json.getString("new_present");
			}
			if(!json.isNull("new_ouen")){
				this.newOuen = json.getString("new_ouen");
			}
			if(!json.isNull("new_sugoroku")){
				this.newSugoroku = json.getString("new_sugoroku");
			}
			// Because absent keys are skipped, calling parseJson again merges new values over the
			// previous ones instead of resetting them.
			ret = 0;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
