/*
 * Loads the player's main page data as JSON: images, news flags, progress bars with their texts,
 * and links. Before parsing, loadJson screens the raw body with substring checks in a fixed order.
 * A session timeout gives 2, then an lv_up= reply gives 3 with lvUpUrl set, then lv_down= gives 4
 * with lvDownUrl set. Only when none match is the body parsed, giving 0 or 1. A normal parse never
 * writes lvUpUrl or lvDownUrl, so they keep values from an earlier level response.
 */
package jp.peldavio.dorakenbrowser2.data;

import jp.peldavio.dorakenbrowser2.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class MypageData {

	public String playerImg = "";
	public String monsterImg = "";
	/**
	 * Starts as "0" rather than empty, and is replaced by monster_id on a parsed load.
	 */
	public String monsterId = "0";
	public String tweet = "";
	public String message = "";
	public String advice = "";

	public String trUrl = "";
	public String danUrl = "";
	public String quizUrl = "";
	public String battleUrl = "";

	public String newBattle = "";
	public String newGacha = "";
	public String newInfo = "";
	public String newMail = "";

	public String newDengon = "";
	public String newPresent = "";
	public String newGuild = "";
	public String newOuen = "";

	public String lvUpUrl = "";
	public String lvDownUrl = "";

	public String uranaiBar = "";
	public String quizBar = "";
	public String danBar = "";
	public String fieldBar = "";
	public String mbBar = "";
	public String trBar = "";

	public String uranaiText = "";
	public String quizText = "";
	public String danText = "";
	public String fieldText = "";
	public String mbText = "";
	public String trText = "";

	public String senkyou = "";
	public String goldRireki = "";
	public String messageMore = "";
	public String adviceMore = "";

	public String helpUrl = "";

	public int loadJson(String url) {
		int result = 0;
		String jsonData = Util.sendRequest(url);
		if(jsonData != null) {
			if(jsonData.indexOf("session_time_out") != -1) {
				result = 2;
			} else if(jsonData.indexOf("lv_up=") != -1) {
				// The whole body, with every lv_up= removed, becomes the URL: lv_up=/a.php stores
				// /a.php. No JSON is parsed on this path, so all other fields keep their earlier
				// values.
				lvUpUrl = jsonData.replaceAll("lv_up=", "");
				result = 3;
			} else if(jsonData.indexOf("lv_down=") != -1) {
				lvDownUrl = jsonData.replaceAll("lv_down=", "");
				result = 4;
			} else {
				try {
					// A missing key jumps to the catch with result 1, leaving fields read before
					// it updated.
					JSONObject jsonObject = new JSONObject(jsonData);
					playerImg = jsonObject.getString("player_img");
					monsterImg = jsonObject.getString("monster_img");
					monsterId = jsonObject.getString("monster_id");
					tweet = jsonObject.getString("tweet");
					message = jsonObject.getString("message");
					advice = jsonObject.getString("advice");

					trUrl = jsonObject.getString("tr_url");
					danUrl = jsonObject.getString("dan_url");
					quizUrl = jsonObject.getString("quiz_url");
					battleUrl = jsonObject.getString("battle_url");

					newBattle = jsonObject.getString("new_battle");
					newGacha = jsonObject.getString("new_gacha");
					newInfo = jsonObject.getString("new_info");
					newMail = jsonObject.getString("new_mail");

					newDengon = jsonObject.getString("new_dengon");
					newPresent = jsonObject.getString("new_present");
					newGuild = jsonObject.getString("new_gild");
					newOuen = jsonObject.getString("new_ouen");

					uranaiBar = jsonObject.getString("uranai_bar");
					quizBar = jsonObject.getString("quiz_bar");
					danBar = jsonObject.getString("dan_bar");
					fieldBar = jsonObject.getString("field_bar");
					mbBar = jsonObject.getString("mb_bar");
					trBar = jsonObject.getString("tr_bar");

					uranaiText = jsonObject.getString("uranai_text");
					quizText = jsonObject.getString("quiz_text");
					danText = jsonObject.getString("dan_text");
					fieldText = jsonObject.getString("field_text");
					mbText = jsonObject.getString("mb_text");
					trText = jsonObject.getString("tr_text");

					senkyou = jsonObject.getString("senkyou");
					goldRireki = jsonObject.getString("gold_rireki");
					messageMore = jsonObject.getString("message_more");
					adviceMore = jsonObject.getString("advice_more");

					helpUrl = jsonObject.getString("help_url");

					// Only tweet is decoded; message, advice and the other texts are stored as
					// received.
					tweet = Util.decodeString(tweet);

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
