/*
 * Fetches a JSON session response through Util.sendRequest and copies its fields into public
 * strings, reporting the outcome as a numeric code.
 */
package jp.peldavio.dorakenbrowser2.data;

import jp.peldavio.dorakenbrowser2.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class UserData 
{
	public String serialId = "";
	public String sessionId = "";
	public String customerId = "";
	public String gunId = "";
	public String fcId = "";
	public String charId = "";
	public String navCharId = "";
	public String newVersion = "";

	/* APIURL */
	public String buyUrl = "";
	public String teikiUrl = "";
	
	/**
	 * Returns 0 after every field is read, 2 when the body contains "session_time_out" (checked
	 * before any parsing), and 1 when the response is null or JSON parsing fails. On failure,
	 * fields assigned before the missing key keep their new values.
	 */
	public int loadJson(String url)
	{
		String jsondata = Util.sendRequest(url);
		// 1 is the default, so any path that does not reach the end of the try reports failure.
		int result = 1;
		if (jsondata != null) {
		    if ((jsondata).indexOf("session_time_out") != -1) {
		        result = 2;
		    } else {
			try {
		            JSONObject json = new JSONObject(jsondata);
		            sessionId = json.getString("PHPSESSID");
		            customerId = json.getString("customer_id");
		            gunId = json.getString("gun_id");
		            fcId = json.getString("fcid");
		            charId = json.getString("char_num");
		            navCharId = json.getString("nav_char");
		            newVersion = json.getString("version");
		            buyUrl = json.getString("buy_url");
		            teikiUrl = json.getString("teiki_url");
		            result = 0;
			} catch (JSONException e) {
			    e.printStackTrace();
			}
		    } 
		}
		return result;
	}
}
