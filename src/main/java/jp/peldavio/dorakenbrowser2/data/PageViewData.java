/*
 * Fetches a generic content page as JSON into title, top image, contents and back link. loadJson
 * returns 0 when all four keys parse, 1 on a null response or a JSON error, and 2 when the body
 * contains the session-timeout marker, in which case no field changes.
 */
package jp.peldavio.dorakenbrowser2.data;

import jp.peldavio.dorakenbrowser2.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class PageViewData {


	public String title = "";
	public String topImage = "";
	public String contents = "";
	public String backUrl = "";

	public int loadJson(String url) {
		int result = 0;
		String jsonData = Util.sendRequest(url);
		if(jsonData != null) {
			if(jsonData.indexOf("session_time_out") != -1) {
				result = 2;
			}else {
				try {
					JSONObject jsonObject = new JSONObject(jsonData);
					title = jsonObject.getString("title");
					topImage = jsonObject.getString("top_image");
					contents = jsonObject.getString("contents");
					backUrl = jsonObject.getString("back_url");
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
